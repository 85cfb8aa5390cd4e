/*
 * Reports the result of a USB permission request for a given device.
 */
package com.ixreno.pos.sdk.blereader;

import android.hardware.usb.UsbDevice;

public interface IUSBHelper_Callback {
	public void afterGetUsbPermission(int result, UsbDevice device);

}
