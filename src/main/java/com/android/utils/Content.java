/*
 * Integer operation codes passed as op to CardHelper.operateCard, which tests the reset code
 * first.
 */
package com.android.utils;

public class Content {

    public static final int OP_CARD_RESET = 0x00;
    public static final int OP_CARD_READ = 0x01;
    public static final int OP_CARD_WRITE = 0x02;
    public static final int OP_CARD_CHECKPIN = 0x03;
    public static final int OP_CARD_UPDATEPIN = 0x04;
    public static final int OP_CARD_SENDAPDU = 0x05;

}
