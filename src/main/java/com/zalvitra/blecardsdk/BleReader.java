/*
 * Exchanges APDUs with a card reader over a CharacteristicChannel. transmit wraps an APDU in a
 * frame (header 0x12, card type, 16-bit length, payload, XOR checksum, tail 0x16), masks it, and
 * writes it in blocks. It then waits on transmitLock for up to timeout ms until responseReceived
 * is set and responseFrame holds the reply. The reply is unmasked and its checksum checked, and
 * the payload and a battery percentage are taken from it. transmitLock serializes whole exchanges,
 * while writeLock pairs each full block with an acknowledgement flag that setWriteDone sets.
 * setResponseReceived is the matching hook for the reply flag; the card type set by setCardType
 * goes into every frame.
 */
package com.zalvitra.blecardsdk;

import com.zalvitra.blecardsdk.exception.ReaderException;

public class BleReader extends Reader{
    /**
     * Each constant is written as byte 1 of every outgoing frame.
     */
    public final static int CARD_TYPE_4442 = 0; // Memory Card
    public final static int CARD_TYPE_CPU = 1; // CPU card
    
    // 命令结果
    byte[] responseFrame;
    
    /**
     * Held for a whole transmit, so the response flags, receivedLength and transmitDone belong to
     * one exchange at a time.
     */
    final Object transmitLock = new Object();
    /**
     * Default wait of 2000 ms for a reply; setTimeout changes it for later calls.
     */
    private long timeout = 2 * 1000; // timeout in millisecond
    boolean responseReceived = false;
    boolean transmitDone = false;
    int receivedLength = 0;
    byte[] receiveBuf = new byte[300];
    int declaredLength = 0;
    
    // 卡类型
    private int cardType = CARD_TYPE_4442;

    // Channel
    private CharacteristicChannel transport;

    private BatteryLevelListener batteryListener;
    private int batteryLevel;

    // 写入
    private int writeTimeout;
    private int blockSize;
    /**
     * Starts true; writeInBlocks clears it before each full block and needs it set again within
     * writeTimeout.
     */
    boolean writeAcked = true;
    final Object writeLock = new Object();

    private StringBuilder logBuilder = new StringBuilder("");

    /**
     * Bluetooth LE reader constructor.
     *
     * @param transport
     *            The communication channel.
     */
    BleReader(CharacteristicChannel transport) {
        super();
        this.transport = transport;
        // The callback field initializer has already run at this point (initializers run right
        // after super()), so a non-null listener is registered.
        this.transport.setListener(callback);
        this.writeTimeout = 1000;
        // Full blocks are 20 bytes, and each waits up to 1000 ms for its acknowledgement.
        this.blockSize = 20;
    }

    /**
     * Checksum calculation.
     *
     * @param data
     *            The data.
     * @param offset
     *            The offset.
     * @param len
     *            The length.
     * @return The checksum result.
     */
    private static byte checksum(byte data[], int offset, int len) {
        // XOR of the bytes before the checksum position. For example, 0x12, 0x01, 0x00, 0x01, 0xAA
        // gives 0x12^0x01^0x00^0x01^0xAA = 0xB8.
        byte sum = 0;
        for (int i = 0; i < offset + len; i++)
            sum ^= data[i];
        return sum;
    }

    static short getFrameLength(byte[] data, int offset) {
        return readShort(data, 2);
    }

    boolean setResponseReceived(boolean value) {
        responseReceived = value;
        return true;
    }

    /**
     * Frame mask or unmask.
     *
     * @param frame
     *            The frame.
     * @return The mask or unmask result.
     */
    private static byte[] maskFrame(byte[] frame) {
        byte[] masked = new byte[frame.length];
        // The mask is the bitwise NOT of the checksum byte. Length bytes 2 and 3 and the checksum
        // are restored unmasked, so the same function unmasks a reply. With checksum 0xB8 the mask
        // is 0x47, and header 0x12 becomes 0x55.
        byte mask = (byte) (~frame[frame.length - 2]);
        System.arraycopy(frame, 0, masked, 0, masked.length);
        for (int i = 0; i < frame.length; i++)
            masked[i] ^= mask;
        masked[2] = frame[2];
        masked[3] = frame[3];
        masked[masked.length - 2] = frame[frame.length - 2];
        return masked;
    }

    static short readShort(byte[] data, int offset) {
        if (offset >= data.length)
            return 0;
        // Big-endian signed 16-bit value; the low byte is masked with 0xff so its sign extension
        // cannot overwrite the high byte. An offset at or past the end returns 0.
        return (short) ((data[offset] << 8) | (data[offset + 1] & 0xff));
    }

    boolean setWriteDone(boolean value) {
        writeAcked = value;
        return true;
    }

    /**
     * 分块写入.
     *
     * @param data
     *            The data.
     * @return The result of writing.
     */
    private boolean writeInBlocks(byte[] data) {
        // For example, 27 bytes gives n=1 and last=7: one 20-byte block waits for its
        // acknowledgement, then 7 bytes are written without waiting. Data shorter than a block
        // goes out in one write with no wait.
        int n = data.length / blockSize;
        int last = data.length % blockSize;

        if (n == 0)
            return transport.write(data);

        byte[] block;
        int i;

        for (i = 0; i < n; i++) {
            block = new byte[blockSize];
            System.arraycopy(data, i * blockSize, block, 0, blockSize);
            synchronized (writeLock) {
                // The flag is cleared before the write, inside the lock. If the acknowledgement
                // has already arrived by the check below, the wait is skipped.
                writeAcked = false;
                if (!transport.write(block))
                    return false;

                if (!writeAcked) {
                    try {
                        writeLock.wait(writeTimeout);
                    } catch (InterruptedException e) {
                    }
                }

                // No acknowledgement within writeTimeout, or an interrupt, fails the whole
                // transfer.
                if (!writeAcked)
                    return false;
            }
        }

        block = new byte[last];
        System.arraycopy(data, i * blockSize, block, 0, last);
        return transport.write(block);
    }

    /**
     * 回调.
     */
    private DataListener callback = new FrameAssembler(this);

    /**
     * Reset reader
     *
     * @return Return message
     * @throws ReaderException
     *             如果无响应或者端口错误
     */
    @Override
    public byte[] reset() throws ReaderException {
        byte[] result = null;
        // Only the CPU card type sends anything; memory cards get null.
        if (cardType == CARD_TYPE_CPU) {
            result = new byte[5];
            String resetApdu = "";
            for (int i = 0; i < result.length; i++) {
                result[i] = (byte) Integer.parseInt(
                        resetApdu.substring(i * 2, i * 2 + 2), 16);
            }
            result = transmit(result);
            HexUtil.dump(result);
        }
        return result;
    }

    /**
     * Set battery level listener
     *
     * @param batteryListener
     *            Battery level listener
     */
    public void setBatteryLevelListener(BatteryLevelListener batteryListener) {
        this.batteryListener = batteryListener;
    }

    /**
     * Set card type
     *
     * @param cardType
     *            CARD_TYPE_CPU or CARD_TYPE_4442
     */
    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    /**
     * Set timeout
     *
     * @param timeout
     *            The timeout to set
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * Transmit APDU or AT command
     *
     * @param apdu
     *            The APDU or AT command
     * @return Returned data
     * @throws ReaderException
     *             如果无响应或者端口错误
     */
    @Override
    public byte[] transmit(byte[] apdu) throws ReaderException {
        // For example, a 5-byte APDU gives an 11-byte frame: 0x12, type, 0x00, 0x05, the five APDU
        // bytes, the checksum, then 0x16.
        synchronized (transmitLock) {
            receivedLength = 0;
            responseReceived = false;
            transmitDone = false;
            logBuilder.setLength(0);
            HexUtil.dump(apdu);
            // 命令拼接
            byte[] frame = new byte[6 + apdu.length];
            frame[0x00] = 0x12; // 命令头
            frame[0x01] = (byte) cardType; // 卡类型 0x00:4442 0x01:cpu
            frame[0x02] = (byte) ((apdu.length >> 8) & 0xff);// 长度高位
            frame[0x03] = (byte) apdu.length;//长度低位
            System.arraycopy(apdu, 0, frame, 4, apdu.length);
            frame[frame.length - 2] = checksum(frame, 0, frame.length - 2);// 校验码
            frame[frame.length - 1] = 0x16; // 命令尾

            byte[] maskedData = maskFrame(frame);

            if (!writeInBlocks(maskedData)) {
                transmitDone = true;
                throwReaderError("");
            }

            // The wait is skipped if the reply is already in, and it ends after timeout ms even
            // without a notify. An interrupt returns null instead of throwing.
            if (!responseReceived) {
                try {
                    transmitLock.wait(timeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            transmitDone = true;
            if (!responseReceived) {
                receivedLength = 0;
                throwReaderError("");
            }

            byte[] result = new byte[responseFrame.length];
            byte[] buffer;
            // Fewer than 6 bytes cannot hold header, length, checksum and tail.
            if (result.length < 6) {
                throwReaderError("");
            }

            System.arraycopy(responseFrame, 0, result, 0, result.length);

            result = maskFrame(result);
            if (result[result.length - 2] != checksum(result, 0,
                    result.length - 2)) {
                throwReaderError("");
            }

            // Drops the 4 leading bytes and the last 4 (two battery bytes, checksum, tail), so a
            // 10-byte reply yields 2 data bytes.
            int len = result.length - 8;
            byte[] data = new byte[len];
            System.arraycopy(result, 4, data, 0, len);
            buffer = new byte[2];
            System.arraycopy(result, result.length - 4, buffer, 0, 2);
            // The raw unsigned 16-bit value maps linearly from 2200..2900 to 0..100 and is then
            // clamped. For example, 2550 gives (350 / 700) * 100 = 50.
            batteryLevel = (int) ((((readShort(buffer, 0)) & 0xFFFF) - 2200) / 700.0f * 100);
            if (batteryLevel >= 100) {
                batteryLevel = 100;
            } else if (batteryLevel <= 0) {
                batteryLevel = 0;
            }
            // Called on the transmitting thread while transmitLock is still held.
            if (batteryListener != null) {
                batteryListener.onBatteryLevelNotified(batteryLevel);
            }
            HexUtil.dump(data);
            return data;
        }
    }

    /**
     * Receives the clamped 0..100 battery value after each reply that passes the checksum.
     */
    public interface BatteryLevelListener {
        /**
         * battery level changed event
         *
         * @param batteryLevel
         *            The battery level
         */
        public void onBatteryLevelNotified(int batteryLevel);
    }
}
