/*
 * Wraps a PlkBleService to send block read, write and authentication commands as hex strings
 * through transmitDataSyncRaw. Each command is a two-character prefix plus the block address as
 * one hex byte, and success means the reply contains 9000.
 */
package com.valteren.bluetoothlesdk;

public class CardToolsM1 {

    private PlkBleService service;

    public CardToolsM1(PlkBleService service) {
        this.service = service;
    }

    public String readM1Block(int addr) {
        String result = null;
        // The cast keeps only the low eight bits, so addr 256 encodes like 0.
        String command = "B1" + HexUtils.byteToHex((byte) addr);
        try {
            result = service.transmitDataSyncRaw(command);
            // Returns the whole raw reply, status included; null when 9000 is absent or the
            // transmit throws.
            if (result.indexOf("9000") < 0)
                result = null;
        } catch (PlkException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean writeM1Block(int addr, String data) {
        String command = "B2" + HexUtils.byteToHex((byte) addr) + data;
        boolean result = false;
        try {
            String sw = service.transmitDataSyncRaw(command);

            if (sw.indexOf("9000") >= 0) {
                result = true;
            }
        } catch (PlkException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean AuthM1Block(int addr, int keyAB, String key) {
        // keyAB is cut to one byte like addr, and key is appended as given.
        String command = "B0" + HexUtils.byteToHex((byte) addr) + HexUtils.byteToHex((byte) keyAB) + key;
        boolean result = false;
        try {
            String sw = service.transmitDataSyncRaw(command);

            if (sw.indexOf("9000") >= 0) {
                result = true;
            }
        } catch (PlkException e) {
            e.printStackTrace();
        }
        return result;
    }


}
