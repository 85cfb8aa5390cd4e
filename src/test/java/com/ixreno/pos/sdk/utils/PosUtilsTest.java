/*
 * Checks PosUtils' conversions between bytes and hex text: two upper-case digits per byte,
 * mixed-case input parsed back, null giving empty results, and ints split into four bytes, most
 * significant first.
 */
package com.ixreno.pos.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PosUtilsTest {
    @Test
    public void hexIsTwoUpperCaseDigitsPerByteAndNullIsEmpty() {
        byte[] bytes = {0x03, (byte) 0xA0, (byte) 0xFF};
        assertEquals("03A0FF", PosUtils.bytesToHexString(bytes));
        // Offset 1 and length 2 take 0xA0 and 0xFF, giving "A0FF".
        assertEquals("A0FF", PosUtils.bcdToString(bytes, 1, 2));
        assertArrayEquals(bytes, PosUtils.hexStringToBytes("03a0Ff"));
        assertEquals("", PosUtils.bcdToString(null));
        assertArrayEquals(new byte[0], PosUtils.stringToBcd(null));
        assertArrayEquals(new byte[] {1, 2, 3, (byte) 0xF4}, PosUtils.intToBytesBe(0x010203F4));
    }
}
