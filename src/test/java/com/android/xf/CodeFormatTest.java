package com.android.xf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CodeFormatTest {

	@Test
	public void widthsFollowTheCardCommandsAndFields() {
		// lengths in APDUs, offsets and file ids come out as whole bytes
		assertEquals("08", CodeFormat.Integer2HexStr(8));
		assertEquals("1E", CodeFormat.Integer2HexStr(30));
		// amounts are 4-byte fields
		assertEquals("00000064", CodeFormat.addZeroString(CodeFormat.Integer2HexStr(100), 4));
		assertEquals("12345678", CodeFormat.addZeroString("12345678", 2));
		// key id of card version 01
		assertEquals("000001", CodeFormat.addZeroString(CodeFormat.hexStr2IntStr("01"), 3));
	}

	@Test
	public void readsTheValuesOfCardFiles() {
		assertEquals(-1, CodeFormat.hexStr2Int("FFFFFFFF"));
		assertEquals("563412", CodeFormat.hexHigh2Low("123456"));
		assertEquals(2.53, CodeFormat.formatDouble1(253 * 0.01 + ""), 0);
		// the DF name in SELECT
		assertEquals("5846474153", CodeFormat.convertStringToHex("XFGAS"));
	}
}
