package com.zalvitra.blecardsdk;

import com.zalvitra.blecardsdk.exception.ReaderException;

public abstract class Reader {
    /**
     * Exception throw out method
     *
     * @param message
     *            Exception message
     * @throws ReaderException
     */
    protected static void throwReaderError(String message) throws ReaderException {
        throw new ReaderException(""+message);
    }

    /**
     * Transmit APDU or AT command
     *
     * @param data
     *            APDU or AT command data
     * @return Returned data
     * @throws ReaderException
     */
    abstract public byte[] transmit(byte[] data) throws ReaderException;

    /**
     * Reset card, AT command will not be reseted
     *
     * @return ATR in CPU card, or null for memory
     */
    public byte[] reset() throws ReaderException {
        return null;
    }

    /**
     * Power off card, AT command will not be power off
     *
     */
    public void powerOff() throws ReaderException {
    }
}
