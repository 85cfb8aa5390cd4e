/*
 * Plain holder of public fields for a user number, meter number, gas amount bought and the fee
 * paid.
 */
package com.android.xf;

public class wCard {
    /**
     * 用户号
     */
    public String UserNo;
    /**
     * 表号
     */
    public String InMeterno;
    /**
     * 购气量
     */
    public int BuyGasCount;
    /**
     * 购气费用
     */
    public double BuyGasFee;
}
