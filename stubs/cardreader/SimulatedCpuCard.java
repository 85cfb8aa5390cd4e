package cardreader;

import java.util.Arrays;

/**
 * Stand-in for a contact CPU card (a device, ISO 7816-4): it holds the payment system environment
 * DF "1PAY.SYS.DDF01" and answers SELECT by DF name (FCI with the name, or 6A82 for a name it does
 * not hold), 6700 for a wrong length (an Le may follow the data), 6E00 for a class other than 00 and
 * 6D00 for any other instruction.
 */
public class SimulatedCpuCard implements Card {

    /** TS 3B (direct convention), T0 04: no interface bytes, four historical bytes "CPU1". */
    private static final byte[] ATR = {0x3B, 0x04, 0x43, 0x50, 0x55, 0x31};
    private static final byte[] DF_NAME = "1PAY.SYS.DDF01".getBytes(java.nio.charset.StandardCharsets.US_ASCII);

    @Override
    public byte[] reset() {
        return ATR.clone();
    }

    @Override
    public byte[] transmit(byte[] apdu) {
        int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
        if (apdu.length < 4 || (apdu.length > 5 && apdu.length != 5 + lc && apdu.length != 6 + lc)) {
            return sw(0x6700);
        }
        if (apdu[0] != 0) {
            return sw(0x6E00);
        }
        int ins = apdu[1] & 0xFF;
        if (ins == 0xA4 && apdu[2] == 0x04 && apdu.length > 5) {
            if (!Arrays.equals(Arrays.copyOfRange(apdu, 5, 5 + lc), DF_NAME)) {
                return sw(0x6A82);
            }
            byte[] fci = new byte[DF_NAME.length + 6];
            fci[0] = 0x6F;
            fci[1] = (byte) (DF_NAME.length + 4);
            fci[2] = (byte) 0x84;
            fci[3] = (byte) DF_NAME.length;
            System.arraycopy(DF_NAME, 0, fci, 4, DF_NAME.length);
            fci[DF_NAME.length + 4] = (byte) 0xA5;
            return ok(fci);
        }
        return sw(0x6D00);
    }

    public static byte[] ok(byte[] data) {
        byte[] response = Arrays.copyOf(data, data.length + 2);
        response[data.length] = (byte) 0x90;
        return response;
    }

    static byte[] sw(int statusWord) {
        return new byte[] {(byte) (statusWord >> 8), (byte) statusWord};
    }
}
