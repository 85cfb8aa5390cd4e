/*
 * Checks how DL_CPU_Command and DL_CPU_SaleExec read, write and pay on a SimulatedGasCard that the
 * BlueToothModuleTest rig connects. In each test, rig.connect puts a card in place. readCpuCard
 * then returns a pair: a status, where "AA" is success and "55" is failure, and a message, which
 * on success is JSON that Gson turns into rCard1 or rCard. A read also fills DL_CPU_Command's
 * G_Serial, G_Apply and key-id fields on the shared getInstance object. The tests read before they
 * load, purchase or make MAC-checked writes, so those fields hold this card's values.
 */
package com.android.xf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.android.utils.CardHelper;
import com.google.gson.Gson;
import com.jallalix.BlueToothModuleTest;
import com.landenix.Reader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cardreader.Card;
import gascard.SimulatedGasCard;

/** The gas card rules of DL_CPU_Command and DL_CPU_SaleExec on the CardHelper path, as BlueToothModule connects it. */
@RunWith(RobolectricTestRunner.class)
public class DL_CPU_CommandTest {
    /**
     * The card's serial, which the test also expects as the application number G_Apply.
     */
    static final String SERIAL = "0102030405060708";

    final BlueToothModuleTest rig = new BlueToothModuleTest();
    /**
     * The one instance that getInstance returns; the second test overwrites its key-id fields to
     * make MACs fail.
     */
    final DL_CPU_Command command = DL_CPU_Command.getInstance();
    /**
     * User number 12345678 and a balance of 500; a load of 100 and a purchase of 200 leave 400.
     */
    SimulatedGasCard card = new SimulatedGasCard(SERIAL, "12345678", 500);
    /**
     * Built in setUp after rig.setUp, because it needs rig.app.
     */
    CardHelper helper;

    @Before
    public void setUp() throws Exception {
        rig.setUp();
        helper = new CardHelper(rig.app);
    }

    @After
    public void tearDown() {
        rig.tearDown();
    }

    rCard1 read() throws Exception {
        String[] result = command.readCpuCard(helper);
        // On failure the message shows result[1], which holds the error text.
        assertEquals(result[1], "AA", result[0]);
        return new Gson().fromJson(result[1], rCard1.class);
    }

    void write(String file, String type, int offset, String data, String expected) throws Exception {
        // Passes an empty fourth argument and checks only the status element of the reply.
        assertEquals(expected, command.WriteLongFile1(file, type, offset, "", data)[0]);
    }

    @Test
    public void cardFilesKeyIdsAndStatus() throws Exception {
        rig.connect(card);
        rCard1 read = read();
        assertEquals("12345678", read.UserNo);
        assertEquals(0x88, read.Card_Status);
        assertEquals(500, read.CardValue);
        assertEquals(SERIAL, command.G_Serial);
        assertEquals(SERIAL, command.G_Apply);
        assertEquals("000079500100000101000000000", command.ACCOUNT_UploadEXTER_KEYID);
        assertEquals("000079500100000100300000002", command.ACCOUNT_Safe_KeyID);
        assertEquals("000079500100000100300000000", command.ACCOUNT_CREDITLOAD_KEYID);
        assertEquals("000079500100000100300000001", command.ACCOUNT_DEBITPURCHASE_KEYID);

        // 8C: purchase sum, purchase count, use sum at bytes 41..48; meter number at 60..64
        write("8C", "28", 41, "000123" + "05" + "00" + "000456", "AA");
        // Ten hex digits at offset 60, read back as the meter number.
        write("8C", "28", 60, "0000012345", "AA");
        read = read();
        // Fields are written as hex and read as decimal: 000123 → 291, 05 → 5, 000456 → 1110,
        // 0000012345 → 74565.
        assertArrayEquals(new String[] {"291", "5", "1110", "74565"},
                new String[] {read.PurchaseSum, read.PurchaseTime, read.UseSum, read.MeterNo});

        // 8A status, written with the encryptor's MAC; 478800 with the 8C spare all 5A reads as 0x11
        String[][] status = {{"FFFFFF", "255"}, {"000800", "17"}, {"658800", "136"}, {"123456", "224"}};
        // Each status is written to 8A at offset 0 and read back as Card_Status: FFFFFF→255,
        // 000800→17, 658800→136, 123456→224.
        for (String[] s : status) {
            write("8A", "A8", 0, s[0], "AA");
            assertEquals(s[0], Integer.parseInt(s[1]), read().Card_Status);
        }
        // Seven 5A bytes from offset 59, which overlap the meter number that starts at 60.
        write("8C", "28", 59, "5A5A5A5A5A5A5A", "AA");
        write("8A", "A8", 0, "478800", "AA");
        assertEquals(0x11, read().Card_Status);
    }

    @Test
    public void macsComeFromTheEncryptorUnderTheCardsKeyIds() throws Exception {
        rig.connect(card);
        // Fills the key ids that the MAC requests use.
        read();
        DL_CPU_SaleExec purse = new DL_CPU_SaleExec();
        // 0x64 is 100 and 0xC8 is 200, so the balance goes 500 + 100 − 200 = 400.
        assertEquals("AA", purse.load("00000064")[0]);
        assertEquals("AA", purse.purchase("000000C8")[0]);
        assertEquals(400, card.getBalance());

        // Each swap puts the wrong key id under one operation. A load fails with MAC1 ERROR, a
        // purchase gets the card's 9302, and an 8A write gets 55; the balance and file 8A stay as
        // they were.
        command.ACCOUNT_CREDITLOAD_KEYID = command.ACCOUNT_DEBITPURCHASE_KEYID;
        assertArrayEquals(new String[] {"55", "MAC1 ERROR"}, purse.load("00000064"));
        command.ACCOUNT_DEBITPURCHASE_KEYID = command.ACCOUNT_Safe_KeyID;
        assertArrayEquals(new String[] {"55", "9302"}, purse.purchase("00000064"));
        command.ACCOUNT_Safe_KeyID = command.ACCOUNT_UploadEXTER_KEYID;
        write("8A", "A8", 0, "FFFFFF", "55");
        assertEquals(400, card.getBalance());
        assertEquals("478800", card.readFile(0x0A).substring(0, 6));
    }

    /** A serial Reader's read reports its own card's serial and fails without the purse; a later job doesn't reach it. */
    @Test
    public void serialReaderJobsReachOnlyTheirReader() throws Exception {
        rig.connect(card);
        read();
        SimulatedGasCard other = new SimulatedGasCard("1112131415161718", "87654321", 300);
        boolean[] purseFails = {false};
        Reader reader = new Reader() {
            @Override public String smartCardReset(int slot, int mode) {
                return CodeFormat.byteArr2HexStr(other.reset());
            }

            @Override public String smartCardCommand(int slot, String apdu) {
                // Once purseFails is set, every APDU that starts with 805c gets 6A82, and
                // readCpuCard reports "Failed To Query Wallet".
                return purseFails[0] && apdu.startsWith("805c") ? "6A82"
                        : CodeFormat.byteArr2HexStr(other.transmit(CodeFormat.hexStr2ByteArr(apdu)));
            }

            @Override public int smartCardPowerDown(int slot) {
                return 0;
            }
        };
        String[] result = command.readCpuCard(reader);
        assertEquals(result[1], "AA", result[0]);
        assertEquals("1112131415161718", new Gson().fromJson(result[1], rCard.class).cardno);
        purseFails[0] = true;
        assertArrayEquals(new String[] {"55", "Failed To Query Wallet"}, command.readCpuCard(reader));
        // A read through the helper still reaches the first card, not the Reader's card.
        assertEquals("12345678", read().UserNo);
    }

    /** A card that answers 61xx gives its data to GET RESPONSE, sent through the same reader. */
    @Test
    public void status61xxFetchesTheResponse() throws Exception {
        rig.connect(new Card() {
            byte[] held;

            @Override public byte[] reset() {
                return card.reset();
            }

            // Any APDU other than GET RESPONSE goes to the real card, and the reply is held.
            @Override public byte[] transmit(byte[] apdu) {
                String hex = CodeFormat.byteArr2HexStr(apdu);
                if (hex.startsWith("00C00000")) {
                    return held;
                }
                held = card.transmit(apdu);
                // For a 32-byte held reply that ends in its status word, a READ BINARY gets 61 1E,
                // and the next 00C00000 returns the held bytes.
                return hex.startsWith("00B0") ? new byte[] {0x61, (byte) (held.length - 2)} : held;
            }
        });
        assertEquals("12345678", read().UserNo);
    }
}
