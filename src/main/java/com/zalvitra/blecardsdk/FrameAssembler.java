/*
 * Reassembles notification chunks into one response frame for a BleReader and wakes threads
 * waiting on its locks. Write completions set the reader's write flag under writeLock; data chunks
 * are appended to the reader's receive buffer under transmitLock until the frame is whole.
 */
package com.zalvitra.blecardsdk;

final class FrameAssembler extends DataListener {
    private BleReader reader;
    FrameAssembler(BleReader reader) {
        this.reader = reader;
    }

    @Override
    public final void onWriteComplete() {
        synchronized(this.reader.writeLock) {
            this.reader.setWriteDone(true);
            this.reader.writeLock.notifyAll();
        }
    }


    @Override
    public final void onData(byte[] data) {
        synchronized(this.reader.transmitLock) {
            if(reader.transmitDone) {
                return;
            }

            // Only a frame's first chunk supplies the length; if it yields zero the chunk is
            // dropped. E.g. length 30 means 36 bytes, arriving as 20 then 16.
            if(reader.receivedLength == 0) {
                reader.declaredLength = BleReader.getFrameLength(data, 2);
                if(reader.declaredLength == 0) {
                    return;
                }
            }
            // A chunk that would overflow the buffer discards everything gathered so far.
            if(data.length > reader.receiveBuf.length - reader.receivedLength) {
                reader.receivedLength = 0;
                return;
            }
            System.arraycopy(data,0,reader.receiveBuf, reader.receivedLength, data.length);
            reader.receivedLength += data.length;

            // A frame is complete once its length plus six header/trailer bytes arrived
            if(reader.receivedLength == reader.declaredLength+6) {
                reader.responseFrame = new byte[reader.receivedLength];
                System.arraycopy(reader.receiveBuf, 0, reader.responseFrame, 0, reader.receivedLength);
                reader.receivedLength = 0;
                reader.setResponseReceived(true);
                reader.transmitLock.notifyAll();
            }
            return;
        }
    }
}
