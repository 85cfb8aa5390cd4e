package com.zalvitra.blecardsdk;

import com.zalvitra.blecardsdk.exception.APDUException;
import com.zalvitra.blecardsdk.exception.ReaderException;

public class LogicCard {
    private Reader reader;
    public static final int MAX_LENGTH = 256;
    public static final int SECURE_BLOCK_LENGTH = 4;
    public static final int PROTECTED_BLOCK_LENGTH = 32;

    public LogicCard(Reader reader) {
        this.reader = reader;
    }

    private byte[] transmitForData(byte[] apdu) throws APDUException,
            ReaderException {
        byte[] received = transmitApdu(apdu);
        byte[] result = new byte[received.length - 2];
        System.arraycopy(received, 0, result, 0, result.length);
        return result;
    }

    private byte[] transmitApdu(byte[] apdu) throws ReaderException,
            APDUException {
        byte[] received = reader.transmit(apdu);
        byte[] status;
        if (received.length == 2)
            status = received;
        else
            status = new byte[] { received[received.length - 2],
                    received[received.length - 1] };
        try {
            if (status[0] == (byte) 0x90 && status[1] == 0x00) {
                return received;
            } else if (status[0] == (byte) 0x67 && status[1] == 0x00) {
                throw new Exception("");
            } else if (status[0] == (byte) 0x6e && status[1] == 0x00) {
                throw new Exception("");
            } else if (status[0] == (byte) 0x6a && status[1] == (byte) 0x86) {
                throw new Exception("");
            } else if (status[0] == (byte) 0x93 && status[1] == 0x03) {
                throw new Exception("");
            } else if (status[0] == (byte) 0x62 && status[1] == (byte) 0x83) {
                // 存储的数据受保护
                throw new Exception("存储的数据受保护");
            } else if (status[0] == (byte) 0x69 && status[1] == (byte) 0x82) {
                throw new Exception("");
            } else if (status[0] == (byte) 0x65 && status[1] == (byte) 0x81) {
                throw new Exception("");
            } else if (status[0] == (byte) 0x69 && status[1] == (byte) 0x84) {
                // 与参考数据不一致
                throw new Exception("与参考数据不一致");
            } else if (status[0] == 0x63 && ((status[1] & 0xf0) == 0xc0)) {
                // 验证失败
                throw new Exception("" + (status[1] & 0x0f));
            } else {
                throw new Exception("" + HexUtil.toHex(status));
            }
        } catch (Exception e) {
            throw new APDUException(e.getMessage(), HexUtil
                    .toHex(apdu), HexUtil.toHex(received));
        }
    }
    
    public void checkPW(byte[] pw) throws APDUException, ReaderException {
        if (pw.length != 3)
            throw new IllegalArgumentException("");
        byte[] apdu = new byte[8];
        apdu[0] = 0x00;
        apdu[1] = (byte) 0x33;
        apdu[2] = 0x00;
        apdu[3] = 0x00;
        apdu[4] = 0x03;
        System.arraycopy(pw, 0, apdu, 5, 3);
        transmitApdu(apdu);
    }

    public byte[] readBlock(int address, int count) throws APDUException,
    ReaderException {
        if (address < 0 || count <= 0 || (address + count) > MAX_LENGTH)
            throw new IllegalArgumentException("");
        byte[] apdu = {};
        apdu[0x03] = (byte) address; // P2
        apdu[0x04] = (byte) count; // Le
        return transmitForData(apdu);
    }

    /**
     * Read protected block
     *
     * @return Data in protected block
     * @throws APDUException
     *             When error occurs
     * @throws ReaderException
     *             When error occurs
     */
    public byte[] readProtectedBlock() throws APDUException, ReaderException {
        return transmitForData(new byte[] {});
    }

    /**
     * Read secure block
     *
     * @return Data in secure block
     * @throws APDUException
     *             When error occurs
     * @throws ReaderException
     *             When error occurs
     */
    public byte[] readSecureBlock() throws APDUException, ReaderException {
        return transmitForData(new byte[] {});
    }

    /**
     * Write block
     *
     * @param address
     *            Address
     * @param data
     *            Data
     * @throws APDUException
     *             When error occurs
     * @throws ReaderException
     *             When error occurs
     */
    public void writeBlock(int address, int count, byte[] data)
            throws APDUException, ReaderException {
        if (address < 0 || count <= 0 || (address + count) > MAX_LENGTH)
            throw new IllegalArgumentException(
                    "");
        byte[] apdu = new byte[5 + count];
        apdu[0] = 0x00;
        apdu[1] = 0x38;
        apdu[2] = 0x00;
        apdu[3] = (byte) address;
        apdu[4] = (byte) count;
        System.arraycopy(data, 0, apdu, 5, count);
        transmitApdu(apdu);
    }

    /**
     * Write protected block
     *
     * @param address
     *            Address of the protected block
     * @param data
     *            Data to write, the length should be less than protected block
     *            length
     * @throws APDUException
     *             When error occurs
     * @throws ReaderException
     *             When error occurs
     */
    public void writeProtectedBlock(int address, int count, byte[] data)
            throws APDUException, ReaderException {
        if (address < 0 || count <= 0
                || (address + count) > PROTECTED_BLOCK_LENGTH)
            throw new IllegalArgumentException(
                    "");
        byte[] apdu = new byte[5 + count];
        apdu[0] = 0x00;
        apdu[1] = 0x3c;
        apdu[2] = 0x00;
        apdu[3] = (byte) address;
        apdu[4] = (byte) count;
        System.arraycopy(data, 0, apdu, 5, count);
        transmitApdu(apdu);
    }

    /**
     * Write secure block
     *
     * @param address
     *            Address of the secure block
     * @param data
     *            Data to write, the length should be less than secure block
     *            length
     * @throws APDUException
     *             When error occurs
     * @throws ReaderException
     *             When error occurs
     */
    public void writeSecureBlock(int address, int count, byte[] data)
            throws APDUException, ReaderException {
        if (address < 0 || count <= 0
                || (address + count) > SECURE_BLOCK_LENGTH)
            throw new IllegalArgumentException("");
        byte[] apdu = new byte[5 + count];
        apdu[0] = 0x00;
        apdu[1] = 0x39;
        apdu[2] = 0x00;
        apdu[3] = (byte) address;
        apdu[4] = (byte) count;
        System.arraycopy(data, 0, apdu, 5, count);
        transmitApdu(apdu);
    }
}
