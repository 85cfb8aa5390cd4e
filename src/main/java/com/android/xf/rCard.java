/*
 * Public-field record of user, card and meter numbers, plus a buy count and fee.
 */
package com.android.xf;

public class rCard {
	public String UserNo;
	public String cardno;
	public String InMeterno;
	public int BuyGasCount;
	public double BuyGasFee;
}
