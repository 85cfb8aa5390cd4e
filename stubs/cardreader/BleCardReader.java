package cardreader;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the ixreno W1982L BLE card reader (a device), for runs under Robolectric's Bluetooth
 * shadows. Built with a MAC address, it is the adapter's remote device of that address, named
 * "W1982L-" and the last four hex digits of the address. While no central is connected it advertises
 * every 100 ms (on the main looper) to each running LE scan. It accepts the GATT connection (reported
 * from the main looper, as Android reports it outside the call that caused it) and offers the link
 * service FFE0, whose characteristic C439 takes the writes and sends the notifications once its CCCD
 * is enabled, and the OTA service FF00 (FF01).
 * <p>
 * A request comes in writes of at most 20 bytes (the default ATT MTU of 23 takes no more: a longer
 * write is dropped with its request). The first write starts with NAD 12 and a 2-byte length for
 * reader commands and memory-card APDUs, or with the length alone for a CPU card's APDU. The reply
 * goes back in notifications of at most 20 bytes: reader commands answer as they are; a memory-card
 * APDU's answer is 21 Lhi Llo answer; a CPU card's answer is Lhi Llo answer. Reader commands:
 * VERSION, MODE and PARAMETER (setup, 90 00), CHIPID (8 bytes with the chip model in byte 6, 90 00),
 * BATTERY (battery level, firmware version, the 6 bytes of the MAC address) and the card reset
 * 00 12 00 00 00 00 (a CPU card's ATR 90 00, or 21 Lhi Llo ATR 90 00 for a memory card). The reader's
 * own status words: 9F FF no card, FF 01 once for the first command after a powered card was pulled
 * out, FF 02 for a memory-card APDU to a CPU card.
 * <p>
 * The card in the slot is any {@link Card}: {@link #insert(Card)}, {@link #remove()}.
 */
public class BleCardReader {

    private static final UUID SERVICE = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
    private static final UUID LINK = UUID.fromString("0000C439-0000-1000-8000-00805F9B34FB");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private static final byte NAD = 0x12;
    private static final byte[] RESET = {0x00, NAD, 0x00, 0x00, 0x00, 0x00};

    /** Reported by BATTERY. */
    public int batteryLevel = 80;
    /** Reported by BATTERY. */
    public int firmwareVersion = 21;
    /** Reported by CHIPID: 1, or 2 for a reader that takes the newer firmware image format. */
    public int chipModel = 1;

    private final BluetoothDevice device;
    private final byte[] macAddress = new byte[6];
    private final byte[] scanRecord;
    private final BluetoothGattService link = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService ota = new BluetoothGattService(
            UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic linkCharacteristic = new BluetoothGattCharacteristic(LINK,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ShadowBluetoothGatt connection;
    private Card card;
    private boolean powered;
    private boolean ejected;
    private boolean cpu;

    /** A reader in range (the adapter enabled) with the given MAC address, upper-case with colons; no card in its slot. */
    public BleCardReader(String address) {
        String[] parts = address.split(":");
        for (int i = 0; i < 6; i++) {
            macAddress[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        String name = "W1982L-" + parts[4] + parts[5];
        scanRecord = new byte[5 + name.length()];
        System.arraycopy(new byte[] {2, 1, 6, (byte) (name.length() + 1), 9}, 0, scanRecord, 0, 5);
        System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, scanRecord, 5, name.length());

        link.addCharacteristic(linkCharacteristic);
        linkCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        ota.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));

        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(link);
            shadow.addDiscoverableService(ota);
            shadow.allowCharacteristicNotification(linkCharacteristic);
            shadow.setGattCallback(new Link(shadow.getGattCallback(), shadow));
            connection = shadow;
            shadow.notifyConnection(address);
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connection == null || !connection.isConnected()) {
                    for (BluetoothAdapter.LeScanCallback scan
                            : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                        scan.onLeScan(device, -60, scanRecord);
                    }
                }
                mainHandler.postDelayed(this, 100);
            }
        });
    }

    /** Puts a card in the slot (unpowered until the next reset). */
    public synchronized void insert(Card card) {
        this.card = card;
        powered = false;
        ejected = false;
        cpu = false;
    }

    /** Pulls the card out of the slot; returns it. */
    public synchronized Card remove() {
        Card removed = card;
        card = null;
        ejected = powered;
        powered = false;
        return removed;
    }

    private synchronized byte[] answer(byte[] request, boolean memoryFrame) {
        String command = new String(request, StandardCharsets.US_ASCII);
        if (command.startsWith("VERSION") || command.startsWith("MODE") || command.startsWith("PARAMETER")) {
            return SimulatedCpuCard.sw(0x9000);
        }
        if (command.equals("CHIPID")) {
            return new byte[] {0, 0, 0, 0, 0, 0, (byte) chipModel, 1, (byte) 0x90, 0};
        }
        if (command.equals("BATTERY")) {
            byte[] info = Arrays.copyOf(new byte[] {(byte) batteryLevel, (byte) firmwareVersion}, 8);
            System.arraycopy(macAddress, 0, info, 2, 6);
            return info;
        }
        boolean reset = Arrays.equals(request, RESET);
        byte[] response = ejected ? SimulatedCpuCard.sw(0xFF01) : card == null ? SimulatedCpuCard.sw(0x9FFF) : null;
        ejected = false;
        if (reset && response == null) {
            byte[] atr = card.reset();
            powered = true;
            cpu = atr.length > 0 && (atr[0] == 0x3B || atr[0] == 0x3F);
            return cpu ? SimulatedCpuCard.ok(atr) : framed(0x21, SimulatedCpuCard.ok(atr));
        }
        if (reset) {
            return response;
        }
        if (response == null) {
            response = memoryFrame && cpu ? SimulatedCpuCard.sw(0xFF02) : card.transmit(request);
        }
        return framed(memoryFrame ? 0x21 : -1, response);
    }

    /** The answer behind its 2-byte length, and behind the given first byte unless that is -1. */
    private static byte[] framed(int first, byte[] answer) {
        int head = first < 0 ? 2 : 3;
        byte[] frame = new byte[head + answer.length];
        frame[0] = (byte) first;
        frame[head - 2] = (byte) (answer.length >> 8);
        frame[head - 1] = (byte) answer.length;
        System.arraycopy(answer, 0, frame, head, answer.length);
        return frame;
    }

    /** The reader's end of one GATT connection, between the shadow and the app's callback. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final ShadowBluetoothGatt shadow;
        private final ByteArrayOutputStream request = new ByteArrayOutputStream();
        private boolean notifying;

        Link(BluetoothGattCallback app, ShadowBluetoothGatt shadow) {
            this.app = app;
            this.shadow = shadow;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mainHandler.post(() -> {
                if (!shadow.isClosed()) {
                    app.onConnectionStateChange(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (CCCD.equals(descriptor.getUuid()) && descriptor.getCharacteristic() == linkCharacteristic) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(gatt, characteristic, status);
            if (characteristic != linkCharacteristic) {
                return;
            }
            byte[] slice = characteristic.getValue();
            if (slice.length > 20) {
                request.reset();
                return;
            }
            request.write(slice, 0, slice.length);
            byte[] frame = request.toByteArray();
            int head = frame[0] == NAD ? 3 : 2;
            if (frame.length < head || frame.length < head + (((frame[head - 2] & 0xFF) << 8) | (frame[head - 1] & 0xFF))) {
                return;
            }
            request.reset();
            byte[] reply = answer(Arrays.copyOfRange(frame, head, frame.length), head == 3);
            for (int i = 0; notifying && i < reply.length; i += 20) {
                characteristic.setValue(Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20)));
                app.onCharacteristicChanged(gatt, characteristic);
            }
        }
    }
}
