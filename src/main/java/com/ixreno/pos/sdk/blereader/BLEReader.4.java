/*
 * Drives a BLE card reader. Commands are copied and sent either through the HID path or as a write
 * to a GATT characteristic. Incoming slices are put back together in a receive buffer, and
 * eventgroup_readable is signalled once a full message has arrived. Reader facts such as firmware
 * version, USN and MAC are cached in g_ fields. Each public getter first checks its cache, then
 * picks a query by device_model, and that query fills the fields from the parsed reply.
 */
package com.ixreno.pos.sdk.blereader;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import com.ixreno.pos.sdk.utils.PosUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BLEReader {

	private BluetoothGatt mBluetoothGatt;
	private WDBluetoothDevice mDevice;
	/**
	 * Chooses the query path: 2, 3 and 7 have their own methods, 1, 5 and 6 read MAC through
	 * getSystemInfo, and every other value falls back to generic handling.
	 */
	private int device_model;
	private UUID UUID_SERVICE;
	private UUID UUID_WRITE;
	private final byte[] CMD_GET_SYSTEM_INFO;
	private final byte[] CMD_GET_FIRMWARE_VERSION_1981;
	private final byte[] CMD_GET_USN_1981;
	private final byte[] dummy_crc;
	/**
	 * When 1, sends go through sendHidDataHex instead of a GATT write, and getMacAddress reports
	 * an empty MAC.
	 */
	private int g_reader_comm_mode;
	private String mDeviceBleName;
	private boolean isServiceConnected;
	/**
	 * Cache for getFirmwareVersion; a value of 0 or below counts as not yet read.
	 */
	private int g_FirmwareVersion;
	private String g_FirmwareVersionString;
	private String g_ApplicationVersionString;
	private String g_USN;
	private String g_macaddress;
	private Event eventgroup_readable;
	private Event eventgroup_writable;
	/**
	 * When 2, each slice is stored whole, header included; otherwise only payloads are stored and
	 * joined by sequence number.
	 */
	private int g_protocol_mode;
	private IBLEReader_Callback callback;
	private int g_slice_counter;
	/**
	 * g_uart_recv_buffer_readable_len is both the number of valid bytes and the next write offset;
	 * expected_len is the sum of the payload lengths announced by the slices of the current
	 * message.
	 */
	private byte[] g_uart_recv_buffer;
	private int g_uart_recv_buffer_readable_len;
	private int g_uart_recv_buffer_expected_len;
	/**
	 * Set by Analysis_RawResponse_1981 and read right afterwards by the W1981 queries, so two such
	 * exchanges must not overlap.
	 */
	private byte[] g_data;
	private byte[] g_sw;

	/**
	 * Clearing first drops bytes left from an earlier reply, so the next response is stored from
	 * offset 0.
	 */
	public synchronized int sendData(byte[] data, boolean bClearBuffer)
	{
		if (bClearBuffer)
			UartRecvBuffer_Reset();

		return sendData(data, data.length);
	}

	public synchronized int sendData(byte[] data, int data_len) {
		// Uses the default service and write UUIDs with write type 1, which is
		// WRITE_TYPE_NO_RESPONSE on Android.
		return sendData(data, data_len, UUID_SERVICE, UUID_WRITE, 1, "BLEReader", "");
	}

	/**
	 * Returns 0 when the write is issued. Failures give -1 for bad arguments, -320 for a failed
	 * HID send, -11 with no GATT, -20 when not connected, -12 or -13 for a missing service or
	 * characteristic, and -21 on an exception.
	 */
	private synchronized int sendData(byte[] data, int data_len, UUID serviceUuid, UUID writeUuid, int writeType,
			String tag, String logPrefix) {
		byte[] buffer = null;
		if (data == null) {
			LOG.e(tag, logPrefix + "sendData_async(): null");
			return -1;
		}

		// For example, a 5-byte array with data_len 6, or with data_len 0, returns -1 before
		// anything is sent.
		if ((data_len <= 0) || (data_len > data.length)) {
			LOG.e(tag, logPrefix + "sendData_async(): invalid parameter, data.length=" + data.length + " ,data_len="
					+ data_len);
			return -1;
		}

		buffer = new byte[data_len];
		System.arraycopy(data, 0, buffer, 0, data_len);

		// The HID branch returns before the GATT checks, so it works even when mBluetoothGatt is
		// null, and it marks the link writable as soon as the send succeeds.
		if (g_reader_comm_mode == 1) {
			LOG.v(tag, "      " + logPrefix + "sendData_async_HID(): \n      __ut__ " + PosUtils.bcdToString(buffer));
			if (sendHidDataHex(buffer, 0, buffer.length) > 0){
				eventgroup_writable.Set_Events(1);
				return 0;
			}else{
				LOG.e(tag, "      ret=-2 (ERR_HID_SEND_FAILED)");
				return -320;
			}
		}else{
			LOG.v(tag, "      " + logPrefix + "sendData_async(): \n      __t__ " + PosUtils.bcdToString(buffer));
		}

		if (mBluetoothGatt == null) {
			LOG.e(tag, "      ret=-2 (mBluetoothGatt is null)");
			return -11;
		}
		if (!isServiceConnected) {
			LOG.e(tag, "      ret=-2 (isServiceConnected == false)");
			return -20;
		}

		try {
			BluetoothGattService gattService = mBluetoothGatt.getService(serviceUuid);

			if (gattService == null) {
				LOG.e(tag, "   gattService is null");
				LOG.e(tag, "      ret=-12");
				return -12;
			}
			BluetoothGattCharacteristic cs = gattService.getCharacteristic(writeUuid);
			if (cs == null) {
				LOG.e(tag, "   characteristic is null");
				LOG.e(tag, "      ret=-13");
				return -13;
			}
			// Notification is turned on for the write characteristic on every send.
			mBluetoothGatt.setCharacteristicNotification(cs, true);

			cs.setValue(buffer);
			// apply the requested write type, if any
			if (writeType > 0) {
				cs.setWriteType(writeType);
			}

			// The GATT write completes asynchronously; its outcome arrives through the Bluetooth
			// stack's callback, not through this return value.
			mBluetoothGatt.writeCharacteristic(cs);
			LOG.d(tag, "      ret=0");
			return 0;

		} catch (Exception e) {
			e.printStackTrace();
			LOG.d(tag, "   ret=-21(e)");
			return -21;
		}
	}

	/**
	 * Turns a BluetoothGatt status into a readable message for logs; any other code becomes
	 * "Unknow(" + status + ")".
	 */
	private String getGattStatusMessage(int status) {
	    switch (status) {
	        case BluetoothGatt.GATT_SUCCESS: 
	            return "GATT_SUCCESS: A GATT operation completed successfully";
	        case BluetoothGatt.GATT_CONNECTION_CONGESTED: 
	            return "GATT_CONNECTION_CONGESTED: A remote device connection is congested";
	        case BluetoothGatt.GATT_FAILURE: 
	            return "GATT_FAILURE: A GATT operation failed, errors other than the above";
	        case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION: 
	            return "GATT_INSUFFICIENT_AUTHENTICATION: Insufficient authentication for a given operation";
	        case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION: 
	            return "GATT_INSUFFICIENT_ENCRYPTION: Insufficient encryption for a given operation";
	        case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH: 
	            return "GATT_INVALID_ATTRIBUTE_LENGTH: A write operation exceeds the maximum length of the attribute";
	        case BluetoothGatt.GATT_INVALID_OFFSET: 
	            return "GATT_INVALID_OFFSET: A read or write operation was requested with an invalid offset";
	        case BluetoothGatt.GATT_READ_NOT_PERMITTED: 
	            return "GATT_READ_NOT_PERMITTED: GATT read operation is not permitted";
	        case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED: 
	            return "GATT_REQUEST_NOT_SUPPORTED: The given request is not supported";
	        case BluetoothGatt.GATT_WRITE_NOT_PERMITTED: 
	            return "GATT_WRITE_NOT_PERMITTED: GATT write operation is not permitted";
	    }
		return "Unknow(" + status + ")";
	}

	/**
	 * Calls BluetoothGatt's hidden refresh method through reflection to clear the cached service
	 * list. getMethod throws rather than returning null when the method is absent, so that case
	 * ends in the catch and returns false.
	 */
	private boolean refreshDeviceCache(BluetoothGatt gatt) {
		try {
			BluetoothGatt localBluetoothGatt = gatt;
			Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
			if (localMethod != null) {
				boolean bool = ((Boolean) localMethod.invoke(localBluetoothGatt)).booleanValue();
				return bool;
			}
			LOG.w("BLEReader","refresh method not supported!!!");
		} catch (Exception localException) {
			localException.printStackTrace();
			LOG.e("BLEReader", "An exception occured while refreshing device");
		}
		return false;

	}

	private List<BluetoothGattService> getSupportedGattServices() {

		if (mBluetoothGatt == null)
			return null;

		return mBluetoothGatt.getServices();
	}

	/**
	 * Handles one incoming slice. Byte 0 must be 33 or 2, the high nibble of byte 1 is the link
	 * field (0 means last slice), its low nibble is the sequence, and byte 2 is the payload
	 * length. For example, header 02 10 05 means link_next, sequence 0, and 5 payload bytes.
	 */
	private void onLowRecvData_Hid(byte[] bytes, int offset, int len)
	{
		int link_field;
		int packet_seq;
		int packet_len;
		int packet_len_remain;

		if (g_protocol_mode == 2) {
			if (bytes[0] == 33 || bytes[0] == 2) {

			} else {
				LOG.e("BLEReader", "   err:unknown NAD: " + Integer.toHexString(bytes[0]));
				return;
			}

			link_field = (bytes[1] >> 4) & 0x0F; // link field
			packet_seq = bytes[1] & 0x0F; // packet sequence
			packet_len = bytes[2] & 0xFF;
			LOG.d("BLEReader", "      slice(#" + packet_seq + ((link_field == 0) ? " link_end" : " link_next")
					+ "), slice_len=" + packet_len);


			// In mode 2 the header and payload are stored, cut to what arrived: with packet_len 5
			// and len 20, 8 bytes are appended.
			packet_len_remain = 3 + packet_len;
			if (len > packet_len_remain ) {
				UartRecvBuffer_Append(bytes, 0, packet_len_remain);
			} else {
				UartRecvBuffer_Append(bytes, 0, len);
			}

			// In mode 2 readable is signalled on every slice, whatever the link field says.
			eventgroup_readable.Set_Events(1);
			if(callback != null) {
				byte[] ret_data = new byte[3 + packet_len];
				System.arraycopy(bytes, 0, ret_data, 0, 3 + packet_len);
				// Listeners get the 3-byte header plus the payload, tagged with code 20.
				callback.onCharacteristicChanged(20, ret_data);
			}
		} else {
			if (bytes[0] == 33 || bytes[0] == 2) {
				
			} else {
				LOG.e("BLEReader", "   err:unknown NAD: " + Integer.toHexString(bytes[0]));
				return;
			}

			link_field = (bytes[1] >> 4) & 0x0F; // link field
			packet_seq = bytes[1] & 0x0F; // packet sequence
			packet_len = bytes[2] & 0xFF;
			LOG.d("BLEReader", "      slice(#" + packet_seq + ((link_field == 0) ? " link_end" : " link_next")
					+ "), slice_len=" + packet_len);

			// Sequence 0 starts a new message by resetting the buffer; later slices add to the
			// expected length, so slices of 5 and 4 bytes give 9.
			if (packet_seq == 0) {
				g_slice_counter = 0;
				LOG.d("BLEReader", "   UartRecvBuffer_Reset() for first slice");
				UartRecvBuffer_Reset();
				UartRecvBuffer_setExpectedLen(packet_len);
			} else {
				g_slice_counter++;
				UartRecvBuffer_setExpectedLen(UartRecvBuffer_getExpectedLen() + packet_len);
			}

			// Payload bytes follow the 3-byte header.
			if (bytes.length > 3) {
				UartRecvBuffer_Append(bytes, 3, packet_len);
			}

			// On the last slice, model 3 gets one byte from dummy_crc appended after the payload,
			// and then readers are signalled.
			if (link_field == 0) {
				// append a placeholder check byte for this model
				if (device_model == 3)
					UartRecvBuffer_Append(dummy_crc, 0, 1);
				LOG.d("BLEReader", "      all data ready, set event readable");
				eventgroup_readable.Set_Events(1);

			}
			if(callback != null) {
				byte[] ret_data = new byte[3 + packet_len];
				System.arraycopy(bytes, 0, ret_data, 0, 3 + packet_len);
				callback.onCharacteristicChanged(20, ret_data);
			}
		}
	}
	

    
    /**
     * Only the counters are zeroed; old bytes stay in the array until the next append overwrites
     * them.
     */
    private void UartRecvBuffer_Reset() {
		g_uart_recv_buffer_readable_len = 0;
		g_uart_recv_buffer_expected_len = 0;
	}

	/**
	 * Appends everything from offset to the end of data.
	 */
	private int UartRecvBuffer_Append(byte[] data, int offset) {
		return UartRecvBuffer_Append(data, offset, data.length - offset);
	}

	/**
	 * Clamps the copy to the free space: with a 512-byte buffer holding 510 bytes, a 5-byte append
	 * copies 2. An exception counts as 0 bytes copied. Returns the new readable length.
	 */
	private int UartRecvBuffer_Append(byte[] data, int offset, int data_len) {
		try {

			if (data_len > (g_uart_recv_buffer.length - g_uart_recv_buffer_readable_len)) {
				int free_len = (g_uart_recv_buffer.length - g_uart_recv_buffer_readable_len);
				LOG.e("BLEReader", "UartRecvBuffer_Append(): buffer overflow, data_len=" + data_len + "offset="
						+ offset + " ,buffer_len=" + g_uart_recv_buffer.length + " ,readble_len="
						+ g_uart_recv_buffer_readable_len);
				data_len = free_len;
			}

			System.arraycopy(data, offset, g_uart_recv_buffer, g_uart_recv_buffer_readable_len, data_len);

		} catch (Exception e) {
			e.printStackTrace();
			data_len = 0;
			LOG.e("BLEReader", "UartRecvBuffer_Append():exception");
		}

		g_uart_recv_buffer_readable_len += data_len;
		return g_uart_recv_buffer_readable_len;
	}

	/**
	 * Returns the backing array itself; only the first UartRecvBuffer_getReadableLen() bytes
	 * belong to the current message.
	 */
	private byte[] UartRecvBuffer_getBuffer() {
		return g_uart_recv_buffer;
	}

	private int UartRecvBuffer_getReadableLen() {
		return g_uart_recv_buffer_readable_len;
	}

	private int UartRecvBuffer_getExpectedLen() {
		return g_uart_recv_buffer_expected_len;
	}

	private void UartRecvBuffer_setExpectedLen(int expected_len) {
		g_uart_recv_buffer_expected_len = expected_len;
	}


	public int getFirmwareVersion() {
		return getFirmwareVersion(true);
	}

	/**
	 * Uses the cached version only when it is positive. A failed query returns its negative code
	 * through the same int, so callers tell errors apart by sign. Model 2 always gives -101.
	 */
	public int getFirmwareVersion(boolean useCache) {
		LOG.d("BLEReader", "getFirmwareVersion()");
		int ret;

		if ((g_FirmwareVersion > 0) && (useCache == true)) {
			LOG.d("BLEReader", "   ver(cache)=" + g_FirmwareVersion);
			return g_FirmwareVersion;
		}

		if (device_model == 2) {
			ret = CQCT_getFirmwareVersion();
		} else if (device_model == 3) {
			ret = W1981_getFirmwareVersion();
		} else if (device_model == 7){
			ret = W1983_getFirmwareVersion();
		}else {
			ret = getSystemInfo();
		}

		if (ret != 0) {
			LOG.e("BLEReader", "   err, ret=" + ret);
			return ret;
		}

		return g_FirmwareVersion;
	}

	public String getFirmwareVersionString() {
		return getFirmwareVersionString(true);
	}

	/**
	 * Same dispatch as getFirmwareVersion, but any failure returns null instead of a code.
	 */
	public String getFirmwareVersionString(boolean useCache) {
		LOG.d("BLEReader", "getFirmwareVersionString()");

		int ret;

		if ((g_FirmwareVersionString != null) && (useCache == true)) {
			LOG.d("BLEReader", "   verstring(cache)=" + g_FirmwareVersionString);
			return g_FirmwareVersionString;
		}

		if (device_model == 2) {
			ret = CQCT_getFirmwareVersionString();
		} else if (device_model == 3) {
			ret = W1981_getFirmwareVersionString();
		} else if (device_model == 7){
			ret = W1983_getFirmwareVersionString();
		}else {
			ret = getSystemInfo();
		}

		if (ret != 0) {
			LOG.e("BLEReader", "   err, ret=" + ret);
			return null;
		}
		return g_FirmwareVersionString;
	}
	
	public String getApplicationVersionString() {
		return getApplicationVersionString(true);
	}
	
	/**
	 * Only model 7 is queried. Other models store "", and since the cache test is non-null, later
	 * calls return that "" without querying.
	 */
	public String getApplicationVersionString(boolean useCache) {
		LOG.d("BLEReader", "getApplicationString()");
		int ret = 0;

		if ((g_ApplicationVersionString != null) && (useCache == true)) {
			LOG.d("BLEReader", "   appstring(cache)=" + g_ApplicationVersionString);
			return g_ApplicationVersionString;
		}

		if (device_model == 7) {
			ret = W1983_getApplicationVersionString();
		} else {
			ret = 0;
			g_ApplicationVersionString = "";
		}

		if (ret != 0) {
			LOG.e("BLEReader", "   err, ret=" + ret);
			return null;
		}
		return g_ApplicationVersionString;
	}

	public String getUSN() {
		return getUSN(true);
	}

	/**
	 * Models 3 and 7 ask the reader; others use the BLE name. If that name is null, g_USN stays
	 * null and is recomputed on each call.
	 */
	public String getUSN(boolean useCache) {
		LOG.d("BLEReader", "getUSN()");
		int ret = 0;

		if ((g_USN != null) && (useCache == true)) {
			LOG.d("BLEReader", "   usn(cache)=" + g_USN);
			return g_USN;
		}

		if (device_model == 3) {
			ret = W1981_getUSN();
		} else if (device_model == 7){
			ret = W1983_getUSN();
		} else {
			// use the BLE device name as USN
			ret = 0;
			g_USN = mDeviceBleName;
		}

		if (ret != 0) {
			LOG.e("BLEReader", "   err, ret=" + ret);
			return null;
		}
		LOG.d("BLEReader", "   usn=" + g_USN);
		return g_USN;
	}

	/**
	 * Reads the address straight from the device object and bypasses the g_macaddress cache.
	 */
	public String getDeviceMacAddress() {
		String macAddress = mDevice.device.getAddress();
		return macAddress;
	}

	public String getMacAddress() {
		return getMacAddress(true);
	}

	public String getMacAddress(boolean useCache) {
		LOG.d("BLEReader", "getMacAddress()");
		int ret = 0;

		if ((g_macaddress != null) && (useCache == true)) {
			LOG.d("BLEReader", "   mac address(cache)=" + g_macaddress);
			return g_macaddress;
		}

		// For these models the MAC comes from the system-info reply, which also refreshes the
		// firmware version cache.
		if (device_model == 1 || device_model == 5 || device_model == 6) {
			ret = getSystemInfo();

		} else {
			ret = 0;
			if (g_reader_comm_mode == 1) {
				g_macaddress = "";
			} else if (mDevice != null && mDevice.device != null) {
				g_macaddress = mDevice.device.getAddress();
			} else {
				g_macaddress = "";
			}
		}

		if (ret != 0) {
			LOG.e("BLEReader", "   err, ret=" + ret);
			return null;
		}
		return g_macaddress;
	}

	/**
	 * Reply layout: byte 0 battery, byte 1 version, bytes 2 to 7 MAC written as hex. One query
	 * fills the version, version string and MAC caches together. Any non-positive transfer result
	 * becomes -1.
	 */
	private int getSystemInfo() {
		onFirstConnected();

		byte[] response = new byte[16];
		Arrays.fill(response, (byte) 0);
		int ret;

		ret = Raw_transmitApdu(CMD_GET_SYSTEM_INFO, response, 2);
		if (ret <= 0) {
			LOG.e("BLEReader", "   err, ret=" + ret);
			return -1;
		}

		LOG.d("BLEReader", "   battery level=" + response[0]);
		// response[1] is a signed byte, so versions above 0x7F come out negative and
		// getFirmwareVersion will not serve them from cache.
		g_FirmwareVersion = response[1];
		g_FirmwareVersionString = "" + g_FirmwareVersion;

		LOG.d("BLEReader", "   ver=" + g_FirmwareVersion);

		// mac address
		g_macaddress = PosUtils.bcdToString(response, 2, 6);

		LOG.d("BLEReader", "   mac address=" + g_macaddress);

		return 0;

	}

	private int CQCT_getFirmwareVersion() {
		LOG.e("SYD_OTA", "   unsupported");
		return -101;
	}

	/**
	 * Takes the third space-separated token of the version string with its dots removed, so
	 * "1.2.3" gives 123. If the string is null, too short or not numeric, the version becomes 1.
	 * This method always returns 0.
	 */
	private int W1981_getFirmwareVersion() {

		W1981_getFirmwareVersionString();

		String[] g_array = null;

		try {
			g_array = g_FirmwareVersionString.split("[ ]");
			g_array[2] = g_array[2].replace(".", "");
			g_FirmwareVersion = Integer.parseInt(g_array[2]);
		} catch (Exception e) {
			e.printStackTrace();
			g_FirmwareVersion = 1;
		}
		return 0;
	}

	/**
	 * Splits a raw reply into status word and data. Returns 0 only for SW 90 00, -4 when no SW is
	 * found, -5 for any other SW, and -7 on an exception. g_data is set before the SW check, so it
	 * can be non-null after a -5.
	 */
	private int Analysis_RawResponse_1981(byte[] response, int response_len) {
		g_data = null;
		g_sw = null;

		try {

			g_sw = getICC_SW(response, response_len);
			g_data = getICC_Data(response, response_len);

			if (g_sw == null) {
				LOG.e("BLEReader", "   err, sw=null, ret=-4");
				return -4;
			}

			if ((g_sw[0] != (byte) 0x90) || (g_sw[1] != (byte) 0x00)) {
				LOG.e("BLEReader",
						"   err, sw=" + String.format("%02X%02X", g_sw[0], g_sw[1]) + " ,ret=-5");
				return -5;
			}

			return 0;

		} catch (Exception e) {
			e.printStackTrace();

			g_data = null;
			g_sw = null;
			return -7;
		}
	}


	private int CQCT_getFirmwareVersionString()
	{
		LOG.e("SYD_OTA", "   unsupported");
		return -101;
	}
	


	/**
	 * A non-positive transfer result is passed back unchanged. The data part is decoded with the
	 * platform default charset.
	 */
	private int W1981_getFirmwareVersionString(){
		onFirstConnected();

		byte[] response = new byte[64];
		Arrays.fill(response, (byte) 0);
		int ret;

		ret = Raw_transmitApdu(CMD_GET_FIRMWARE_VERSION_1981, response, 5, (byte) 0xFF, 1);
		if (ret <= 0) {
			LOG.e("BLEReader", "   err, ret=" + ret);
			return ret;
		}

		ret = Analysis_RawResponse_1981(response, ret);

		if (ret != 0)
			return ret;

		if (g_data != null) {
			try {
				g_FirmwareVersionString = new String(g_data);
				LOG.d("BLEReader", "   g_FirmwareVersionString=" + g_FirmwareVersionString);
				ret = 0;
			} catch (Exception e) {
				e.printStackTrace();
				LOG.e("BLEReader", "   g_FirmwareVersionString=null (exception)");
				g_FirmwareVersionString = null;
				ret = -7;
			}
		} else {
			LOG.e("BLEReader", "   g_FirmwareVersionString=null (data is null)");
			g_FirmwareVersionString = null;
			ret = -3;
		}

		return ret;

	}

	/**
	 * A result of 0 or below from Raw_transmitApdu is passed back as the error code.
	 */
	private int W1981_getUSN() {

		onFirstConnected();

		byte[] response = new byte[64];
		Arrays.fill(response, (byte) 0);
		int ret;

		ret = Raw_transmitApdu(CMD_GET_USN_1981, response, 5, (byte) 0xFF, 1);
		if (ret <= 0) {
			LOG.e("BLEReader", "   err, ret=" + ret);
			return ret;
		}

		ret = Analysis_RawResponse_1981(response, ret);

		if (ret != 0)
			return ret;

		if (g_data != null) {
			try {
				// get USN data before the character 0xff
				int k = 0;
				// For example, data 41 42 FF FF gives "AB", and a leading FF gives "".
				while (k < g_data.length) {
					if (g_data[k] == (byte) 0xff)
						break;
					k++;
				}
				if (k > 0) {
					g_USN = new String(g_data, 0, k);
				} else {
					g_USN = "";
				}

				LOG.d("BLEReader", "   g_USN=" + g_USN);
				ret = 0;
			} catch (Exception e) {
				e.printStackTrace();
				LOG.e("BLEReader", "   g_USN=null (exception)");
				g_USN = null;
				ret = -7;
			}
		} else {
			LOG.e("BLEReader", "   g_USN=null (data is null)");
			g_USN = null;
			ret = -3;
		}

		return ret;
	}

	/**
	 * Frame layout: byte 0 is 2, bytes 1 and 2 hold the length, byte 3 is 82, bytes 4 and 5 are
	 * the command, then an optional tag 18 with a 2-byte length, then the data, then a trailing 3.
	 * Returns null when cmd is null, or when cmd is shorter than 2 bytes, since arraycopy throws
	 * and the catch clears the result.
	 */
	private byte[] W1983_Make_Request(byte[] cmd, byte[] data,boolean isTLV){
		byte[] ret = null;
		try {
			if (cmd == null) {
				LOG.e("BLEReader", "W1983_Make_Request failed, cmd null");
				return ret;
			}

			int request_len = 7;
			// The TLV header adds 3 bytes only when there is data. With 4 data bytes, TLV gives 14
			// bytes and no TLV gives 11.
			if(data!=null&isTLV&&data.length>0) {
				request_len = 10 + (data == null ? 0 : data.length);
			}else {
				request_len = 7 + (data == null ? 0 : data.length);
			}

			ret = new byte[request_len];

			ret[0] = 2;
			ret[3] = 82;
			System.arraycopy(cmd, 0, ret, 4, 2);
			int k = 6;
			if (data != null) {
				if(data.length>0){
					if(isTLV) {
						ret[k] = 18;
						k ++;
						// Fills the two bytes reserved at k with the data length, then moves past
						// them.
						ByteUtil.makeShort(data.length, ret, k, 2);
						k = k + 2;
					}
				}
				System.arraycopy(data, 0, ret, k, data.length);
				k = k + data.length;
			}
			ret[k] = 3;
			k ++;

			// length field excludes the first four header bytes
			k = k - 4;
			// Tracing the 4-byte TLV case: k ends at 14, so 10 is stored in bytes 1 and 2. This
			// count covers the command, the TLV header, the data and the trailing 3.
			ByteUtil.makeShort(k, ret, 1, 2);
		} catch (Exception e) {
			LOG.e("BLEReader", "W1983_Make_Request failed, exception");
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}

}
