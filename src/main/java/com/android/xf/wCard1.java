/*
 * Holder of card record fields: user, operation type, card type and status, total gas, purchase
 * count, remaining and alarm amounts, and a date string. The fields carry no access modifier, so
 * only classes in com.android.xf can read or set them.
 */
package com.android.xf;

public class wCard1 {
    /**
     * 用户号
     */
    String UserNo;

    /**
     * 操作类型
     */
    String OperateType;
    /**
     * 卡类别
     */
    int Card_Type;
    /**
     * 卡状态
     */
    int Card_Status;
    /**
     * 累计气量
     */
    int GasValue;

    /**
     * 累计购气次
     */
    int BuyGasCount;



    /**
     * 剩余气量
     */
    int LimitValue;

    /**
     * 告警气量
     */
    int AlarmValue;

    /**
     * 时间  2018-12-12 12:00:00
     */
    String Date;
}
