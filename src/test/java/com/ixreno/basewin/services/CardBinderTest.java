package com.ixreno.basewin.services;

import static com.ixreno.pos.sdk.utils.PosUtils.bytesToHexString;
import static com.ixreno.pos.sdk.utils.PosUtils.hexStringToBytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.ixreno.basewin.define.ApduResult;
import com.ixreno.basewin.interfaces.OnDetectListener;
import com.ixreno.pos.sdk.blereader.BLEReader;
import com.ixreno.pos.sdk.card.PosCardInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cardreader.BleCardReader;
import cardreader.Card;
import cardreader.SimulatedCpuCard;

/** The basewin facade over BLEReader and the reader stand-in (stubs/cardreader). */
@RunWith(RobolectricTestRunner.class)
public class CardBinderTest {
    /**
     * A SELECT by name with 0x0E bytes of data.
     */
    static final byte[] SELECT_PSE = hexStringToBytes("00A404000E" + "315041592E5359532E4444463031");

    /** A reader in range, connected as a host app does it: ServiceManager.init, then BLEReader.connectGatt. */
    public static BleCardReader connectReader() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleCardReader device = new BleCardReader("00:11:22:33:44:55");
        ServiceManager.getInstence().init(RuntimeEnvironment.getApplication());
        // connectGatt returns 0 when the connection starts.
        assertEquals(0, BLEReader.getInstance().connectGatt("00:11:22:33:44:55"));
        shadowOf(Looper.getMainLooper()).idle();
        return device;
    }

    /** Calls openCPUAndDetect; returns the code given to onSuccess or onError. */
    static int detect(CardBinder card, long timeout) {
        // -99 stays only if neither callback has run by the time openCPUAndDetect returns; the
        // tests expect a real code.
        int[] code = {-99};
        card.openCPUAndDetect(timeout, new OnDetectListener() {
            @Override public void onSuccess(int state) { code[0] = state; }
            @Override public void onError(int error, String msg) { code[0] = error; }
        });
        return code[0];
    }

    @Test
    public void cpuCardDetectedResetExchangedAndPoweredOff() throws Exception {
        connectReader().insert(new SimulatedCpuCard());
        CardBinder card = ServiceManager.getInstence().getCard();
        assertEquals(0, detect(card, 1000));
        assertEquals(0, card.resetCard());
        PosCardInfo info = new PosCardInfo();
        assertEquals(0, card.getCardInfo(0, info));
        // The ATR that the card sent on reset.
        assertEquals("3B0443505531", bytesToHexString(info.mAttribute));

        ApduResult result = card.transmitApduToCard(SELECT_PSE);
        // getRep holds the reply without its status word, and getSw holds the two status bytes.
        assertEquals("6F12840E315041592E5359532E4444463031A500", bytesToHexString(result.getRep().buffer));
        assertEquals("9000", bytesToHexString(result.getSw().buffer));
        assertEquals(0, card.removeCard());
        // After removeCard an exchange gives null instead of a result.
        assertNull(card.transmitApduToCard(SELECT_PSE));
    }

    @Test
    public void emptyReplyGivesNoResult() throws Exception {
        connectReader().insert(new Card() {
            @Override public byte[] reset() { return hexStringToBytes("3B0443505531"); }
            // A zero-length reply has no status word, so transmitApduToCard returns null.
            @Override public byte[] transmit(byte[] apdu) { return new byte[0]; }
        });
        CardBinder card = ServiceManager.getInstence().getCard();
        assertEquals(0, detect(card, 1000));
        assertNull(card.transmitApduToCard(SELECT_PSE));
    }

    @Test
    public void detectionWithoutCardTimesOutAndMemoryCardIsNoCpuCard() throws Exception {
        BleCardReader device = connectReader();
        CardBinder card = ServiceManager.getInstence().getCard();
        // 200 ms with no card gives 1; an SLE4442 with a 3-byte zero PIN then gives 2.
        assertEquals(1, detect(card, 200));
        device.insert(new cardreader.SimulatedSle4442(new byte[3]));
        assertEquals(2, detect(card, 200));
    }

    @Test
    public void spVersionIsReaderFirmwareVersion() throws Exception {
        connectReader();
        assertEquals("21", ServiceManager.getInstence().getDeviceinfo().getSPVerson());
    }
}
