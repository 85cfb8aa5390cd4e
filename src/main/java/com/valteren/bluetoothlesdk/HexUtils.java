package com.valteren.bluetoothlesdk;

public class HexUtils {

	/** Two upper-case hex digits. */
	public static String byteToHex(byte b) {
		return String.format("%02X", b & 0xFF);
	}
}
