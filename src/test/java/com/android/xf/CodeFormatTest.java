package com.android.xf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CodeFormatTest {

	@Test
	public void widthsFollowTheCardCommandsAndFields() {
		// lengths in APDUs, offsets and file ids come out as whole bytes
		assertEquals("08", CodeFormat.Integer2HexStr(8));
		assertEquals("1E", CodeFormat.Integer2HexStr(30));
		assertEquals("0100", CodeFormat.Integer2HexStr(256));
		// amounts are 4-byte fields, the TLV of load/purchase is 11 bytes
		assertEquals("00000064", CodeFormat.addZeroString(CodeFormat.Integer2HexStr(100), 4));
		assertEquals("01869F", CodeFormat.addZeroString(CodeFormat.Integer2HexStr(99999), 3));
		assertEquals("12345678", CodeFormat.addZeroString("12345678", 2));
		// key id of card version 01
		assertEquals("000001", CodeFormat.addZeroString(CodeFormat.hexStr2IntStr("01"), 3));
	}

	@Test
	public void readsTheValuesOfCardFiles() {
		assertEquals(0x1234, CodeFormat.hexStr2Int("00001234"));
		assertEquals(-1, CodeFormat.hexStr2Int("FFFFFFFF"));
		assertEquals("99999", CodeFormat.hexStr2IntStr("01869F"));
		assertEquals(1099511627775L, CodeFormat.hexStr2Long("FFFFFFFFFF"));
		assertEquals("563412", CodeFormat.hexHigh2Low("123456"));
		assertEquals(2.53, CodeFormat.formatDouble1(253 * 0.01 + ""), 0);
	}

	@Test
	public void convertsBytesAndNames() {
		assertEquals("5846474153", CodeFormat.convertStringToHex("XFGAS"));
		assertArrayEquals(new byte[] {0x00, (byte) 0xA4, 0x7F}, CodeFormat.hexStr2ByteArr("00a47F"));
		assertEquals("00A47F", CodeFormat.byteArr2HexStr(new byte[] {0x00, (byte) 0xA4, 0x7F}));
		// a reader that gives no answer reads as empty text
		assertEquals("", CodeFormat.byteArr2HexStr(null));
	}
}
