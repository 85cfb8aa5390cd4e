package com.android.utils;

import static org.junit.Assert.assertEquals;

import com.ixreno.basewin.services.CardBinderTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cardreader.SimulatedSle4442;

/** SLE4442 jobs of CardHelper.operateCard(1, op) over PosMemoryCardReaderBLE, BLEReader and the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CardHelperTest {

    @Test
    public void sle4442ReadWriteAndPin() {
        CardBinderTest.connectReader().insert(new SimulatedSle4442(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF}));
        CardHelper helper = new CardHelper(RuntimeEnvironment.getApplication());
        assertEquals("A2131091", helper.operateCard(1, Content.OP_CARD_RESET));
        helper.initWriteParam("FFFFFF", 0x20, 4, "CAFEBABE");
        assertEquals("写卡成功", helper.operateCard(1, Content.OP_CARD_WRITE));
        helper.initReadParam(0x1F, 6);
        assertEquals("读卡数据：FFCAFEBABEFF", helper.operateCard(1, Content.OP_CARD_READ));

        helper.initCheckPwdParam("123456");
        assertEquals("密码校验失败，剩余校验次数3", helper.operateCard(1, Content.OP_CARD_CHECKPIN));
        helper.initWriteParam("123456", 0x20, 4, "00000000");
        assertEquals("密码校验失败，无法写卡", helper.operateCard(1, Content.OP_CARD_WRITE));
        helper.initCheckPwdParam("FFFFFF");
        assertEquals("密码校验成功，剩余校验次数1", helper.operateCard(1, Content.OP_CARD_CHECKPIN));
        helper.initUpdatePwdParam("FFFFFF", "123456");
        assertEquals("更新密码成功", helper.operateCard(1, Content.OP_CARD_UPDATEPIN));

        helper.initCheckPwdParam("FFFFFF");
        for (String left : new String[] {"3", "2", "1"}) {
            assertEquals("密码校验失败，剩余校验次数" + left, helper.operateCard(1, Content.OP_CARD_CHECKPIN));
        }
        assertEquals("密码校验次数为0，请换卡。", helper.operateCard(1, Content.OP_CARD_CHECKPIN));
    }
}
