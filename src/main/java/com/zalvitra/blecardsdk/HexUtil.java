package com.zalvitra.blecardsdk;

import android.util.Log;

/**
 * Hex text for the reader's exception messages and its debug log.
 */
final class HexUtil {
    private HexUtil() {
    }

    static String toHex(byte[] bin) {
        return CharacteristicChannel.toHex(bin);
    }

    /**
     * Logs the bytes at debug level, one space between bytes.
     */
    static void dump(byte[] bin) {
        Log.d("BleReader", CharacteristicChannel.toHexWithSpaces(bin));
    }
}
