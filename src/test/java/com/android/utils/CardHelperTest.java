/*
 * Drives CardHelper.operateCard on an SLE4442 card through a reader connected by CardBinderTest
 * and checks the message each operation returns, including PIN retry counting. A second test opens
 * an AT88SC1608 card directly on PosMemoryCardReaderBLE and records the exact APDUs its PIN calls
 * send.
 */
package com.android.utils;

import static org.junit.Assert.assertEquals;

import com.ixreno.basewin.services.CardBinderTest;
import com.ixreno.pos.sdk.cardreader.PosCardReaderManager;
import com.ixreno.pos.sdk.cardreader.PosMemoryCardReaderBLE;
import com.ixreno.pos.sdk.utils.PosUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cardreader.Card;
import cardreader.SimulatedSle4442;

import java.util.ArrayList;
import java.util.List;

/** SLE4442 jobs of CardHelper.operateCard(1, op) over PosMemoryCardReaderBLE, BLEReader and the reader stand-in;
 *  PosMemoryCardReaderBLE's PIN calls on an AT88SC1608. */
@RunWith(RobolectricTestRunner.class)
public class CardHelperTest {

    @Test
    public void sle4442ReadWriteAndPin() {
        // The card is built from three 0xFF bytes, and "FFFFFF" is the PIN that the checks below
        // accept.
        CardBinderTest.connectReader().insert(new SimulatedSle4442(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF}));
        CardHelper helper = new CardHelper(RuntimeEnvironment.getApplication());
        assertEquals("A2131091", helper.operateCard(1, Content.OP_CARD_RESET));
        helper.initWriteParam("FFFFFF", 0x20, 4, "CAFEBABE");
        assertEquals("写卡成功", helper.operateCard(1, Content.OP_CARD_WRITE));
        helper.initReadParam(0x1F, 6);
        // Reading 6 bytes from 0x1F covers the byte before the write at 0x20, the 4 written bytes
        // and the byte after: FF, CAFEBABE, FF.
        assertEquals("读卡数据：FFCAFEBABEFF", helper.operateCard(1, Content.OP_CARD_READ));

        helper.initCheckPwdParam("123456");
        assertEquals("密码校验失败，剩余校验次数3", helper.operateCard(1, Content.OP_CARD_CHECKPIN));
        helper.initWriteParam("123456", 0x20, 4, "00000000");
        assertEquals("密码校验失败，无法写卡", helper.operateCard(1, Content.OP_CARD_WRITE));
        helper.initCheckPwdParam("FFFFFF");
        // The failed check and the refused write each used up a try, so even the correct PIN
        // reports 1 try left.
        assertEquals("密码校验成功，剩余校验次数1", helper.operateCard(1, Content.OP_CARD_CHECKPIN));
        helper.initUpdatePwdParam("FFFFFF", "123456");
        assertEquals("更新密码成功", helper.operateCard(1, Content.OP_CARD_UPDATEPIN));

        helper.initCheckPwdParam("FFFFFF");
        // After the update the old PIN fails with 3, 2 and then 1 tries left, and the next check
        // only reports that no tries remain.
        for (String left : new String[] {"3", "2", "1"}) {
            assertEquals("密码校验失败，剩余校验次数" + left, helper.operateCard(1, Content.OP_CARD_CHECKPIN));
        }
        assertEquals("密码校验次数为0，请换卡。", helper.operateCard(1, Content.OP_CARD_CHECKPIN));
    }

    @Test
    public void at88sc1608PinCallsWithoutZoneUseZone0() {
        List<String> sent = new ArrayList<>();
        // This card answers every APDU with 90 00 and records the APDU as hex.
        CardBinderTest.connectReader().insert(new Card() {
            @Override public byte[] reset() { return PosUtils.hexStringToBytes("2CAA55A0"); }
            @Override public byte[] transmit(byte[] apdu) { sent.add(PosUtils.bytesToHexString(apdu)); return new byte[] {(byte) 0x90, 0}; }
        });
        PosMemoryCardReaderBLE r = PosCardReaderManager.getDefault(RuntimeEnvironment.getApplication()).getMemoryCardReader();
        assertEquals(0, r.open(PosMemoryCardReaderBLE.MEMORY_CARD_TYPE_AT88SC1608, null));
        assertEquals(0, r.verify(new byte[] {1, 2, 3}));
        assertEquals(0, r.update(new byte[] {4, 5, 6}));
        r.close();
        // One APDU per call, in call order, each ending in the bytes passed to verify or update.
        assertEquals("[0020000103010203, 0024000003040506]", sent.toString());
    }
}
