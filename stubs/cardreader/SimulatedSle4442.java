package cardreader;

import java.util.Arrays;

/**
 * Stand-in for an SLE4442 memory card (a device) as the BLE card reader presents it: 256 bytes of
 * main memory, the 3-byte PIN (PSC) and its error counter of three bits (each wrong PIN clears one,
 * the right PIN sets all three again, a card with none left takes no PIN). It answers the reader's
 * memory-card APDUs: read 00 B0 addr(2) len(2); write 00 D6 addr(2) len(2) data, after the PIN;
 * security memory 00 B0 01 00 04 (the counter, then the PIN once verified, else zeros);
 * verify 00 20 00 00 03 PIN (63Cx: x attempts left); change 00 24 00 00 03 PIN, after the PIN.
 * 6700 for a length or range the memory does not hold, 6982 without the PIN, 6D00 for other commands.
 */
public class SimulatedSle4442 implements Card {

    private static final byte[] ATR = {(byte) 0xA2, 0x13, 0x10, (byte) 0x91};

    private final byte[] memory = new byte[256];
    private final byte[] pin;
    private int errorCounter = 7;
    private boolean verified;

    /** A card as issued: main memory erased (FF), the given 3-byte PIN, three attempts. */
    public SimulatedSle4442(byte[] pin) {
        this.pin = pin.clone();
        Arrays.fill(memory, (byte) 0xFF);
    }

    @Override
    public byte[] reset() {
        verified = false;
        return ATR.clone();
    }

    @Override
    public byte[] transmit(byte[] apdu) {
        int ins = apdu.length > 4 && apdu[0] == 0 ? apdu[1] & 0xFF : -1;
        if (ins == 0xB0 && apdu.length == 5 && apdu[2] == 1) {
            byte[] security = new byte[4];
            security[0] = (byte) errorCounter;
            if (verified) {
                System.arraycopy(pin, 0, security, 1, 3);
            }
            return SimulatedCpuCard.ok(security);
        }
        if ((ins == 0xB0 || ins == 0xD6) && apdu.length >= 6) {
            int address = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
            int length = ((apdu[4] & 0xFF) << 8) | (apdu[5] & 0xFF);
            if (address + length > memory.length || apdu.length != (ins == 0xB0 ? 6 : 6 + length)) {
                return SimulatedCpuCard.sw(0x6700);
            }
            if (ins == 0xB0) {
                return SimulatedCpuCard.ok(Arrays.copyOfRange(memory, address, address + length));
            }
            if (!verified) {
                return SimulatedCpuCard.sw(0x6982);
            }
            System.arraycopy(apdu, 6, memory, address, length);
            return SimulatedCpuCard.sw(0x9000);
        }
        if ((ins == 0x20 || ins == 0x24) && apdu.length == 8 && apdu[4] == 3) {
            byte[] given = Arrays.copyOfRange(apdu, 5, 8);
            if (ins == 0x24) {
                if (!verified) {
                    return SimulatedCpuCard.sw(0x6982);
                }
                System.arraycopy(given, 0, pin, 0, 3);
            } else if (errorCounter != 0 && Arrays.equals(given, pin)) {
                errorCounter = 7;
                verified = true;
            } else {
                errorCounter &= errorCounter - 1;
                verified = false;
                return SimulatedCpuCard.sw(0x63C0 | Integer.bitCount(errorCounter));
            }
            return SimulatedCpuCard.sw(0x9000);
        }
        return SimulatedCpuCard.sw(0x6D00);
    }
}
