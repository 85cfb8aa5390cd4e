package com.android.xf;

import com.ixreno.pos.sdk.utils.PosUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Hex, byte and number conversions for the card commands and file layouts. Hex text comes out in
 * upper case; widths given to addZeroString count bytes (two hex digits each).
 */
public class CodeFormat {

	/** Hex text of an int, padded with a leading zero to whole bytes: 8 gives "08", 256 "0100". */
	public static String Integer2HexStr(int value) {
		String hex = Integer.toHexString(value).toUpperCase();
		return hex.length() % 2 == 0 ? hex : "0" + hex;
	}

	/** Pads hex text on the left with zeros to nBytes bytes; longer text stays as it is. */
	public static String addZeroString(String hex, int nBytes) {
		StringBuilder padded = new StringBuilder();
		for (int i = hex.length(); i < nBytes * 2; i++) {
			padded.append('0');
		}
		return padded.append(hex).toString();
	}

	/** Value of up to eight hex digits; "FFFFFFFF" gives -1. */
	public static int hexStr2Int(String hex) {
		return (int) hexStr2Long(hex);
	}

	/** Decimal text of a hex value: "1E" gives "30". */
	public static String hexStr2IntStr(String hex) {
		return Long.toString(hexStr2Long(hex));
	}

	public static long hexStr2Long(String hex) {
		return Long.parseLong(hex, 16);
	}

	/** Hex text of the bytes; null gives "". */
	public static String byteArr2HexStr(byte[] bytes) {
		return PosUtils.bytesToHexString(bytes);
	}

	public static byte[] hexStr2ByteArr(String hex) {
		return PosUtils.hexStringToBytes(hex);
	}

	/** Hex text of the ASCII codes: "XFGAS" gives "5846474153". */
	public static String convertStringToHex(String text) {
		return byteArr2HexStr(text.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
	}

	/** Number text rounded half up to two decimals, for amounts in cents times 0.01. */
	public static double formatDouble1(String number) {
		return new BigDecimal(number).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	/** Hex text with its bytes in reverse order: "123456" gives "563412". */
	public static String hexHigh2Low(String hex) {
		StringBuilder reversed = new StringBuilder();
		for (int i = hex.length() - 2; i >= 0; i -= 2) {
			reversed.append(hex, i, i + 2);
		}
		return reversed.toString();
	}
}
