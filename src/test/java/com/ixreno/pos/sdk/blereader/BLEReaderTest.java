package com.ixreno.pos.sdk.blereader;

import static com.ixreno.pos.sdk.utils.PosUtils.bytesToHexString;
import static com.ixreno.pos.sdk.utils.PosUtils.hexStringToBytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BLEReaderTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    static final UUID LINK = UUID.fromString("0000C439-0000-1000-8000-00805F9B34FB");

    /** Sits between the GATT shadow and BLEReader's callback: it gathers the written slices into whole
     *  request frames (NAD 12 and a 2-byte length, or the length alone), answers the protocol-version and
     *  chip-model setup itself and every other frame with the next queued reply, one notification each. */
    static class Device extends BluetoothGattCallback {
        final BluetoothGattCallback sdk;
        final BluetoothGattCharacteristic link;
        final ByteArrayOutputStream in = new ByteArrayOutputStream();
        final List<byte[]> frames = new ArrayList<>();
        final List<Integer> slices = new ArrayList<>();
        final Deque<String[]> replies = new ArrayDeque<>();
        int chip = 1;

        Device(BluetoothGattCallback sdk, BluetoothGattCharacteristic link) {
            this.sdk = sdk;
            this.link = link;
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { sdk.onServicesDiscovered(g, status); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { sdk.onDescriptorWrite(g, d, status); }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] slice = c.getValue();
            slices.add(slice.length);
            in.write(slice, 0, slice.length);
            sdk.onCharacteristicWrite(g, c, status);
            byte[] f = in.toByteArray();
            int head = f[0] == 0x12 ? 3 : 2;
            if (f.length < head || f.length < head + (((f[head - 2] & 0xff) << 8) | (f[head - 1] & 0xff))) return;
            in.reset();
            frames.add(f);
            String cmd = new String(f, head, f.length - head);
            String[] reply = cmd.startsWith("VERSION") ? new String[] {"9000"}
                    : cmd.equals("CHIPID") ? new String[] {"0000000000000" + chip + "01" + "9000"} : replies.remove();
            for (String n : reply) {
                link.setValue(hexStringToBytes(n));
                sdk.onCharacteristicChanged(g, link);
            }
        }
    }

    BLEReader reader;
    Device device;

    @Before
    public void enableBluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        reader = new BLEReader();
        reader.setApplication(app);
    }

    /** Connects to a W1982L reader (link service FFE0 and the OTA service), the model BLEReader starts with. */
    void connect() {
        BluetoothGattService link = new BluetoothGattService(UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB"), 0);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(LINK,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        link.addCharacteristic(c);
        BluetoothGattService ota = new BluetoothGattService(UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"), 0);
        ota.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"), 0, 0));
        ShadowBluetoothGatt gatt = connect(link, ota);
        device = new Device(gatt.getGattCallback(), c);
        gatt.setGattCallback(device);
    }

    ShadowBluetoothGatt connect(BluetoothGattService... services) {
        assertEquals(0, reader.connectGatt(ADDRESS));
        BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        BluetoothGatt gatt = shadowOf(remote).getBluetoothGatts().get(0);
        for (BluetoothGattService s : services) shadowOf(gatt).addDiscoverableService(s);
        gatt.discoverServices();
        return shadowOf(gatt);
    }

    void reply(String... notifications) {
        device.replies.add(notifications);
    }

    String frame(int i) {
        byte[] f = device.frames.get(i < 0 ? device.frames.size() + i : i);
        return bytesToHexString(f);
    }

    @Test
    public void resetFrameAndCardTypeByAtr() {
        connect();
        reply("210006A2131091" + "9000");
        byte[] atr = new byte[32];
        int[] len = new int[1];
        assertEquals(BLEReader.CARD_TYPE_SLE4442, reader.ICC_Reset(atr, len));
        assertArrayEquals(hexStringToBytes("A2131091"), Arrays.copyOf(atr, len[0]));
        assertEquals("120008" + "56455253494F4E02", frame(0));
        assertEquals("120006" + "434849504944", frame(1));
        assertEquals("120006" + "001200000000", frame(2));

        String[][] cases = {
            {"21000A" + "A2131091A2131091" + "9000", "1"},
            {"210006" + "240C010A" + "9000", "2"},
            {"210004" + "F0F0" + "9000", "4"},
            {"3B021450" + "9000", "5"},
            {"9FFF", "-101"}, {"FF01", "-102"}, {"FF02", "-103"}, {"6200", "-100"},
        };
        for (String[] c : cases) {
            reply(c[0]);
            assertEquals(c[0], Integer.parseInt(c[1]), reader.ICC_Reset(null, null));
        }
        assertEquals(-100, reader.ICC_GetCardType());
    }

    @Test
    public void apduSlicedBehindItsLengthAndReplyReassembled() {
        connect();
        String apdu = "00A4040014" + "A0000003330101020304050607080900AABBCCDD";
        String data = "6F1A840E315041592E5359532E4444463031A5088801025F2D027A689000";
        reply("001E" + data.substring(0, 36), data.substring(36));
        byte[] rcv = new byte[64];
        assertEquals(30, reader.ICC_transmitApdu(hexStringToBytes(apdu), rcv));
        assertArrayEquals(hexStringToBytes(data), Arrays.copyOf(rcv, 30));
        assertEquals("0019" + apdu, frame(-1));
        assertEquals(Arrays.asList(20, 7), device.slices.subList(device.slices.size() - 2, device.slices.size()));

        reply("001E" + data.substring(0, 36), data.substring(36));
        assertEquals(-42, reader.ICC_transmitApdu(hexStringToBytes(apdu), new byte[8]));
    }

    @Test
    public void memoryCardReadWriteAndStatusWords() {
        connect();
        byte[] out = new byte[8];
        reply("21000A" + "0102030405060708" + "9000");
        assertEquals(8, reader.MC_Read_SLE4442(0, 0x20, 8, out));
        assertArrayEquals(hexStringToBytes("0102030405060708"), out);
        assertEquals("120006" + "00B000200008", frame(-1));

        reply("210002" + "9000");
        assertEquals(0, reader.MC_Write_SLE4442(0, 0x20, hexStringToBytes("CAFEBABE"), 0, 4));
        assertEquals("12000A" + "00D600200004CAFEBABE", frame(-1));

        reply("210002" + "6982");
        assertEquals(-55, reader.MC_Read_SLE4442(0, 0x20, 8, out));
        reply("210002" + "6982");
        assertEquals(-67, reader.MC_Write_SLE4442(0, 0x20, hexStringToBytes("CAFEBABE"), 0, 4));
    }

    @Test
    public void pinVerifyAndAttemptsLeft() {
        connect();
        int[] tries = new int[2];
        reply("210002" + "63C2");
        assertEquals(-77, reader.MC_VerifyPIN_SLE4442(hexStringToBytes("FFFFFF"), tries));
        assertEquals(2, tries[0]);
        assertEquals("120008" + "0020000003FFFFFF", frame(-1));
        reply("210002" + "9000");
        assertEquals(0, reader.MC_VerifyPIN_SLE4442(hexStringToBytes("123456"), tries));

        reply("210006" + "06000000" + "9000");
        assertEquals(2, reader.MC_PAC_SLE4442());
        assertEquals("120005" + "00B0010004", frame(-1));
    }

    @Test
    public void systemInfoGivesBatteryFirmwareAndMac() {
        connect();
        reply("C8" + "05" + "0A1B2C3D4E5F");
        assertEquals(200, reader.getBatteryLevel());
        assertEquals("120007" + "42415454455259", frame(-1));
        reply("C8" + "05" + "0A1B2C3D4E5F");
        assertEquals(5, reader.getFirmwareVersion());
        assertEquals("0A1B2C3D4E5F", reader.getMacAddress());
    }

    @Test
    public void firmwareImageIsNewFormatOnlyWithWholeHeader() {
        connect();
        device.chip = 2;
        reply("32" + "05" + "0A1B2C3D4E5F");
        assertEquals(BLEReader.ERR_OTA_INVALID_FLASHDATA, reader.OTA_Start(hexStringToBytes("580000020000")));
    }

    @Test
    public void modelGuessedFromOnlyServiceOffered() {
        BluetoothGattService w1983 = new BluetoothGattService(UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455"), 0);
        w1983.addCharacteristic(new BluetoothGattCharacteristic(
                UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        connect(w1983);
        assertEquals(BLEReader.DEVICE_MODEL_W1983, reader.guessDeviceModel());
    }
}
