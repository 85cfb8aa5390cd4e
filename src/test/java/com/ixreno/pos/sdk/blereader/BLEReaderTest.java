/*
 * Tests BLEReader directly over a BleCardReader under Robolectric's Bluetooth shadows. It covers
 * card type by ATR, APDU exchange and buffer limits, SLE4442 reads, writes and PIN tries, what the
 * debug log holds, rename bytes, amount conversion, the OTA header check and guessing the model
 * from GATT services. @Before enables LE and the adapter and registers a device at ADDRESS.
 * connect then calls connectGatt, idles the main looper so the GATT callbacks run, and checks that
 * the service is connected. Failures come back as negative ints or CARD_TYPE_ERR constants.
 */
package com.ixreno.pos.sdk.blereader;

import static com.ixreno.pos.sdk.utils.PosUtils.bytesToHexString;
import static com.ixreno.pos.sdk.utils.PosUtils.hexStringToBytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.UUID;

import cardreader.BleCardReader;
import cardreader.Card;
import cardreader.SimulatedCpuCard;
import cardreader.SimulatedSle4442;

/** BLEReader over the reader stand-in (stubs/cardreader), connected under Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BLEReaderTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The PIN stored in the simulated SLE4442 cards.
     */
    static final byte[] PIN = {0x12, 0x34, 0x56};

    BLEReader reader;
    BleCardReader device;

    @Before
    public void enableBluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A new BLEReader for each test, given the application directly.
        reader = new BLEReader();
        reader.setApplication(app);
        device = new BleCardReader(ADDRESS);
    }

    void connect() {
        assertEquals(0, reader.connectGatt(ADDRESS));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.isServiceConnected());
    }

    /** A card that answers reset with the given ATR. */
    static Card atr(String hex) {
        return new Card() {
            @Override public byte[] reset() { return hexStringToBytes(hex); }
            // Every APDU is answered with 6D00, so only the ATR matters.
            @Override public byte[] transmit(byte[] apdu) { return hexStringToBytes("6D00"); }
        };
    }

    @Test
    public void resetGivesCardTypeByAtr() {
        connect();
        device.insert(new SimulatedSle4442(PIN));
        // The ATR is copied into atr, and its length goes into len[0]: four bytes here.
        byte[] atr = new byte[32];
        int[] len = new int[1];
        assertEquals(BLEReader.CARD_TYPE_SLE4442, reader.ICC_Reset(atr, len));
        assertEquals("A2131091", bytesToHexString(atr, 0, len[0]));

        String[][] cases = {
            {"A2131091A2131091", "1"}, {"240C010A", "2"}, {"F0F0", "4"}, {"3B021450", "5"}, {"1234", "-100"},
        };
        // Each ATR maps to its type code, and an unknown ATR such as 1234 gives -100; null buffers
        // are allowed.
        for (String[] c : cases) {
            device.insert(atr(c[0]));
            assertEquals(c[0], Integer.parseInt(c[1]), reader.ICC_Reset(null, null));
        }
        device.remove();
        // The first reset after removal reports ejected; later resets and ICC_GetCardType report
        // not found.
        assertEquals(BLEReader.CARD_TYPE_ERR_CARD_EJECTED, reader.ICC_Reset(null, null));
        assertEquals(BLEReader.CARD_TYPE_ERR_CARD_NOT_FOUND, reader.ICC_Reset(null, null));
        assertEquals(BLEReader.CARD_TYPE_ERR_CARD_NOT_FOUND, reader.ICC_GetCardType());
    }

    @Test
    public void apduSlicedBehindItsLengthAndReplyReassembled() {
        connect();
        device.insert(new SimulatedCpuCard());
        assertEquals(BLEReader.CARD_TYPE_CPU, reader.ICC_Reset(null, null));
        byte[] select = hexStringToBytes("00A404000E" + "315041592E5359532E4444463031");
        byte[] rcv = new byte[64];
        // 22 bytes = 20 reply bytes + the 2-byte status word 9000.
        assertEquals(22, reader.ICC_transmitApdu(select, rcv));
        assertEquals("6F12840E315041592E5359532E4444463031A500" + "9000", bytesToHexString(rcv, 0, 22));
        // An 8-byte receive buffer can't hold the 22 bytes, giving -42.
        assertEquals(-42, reader.ICC_transmitApdu(select, new byte[8]));
    }

    @Test
    public void memoryCardStatusWords() {
        connect();
        device.insert(new SimulatedSle4442(PIN));
        assertEquals(BLEReader.CARD_TYPE_SLE4442, reader.ICC_Reset(null, null));
        byte[] data = hexStringToBytes("CAFEBABE");
        // With no PIN verified, a write at 0x20 gives -67. A 4-byte read or write from 0xFE, which
        // would end at 0x101, gives -53 or -66.
        assertEquals(-67, reader.MC_Write_SLE4442(0, 0x20, data, 0, 4));
        byte[] out = new byte[6];
        assertEquals(-53, reader.MC_Read_SLE4442(0, 0xFE, 4, out));
        assertEquals(-66, reader.MC_Write_SLE4442(0, 0xFE, data, 0, 4));

        device.insert(new SimulatedCpuCard());
        assertEquals(BLEReader.CARD_TYPE_CPU, reader.ICC_Reset(null, null));
        // An SLE4442 read on a CPU card gives -103.
        assertEquals(-103, reader.MC_Read_SLE4442(0, 0, 4, out));
    }

    @Test
    public void pinVerifyAndAttemptsLeft() {
        connect();
        device.insert(new SimulatedSle4442(PIN));
        reader.ICC_Reset(null, null);
        // A wrong PIN gives -77 and puts the tries left in tries[0]; an update without a verify
        // gives -73.
        int[] tries = new int[2];
        assertEquals(-77, reader.MC_VerifyPIN_SLE4442(hexStringToBytes("FFFFFF"), tries));
        assertEquals(2, tries[0]);
        assertEquals(-73, reader.MC_UpdatePIN_SLE4442(hexStringToBytes("FFFFFF")));

        int[] one = {-1};
        // The second wrong try leaves 1, whatever the array held before.
        assertEquals(-77, reader.MC_VerifyPIN_SLE4442(hexStringToBytes("FFFFFF"), one));
        assertEquals(1, one[0]);
        reader.MC_VerifyPIN_SLE4442(hexStringToBytes("FFFFFF"), tries);
        // After a third wrong try the tries are at 0, and even the correct PIN gives -77.
        assertEquals(-77, reader.MC_VerifyPIN_SLE4442(PIN, tries));
        assertEquals(0, tries[0]);
    }

    @Test
    public void pinNotInTheDebugLog() {
        connect();
        device.insert(new SimulatedSle4442(PIN));
        reader.ICC_Reset(null, null);
        reader.setLogEnabled(true);
        try {
            assertEquals(0, reader.MC_VerifyPIN_SLE4442(PIN, new int[1]));
            assertEquals(0, reader.MC_UpdatePIN_SLE4442(PIN));
        } finally {
            // Logging is switched off again even if an assert fails.
            reader.setLogEnabled(false);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BLEReader")) {
            // No log line may hold both "pin" and the PIN's digits 123456.
            assertFalse(item.msg, item.msg.contains("pin") && item.msg.contains("123456"));
        }
    }

    /** A reader answer without status word is no success for a memory-card write, read or PIN verify. */
    @Test
    public void memoryCardReplyWithoutStatusWordFails() {
        connect();
        device.insert(new Card() {
            @Override public byte[] reset() { return hexStringToBytes("A2131091"); }
            @Override public byte[] transmit(byte[] apdu) { return new byte[0]; }
        });
        assertEquals(BLEReader.CARD_TYPE_SLE4442, reader.ICC_Reset(null, null));
        // With an empty reply, a write gives -63, a read -52 and a verify -71.
        assertEquals(-63, reader.MC_Write_SLE4442(0, 0x20, hexStringToBytes("CAFEBABE"), 0, 4));
        assertEquals(-52, reader.MC_Read_SLE4442(0, 0x20, 4, new byte[4]));
        assertEquals(-71, reader.MC_VerifyPIN_SLE4442(PIN, new int[1]));
    }

    @Test
    public void renameSendsEveryByteOfTheName() {
        connect();
        reader.changeBLEName("\u00e9", 8);
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
        // Bytes written: header 12000C, six fixed command bytes, the two UTF-8 bytes C3A9 of é,
        // then the second argument 8 as four bytes.
        assertEquals("12000C" + "534554414456" + "C3A9" + "00000008", bytesToHexString(shadowOf(gatt).getLatestWrittenBytes()));
    }

    @Test
    public void amountsConvertByDecimalValue() {
        // 0.29 * 100 is 28.999999999999996 as a double, yet the result is 29; 12.34 / 100 gives
        // 0.1234.
        assertEquals(29, ByteUtil.ConvertAmtMul100(0.29));
        assertEquals(0.1234, ByteUtil.ConvertAmtDiv100(12.34), 1e-12);
    }

    @Test
    public void firmwareImageIsNewFormatOnlyWithWholeHeader() {
        // Chip model 2 is set before connecting; a 6-byte image then gives
        // ERR_OTA_INVALID_FLASHDATA.
        device.chipModel = 2;
        connect();
        assertEquals(BLEReader.ERR_OTA_INVALID_FLASHDATA, reader.OTA_Start(hexStringToBytes("580000020000")));
    }

    @Test
    public void modelGuessedFromOnlyServiceOffered() {
        // No BleCardReader is registered at this address. The GATT offers a single service with
        // one notify characteristic, and guessDeviceModel names DEVICE_MODEL_W1983 from it.
        String address = "00:11:22:33:44:66";
        BluetoothGattService w1983 = new BluetoothGattService(UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455"), 0);
        w1983.addCharacteristic(new BluetoothGattCharacteristic(
                UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        assertEquals(0, reader.connectGatt(address));
        BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        BluetoothGatt gatt = shadowOf(remote).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(w1983);
        gatt.discoverServices();
        assertEquals(BLEReader.DEVICE_MODEL_W1983, reader.guessDeviceModel());
    }
}
