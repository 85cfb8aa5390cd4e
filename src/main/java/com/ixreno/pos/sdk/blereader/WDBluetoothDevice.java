/*
 * Holds one scanned Bluetooth device with its signal strength and a private copy of its scan
 * record.
 */
package com.ixreno.pos.sdk.blereader;

import android.bluetooth.BluetoothDevice;

public class WDBluetoothDevice {

	public BluetoothDevice device;
	public int rssi;
	public byte[] scanRecord;
	
	public WDBluetoothDevice(BluetoothDevice device, int rssi, byte scanRecord[]) {
		this.device = device;
		setRssi(rssi);
		setScanRecord(scanRecord);
	}

	public void setRssi(int rssi){
		this.rssi = rssi;
	}
	
	public void setScanRecord(byte scanRecord[]){

		// A null or empty record leaves the field as it was, so it stays null if never set.
		if(scanRecord != null && scanRecord.length > 0) {
			this.scanRecord = new byte[scanRecord.length];
			System.arraycopy(scanRecord, 0, this.scanRecord, 0, scanRecord.length);
		}
	}
}
