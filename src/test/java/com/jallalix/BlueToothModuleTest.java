/*
 * Drives the React Native Bluetooth module under Robolectric against a BleCardReader and a local
 * HTTP encryptor, comparing each event it emits as a "name data" string. Each test builds a fresh
 * module in setUp and starts the encryptor on the one port shared by all tests; tearDown stops it.
 * Tests that need a card first run the scan-and-connect test inline, then insert a
 * SimulatedGasCard. Results arrive asynchronously, so next() waits for each emitted event in turn
 * and the assertions must follow the order of emission.
 */
package com.jallalix;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.ixreno.pos.sdk.blereader.BLEReader;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cardreader.BleCardReader;
import cardreader.Card;
import gascard.EncryptorService;
import gascard.SimulatedGasCard;

/** The gas card jobs of BlueToothModuleApi over the BLE reader and encryptor stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BlueToothModuleTest {
    /** DL_CPU_Command reads xf.encryptor.base once: every test's encryptor takes this port. */
    public static final int PORT = encryptorPort();
    /**
     * JSON of a read of card 12345678, with ql then kzt left as %d: a fresh card holding 500 reads
     * as 500 and 0, and after writing 300 it reads as 300 and 1.
     */
    static final String READ_12345678 = "{\"kh\":\"12345678\",\"kmm\":\"\",\"dqdm\":\"9AH1\",\"tm\":\"0000000000\",\"klx\":1,"
            + "\"bjql\":0,\"icdev\":0,\"cs\":0,\"czsx\":0,\"tzed\":0,\"ljgql\":0,\"ql\":%d,\"yhh\":\"12345678\",\"syql\":0,"
            + "\"kzt\":%d,\"bkcs\":0,\"ljyql\":0}";

    public Application app;
    public ReactApplicationContext context;
    public BlueToothModule module;
    /**
     * The reader the scan finds; tests insert and remove cards and set its battery level on it.
     */
    public BleCardReader device;
    /**
     * Replaced during readFailsWithoutNetworkOrEncryptor, so tearDown stops whichever server is
     * current.
     */
    public HttpServer encryptor;

    private static int encryptorPort() {
        String base = System.getProperty("xf.encryptor.base");
        if (base != null) {
            return Integer.parseInt(base.substring(base.lastIndexOf(':') + 1));
        }
        // Port 0 lets the OS choose; try-with-resources closes this socket so EncryptorService can
        // bind the same port.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("xf.encryptor.base", "http://127.0.0.1:" + free.getLocalPort());
            return free.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * BLE support and the adapter are switched on in the shadows before the module exists, so
     * scanning does not take the enable-request path checked in bluetoothOffAsksToEnableIt.
     */
    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        device = new BleCardReader("00:11:22:33:44:55");
        encryptor = EncryptorService.start(PORT);
        context = new ReactApplicationContext(app);
        module = (BlueToothModule) new BlueToothPackage().createNativeModules(context).get(0);
    }

    @After
    public void tearDown() {
        encryptor.stop(0);
    }

    /** Scans, connects to the first reader found and puts the card in. */
    public void connect(Card card) throws InterruptedException {
        scanListsTheReaderAndConnectsByIndex();
        device.insert(card);
    }

    /**
     * Waits up to 20 s for the next event and fails if none comes; joining name and payload lets
     * one assertEquals check both.
     */
    public String next() throws InterruptedException {
        ReactContext.Event event = context.getEmittedEvents().poll(20, SECONDS);
        assertNotNull(event);
        return event.name + " " + event.data;
    }

    @Test
    public void scanListsTheReaderAndConnectsByIndex() throws InterruptedException {
        module.scanBleDevice();
        // Runs the main looper's posted work for 100 ms so the scan reports the one reader found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("onScannedFinish {\"msg\":\"onScannedWithDevice：1\",\"data\":[{\"name\":\"W1982L-4455\","
                + "\"distance\":-60,\"macAddress\":\"00:11:22:33:44:55\"}],\"code\":0}", next());
        // Index 0 is the reader's place in the list just reported.
        module.connectDevice(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onConnectSuccess {\"code\":0,\"msg\":\"\"}", next());
    }

    @Test
    public void bluetoothOffAsksToEnableIt() {
        // With the adapter off, scanning starts the system's enable-Bluetooth activity instead of
        // emitting an event.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        module.scanBleDevice();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void batteryLevel() throws InterruptedException {
        connect(new SimulatedGasCard("0102030405060708", "12345678", 0));
        // The value the reader reports, expected back unchanged as data.
        device.batteryLevel = 64;
        module.getBatteryLevel();
        assertEquals("onGetBatteryLevel {\"code\":0,\"data\":64,\"msg\":\"\"}", next());
    }

    @Test
    public void disconnectEndsTheLink() throws InterruptedException {
        connect(new SimulatedGasCard("0102030405060708", "12345678", 0));
        module.disconnectGatt();
        // Disconnecting clears the shared BLEReader singleton's service; afterwards a read fails
        // with code 1 and the battery query gives code 1 with data -11.
        assertFalse(BLEReader.getInstance().isServiceConnected());
        module.readCard();
        assertEquals("onReadFail {\"code\":1,\"msg\":\"\"}", next());
        module.getBatteryLevel();
        assertEquals("onGetBatteryLevel {\"code\":1,\"data\":-11,\"msg\":\"\"}", next());
    }

    @Test
    public void readCardSendsOnlyOnReadSucceed() throws InterruptedException {
        connect(new SimulatedGasCard("0102030405060708", "12345678", 500));
        module.readCard();
        // The card JSON travels as a string inside data, so its quotes are escaped before
        // comparing.
        assertEquals("onReadSucceed {\"code\":0,\"msg\":\"\",\"data\":\"" + String.format(READ_12345678, 500, 0)
                .replace("\"", "\\\"") + "\"}", next());
        // A further second with no event shows the read emits nothing besides onReadSucceed.
        assertEquals(null, context.getEmittedEvents().poll(1, SECONDS));
    }

    @Test
    public void writeCardBeforeAnyReadLoadsTheGas() throws InterruptedException {
        SimulatedGasCard card = new SimulatedGasCard("0102030405060708", "12345678", 0);
        connect(card);
        // Amount, card number and a code that must match the card's dqdm "9AH1".
        module.writeCard(300, "12345678", "9AH1");
        assertEquals("onWriteSuccess {\"code\":0,\"msg\":\"\"}", next());
        assertEquals(300, card.getBalance());
        module.readCard();
        assertEquals("onReadSucceed {\"code\":0,\"msg\":\"\",\"data\":\"" + String.format(READ_12345678, 300, 1)
                .replace("\"", "\\\"") + "\"}", next());
    }

    @Test
    public void writeCardRefusals() throws InterruptedException {
        connect(new SimulatedGasCard("0102030405060708", "12345678", 0));
        // Each row is card number, code and expected message; all three refuse with code "55", a
        // string unlike the read's numeric codes.
        String[][] cases = {
            {"1234567", "9AH1", "4004_卡号长度不正确"}, {"12345678", "9AH2", "4200_客户代码不正确"},
            {"87654321", "9AH1", "4004_用户号校验失败"},
        };
        for (String[] c : cases) {
            module.writeCard(300, c[0], c[1]);
            assertEquals("onWriteFail {\"code\":\"55\",\"msg\":\"" + c[2] + "\"}", next());
        }
        // A card holding 1 is refused; once the card is removed, the write fails at reset.
        device.insert(new SimulatedGasCard("0102030405060708", "12345678", 1));
        module.writeCard(300, "12345678", "9AH1");
        assertEquals("onWriteFail {\"code\":\"55\",\"msg\":\"4005_卡上有气，不能充值\"}", next());
        device.remove();
        module.writeCard(300, "12345678", "9AH1");
        assertEquals("onWriteFail {\"code\":\"55\",\"msg\":\"复位失败\"}", next());
    }

    /** Codes 56 (no network), 55 (encryptor down) and the encryptor not answering within the 7 s timeout. */
    @Test
    public void readFailsWithoutNetworkOrEncryptor() throws Exception {
        connect(new SimulatedGasCard("0102030405060708", "12345678", 500));
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // Clearing the active network makes the write fail with Net Disconnect; the saved info is
        // put back afterwards.
        shadowOf(network).setActiveNetworkInfo(null);
        module.writeCard(300, "12345678", "9AH1");
        assertEquals("onWriteFail {\"code\":\"55\",\"msg\":\"Net Disconnect\"}", next());
        shadowOf(network).setActiveNetworkInfo(connected);

        // With the encryptor stopped, the connection is refused and the write reports Card Ext
        // Auth Failed.
        encryptor.stop(0);
        module.writeCard(300, "12345678", "9AH1");
        assertEquals("onWriteFail {\"code\":\"55\",\"msg\":\"Card Ext Auth Failed\"}", next());
        // A socket that is bound but never answers takes the connection without replying, so the
        // encryptor request waits out its timeout and the read fails with code 1.
        try (ServerSocket silent = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress())) {
            module.readCard();
            assertEquals("onReadFail {\"code\":1,\"msg\":\"\"}", next());
        }
        // Started again after the silent socket has closed and freed the port, so tearDown has a
        // server to stop.
        encryptor = EncryptorService.start(PORT);
    }
}
