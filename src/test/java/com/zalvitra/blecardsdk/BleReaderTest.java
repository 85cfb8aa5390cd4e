/*
 * Tests the BLE card SDK's ServiceManager, BleReader and LogicCard over Robolectric's GATT shadow,
 * with a Peer callback answering as the reader device. Setup builds a service with write and
 * notify characteristics from CardChannel's UUIDs, puts Peer in front of the SDK's callback and
 * waits until the service is inited. Each transmit then goes out as masked, checksummed frames
 * written to the shadow; Peer reassembles them, answers from its memory and PIN, and sends the
 * reply back masked in notification chunks. Flags let it stay silent, withhold write acks, corrupt
 * a byte or send a stray fragment first.
 */
package com.zalvitra.blecardsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.zalvitra.blecardsdk.exception.APDUException;
import com.zalvitra.blecardsdk.exception.ReaderException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BleReaderTest {
    static final String ADDRESS = "00:11:22:33:44:55";

    /** Sits between the GATT shadow and the SDK's callback: it takes the written blocks, unmasks each
     *  whole request frame and answers it with notifications, holding a card with 256 bytes and a PIN. */
    static class Peer extends BluetoothGattCallback {
        /**
         * The SDK's own callback, saved before Peer replaced it; connection, discovery and
         * descriptor events go straight through to it.
         */
        final BluetoothGattCallback sdk;
        final BluetoothGattCharacteristic notify;
        /**
         * Gathers written blocks until a whole frame is present, then is reset for the next one.
         */
        final ByteArrayOutputStream in = new ByteArrayOutputStream();
        /**
         * Each complete frame exactly as written, still masked, for framesAreMaskedAndChecksummed.
         */
        final List<byte[]> frames = new ArrayList<>();
        /**
         * Card memory, written by type 0 INS 0x38 and type 1 INS 0xD6, and read by type 1 INS
         * 0xB0, all at offset P2.
         */
        final byte[] memory = new byte[256];
        /**
         * Checked by type 0 INS 0x33; tries drops on each mismatch and returns to 3 on a match.
         */
        byte[] pin = {1, 2, 3};
        byte[] stray;
        /**
         * chunk is the largest notification a reply is cut into; batteryMv goes into the trailer
         * of every reply.
         */
        int tries = 3, chunk = 20, batteryMv = 2550;
        /**
         * silent sends no reply, dropAcks hides write completions from the SDK, corrupt flips a
         * reply bit after masking.
         */
        boolean silent, dropAcks, corrupt;

        Peer(BluetoothGattCallback sdk, BluetoothGattCharacteristic notify) {
            this.sdk = sdk;
            this.notify = notify;
        }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { sdk.onConnectionStateChange(g, status, state); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { sdk.onServicesDiscovered(g, status); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { sdk.onDescriptorWrite(g, d, status); }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            in.write(c.getValue(), 0, c.getValue().length);
            // Forwarded for every block, before the frame is known to be complete; dropAcks
            // withholds it.
            if (!dropAcks) sdk.onCharacteristicWrite(g, c, status);
            byte[] raw = in.toByteArray();
            // A frame is complete once its length field plus 6 bytes (start, type, two length
            // bytes, checksum, end) has arrived, e.g. 11 bytes for a 5-byte APDU; the length bytes
            // are never masked, so they can be read first.
            if (raw.length < 4 || raw.length < (((raw[2] & 0xff) << 8) | (raw[3] & 0xff)) + 6) return;
            in.reset();
            frames.add(raw);
            // Unmasking leaves the checksum as it was, so it is checked over the clear bytes;
            // req[1] is the card type and the bytes from 4 up to the checksum are the APDU.
            byte[] req = mask(raw);
            assertEquals(checksum(req), req[req.length - 2]);
            byte[] reply = card(req[1], Arrays.copyOfRange(req, 4, req.length - 2));
            // Sent from a new thread, so the reply is not delivered from inside this write
            // callback.
            if (!silent) new Thread(() -> send(g, req[1], reply)).start();
        }

        /**
         * Answers by card type and INS, with P2 as memory offset and byte 4 as length: the PIN
         * check gives 9000 or 63C plus the tries left (a first wrong PIN gives 63C2), writes copy
         * n bytes to memory, reads return n bytes followed by 90 00, and anything else gives 6D00.
         */
        byte[] card(int type, byte[] apdu) {
            int ins = apdu[1] & 0xff, p2 = apdu[3] & 0xff, n = apdu[4] & 0xff;
            if (type == 0 && ins == 0x33) {
                if (Arrays.equals(pin, Arrays.copyOfRange(apdu, 5, 8))) { tries = 3; return sw(0x9000); }
                return sw(0x63C0 | --tries);
            }
            if ((type == 0 && ins == 0x38) || (type == 1 && ins == 0xD6)) {
                System.arraycopy(apdu, 5, memory, p2, n);
                return sw(0x9000);
            }
            if (type == 1 && ins == 0xB0) {
                // Two bytes beyond the data are copied only to make room for the status written
                // over them.
                byte[] out = Arrays.copyOfRange(memory, p2, p2 + n + 2);
                out[n] = (byte) 0x90;
                out[n + 1] = 0;
                return out;
            }
            return sw(0x6D00);
        }

        /**
         * Builds start 0x12, type, length of data plus the two battery bytes, data, battery
         * millivolts high byte first, XOR checksum and end 0x16, then masks it; a 2-byte status
         * gives a 10-byte frame with length 4.
         */
        void send(BluetoothGatt g, int type, byte[] data) {
            byte[] f = new byte[data.length + 8];
            f[0] = 0x12;
            f[1] = (byte) type;
            f[2] = (byte) ((data.length + 2) >> 8);
            f[3] = (byte) (data.length + 2);
            System.arraycopy(data, 0, f, 4, data.length);
            f[f.length - 4] = (byte) (batteryMv >> 8);
            f[f.length - 3] = (byte) batteryMv;
            f[f.length - 2] = checksum(f);
            f[f.length - 1] = 0x16;
            f = mask(f);
            // Flipped after masking, at the first data byte, so the unmasked data no longer
            // matches the checksum.
            if (corrupt) f[4] ^= 1;
            // Sent ahead of every reply while set.
            if (stray != null) notify(g, stray);
            // Cut into notifications of at most chunk bytes: a 10-byte frame with chunk 4 goes as
            // 4, 4 and 2.
            for (int i = 0; i < f.length; i += chunk) notify(g, Arrays.copyOfRange(f, i, Math.min(f.length, i + chunk)));
        }

        void notify(BluetoothGatt g, byte[] value) {
            notify.setValue(value);
            sdk.onCharacteristicChanged(g, notify);
        }
    }

    static byte[] sw(int sw) {
        // High byte first: 0x9000 gives 90 00.
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    /** XOR of every byte before the checksum. */
    static byte checksum(byte[] f) {
        byte sum = 0;
        // Stops two short of the end, leaving out the checksum slot and the end byte.
        for (int i = 0; i < f.length - 2; i++) sum ^= f[i];
        return sum;
    }

    /** XOR with the inverted checksum, except the two length bytes and the checksum; its own inverse. */
    static byte[] mask(byte[] f) {
        byte[] out = f.clone();
        // The key comes from the checksum, which masking leaves in place, so masking the result
        // again uses the same key and restores the frame.
        byte m = (byte) ~f[f.length - 2];
        for (int i = 0; i < f.length; i++) if (i != 2 && i != 3 && i != f.length - 2) out[i] ^= m;
        return out;
    }

    ServiceManager manager;
    ShadowBluetoothGatt gatt;
    Peer peer;
    BleReader reader;
    /**
     * events[0] is set on connect and events[1] on disconnect.
     */
    final boolean[] events = new boolean[2];
    /**
     * Counted down only when the service inits successfully, so a failed init makes the await
     * below fail.
     */
    final CountDownLatch inited = new CountDownLatch(1);

    @Before
    public void connect() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // The manager starts the connection first, so the device shadow already holds the GATT
        // client fetched below before the service and Peer are installed.
        manager = new ServiceManager(RuntimeEnvironment.getApplication(), device);
        manager.setCallback(new ServiceManager.Callback() {
            @Override public void onDeviceConnected() { events[0] = true; }
            @Override public void onDeviceDisconnected() { events[1] = true; }
            @Override public void onServiceInited(boolean ok) { if (ok) inited.countDown(); }
        });
        manager.initService();

        // The SDK's own UUIDs, so the service built here is the one it looks for.
        CardChannel uuids = new CardChannel(manager);
        BluetoothGattService service = new BluetoothGattService(uuids.serviceUuid, 0);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(uuids.writeUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuids.notifyUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The standard client characteristic configuration descriptor, the one written to turn
        // notifications on.
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        gatt = shadowOf(shadowOf(device).getBluetoothGatts().get(0));
        gatt.addDiscoverableService(service);
        gatt.allowCharacteristicNotification(notify);
        peer = new Peer(gatt.getGattCallback(), notify);
        // Peer now gets the shadow's callbacks and passes them on to the SDK's callback saved
        // above.
        gatt.setGattCallback(peer);
        // The setup fails unless the service inits within 5 s of the connection being reported.
        gatt.notifyConnection(ADDRESS);
        assertTrue(inited.await(5, TimeUnit.SECONDS));
        reader = manager.getBleReader();
    }

    @Test
    public void connectEnablesNotifications() {
        assertTrue(events[0]);
        // The last descriptor write is the enable-notifications value.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, gatt.getLatestWrittenBytes());
    }

    @Test
    public void cpuApduExchangeReportsBattery() throws Exception {
        // Stays -1 unless the listener is called.
        int[] level = {-1};
        reader.setBatteryLevelListener(l -> level[0] = l);
        // CPU type sends frames of type 1, which Peer answers for 0xD6 and 0xB0.
        reader.setCardType(BleReader.CARD_TYPE_CPU);
        byte[] data = "0123456789ABCDEF".getBytes();
        // CLA, INS, P1, P2 and Lc, then the data: offset 8, 16 bytes.
        byte[] update = new byte[5 + 16];
        update[1] = (byte) 0xD6;
        update[3] = 8;
        update[4] = 16;
        System.arraycopy(data, 0, update, 5, 16);
        assertArrayEquals(sw(0x9000), reader.transmit(update));
        byte[] read = reader.transmit(new byte[] {0, (byte) 0xB0, 0, 8, 16});
        assertArrayEquals(data, Arrays.copyOf(read, 16));
        // Peer's 2550 mV trailer is reported as level 50.
        assertEquals(50, level[0]);
    }

    @Test
    public void memoryCardPinAndWrite() throws Exception {
        assertNull(reader.reset());
        LogicCard card = new LogicCard(reader);
        // Matches Peer's PIN, so tries is back at 3 and the next mismatch leaves 2.
        card.checkPW(new byte[] {1, 2, 3});
        card.writeBlock(32, 3, new byte[] {7, 8, 9});
        assertArrayEquals(new byte[] {7, 8, 9}, Arrays.copyOfRange(peer.memory, 32, 35));
        try {
            card.checkPW(new byte[] {3, 2, 1});
            fail();
        } catch (APDUException e) {
            // The message is the tries left from 63C2; the APDU and response are the sent command
            // and the status, in hex.
            assertEquals("2", e.getMessage());
            assertEquals("0033000003030201", e.getApdu());
            assertEquals("63C2", e.getResponse());
        }
    }

    @Test
    public void closeAndDisconnect() {
        // Disconnection reaches the callback first; close then releases the GATT client.
        gatt.notifyDisconnection(ADDRESS);
        assertTrue(events[1]);
        manager.close();
        assertTrue(gatt.isClosed());
    }

    @Test
    public void reconnectClosesTheOldClient() {
        gatt.notifyDisconnection(ADDRESS);
        // Starting again after a disconnect closes the previous client.
        manager.initService();
        assertTrue(gatt.isClosed());
    }

    @Test
    public void framesAreMaskedAndChecksummed() throws Exception {
        byte[] apdu = {0, (byte) 0xA4, 0, 0, 0};
        reader.transmit(apdu);
        // The clear checksum XORs start 0x12, length 5 and INS 0xA4, the other bytes being zero;
        // every byte except the lengths and checksum is XORed with its inverse m, so zero bytes
        // show as m.
        byte cs = 0x12 ^ 5 ^ (byte) 0xA4, m = (byte) ~cs;
        assertArrayEquals(new byte[] {(byte) (0x12 ^ m), m, 0, 5, m, (byte) (0xA4 ^ m), m, m, m, cs, (byte) (0x16 ^ m)},
                peer.frames.get(0));
        peer.corrupt = true;
        // A bit flipped in the reply must end in ReaderException.
        expectReaderError(apdu);
    }

    @Test
    public void responseJoinsSeveralNotifications() throws Exception {
        // Replies arrive 4 bytes at a time after a stray 4-byte fragment; two exchanges in a row
        // check this each time.
        peer.chunk = 4;
        peer.stray = new byte[] {0x12, 0, 0, 0};
        assertArrayEquals(sw(0x9000), reader.transmit(new byte[] {0, 0x33, 0, 0, 3, 1, 2, 3}));
        assertArrayEquals(sw(0x9000), reader.transmit(new byte[] {0, 0x33, 0, 0, 3, 1, 2, 3}));
    }

    @Test
    public void errorsThrowAsWritten() throws Exception {
        try {
            // Peer answers 6D00 to any command it does not handle, and that status becomes the
            // message.
            new LogicCard(reader).writeSecureBlock(0, 3, new byte[] {1, 2, 3});
            fail();
        } catch (APDUException e) {
            assertEquals("6D00", e.getMessage());
        }
        // A 300 ms timeout keeps the following no-reply cases short.
        reader.setTimeout(300);
        peer.silent = true;
        expectReaderError(new byte[] {0, (byte) 0x84, 0, 0, 8});
        peer.dropAcks = true;
        // A 20-byte command with write acks withheld must also fail.
        expectReaderError(new byte[20]);
        // The shadow now reports status 133 for characteristic writes, which transmit must turn
        // into ReaderException.
        gatt.setWriteCharacteristicResult(133);
        expectReaderError(new byte[] {0, (byte) 0x84, 0, 0, 8});
    }

    /**
     * Passes only when transmit throws ReaderException; any other exception propagates and fails
     * the test.
     */
    void expectReaderError(byte[] apdu) {
        try {
            reader.transmit(apdu);
            fail();
        } catch (ReaderException expected) {
        }
    }
}
