/*
 * All fields are package-private with no accessors, so only classes in com.android.xf can read or
 * set them.
 */
package com.android.xf;

public class rCard1 {
	String UserNo;
	String MeterNo;
	int Card_Status;
	String Work_Status;
	String InsertDay;
	String UseSum;
	String PurchaseSum;
	int BuyGasCount;
	int CardValue;
	String ErrorTime;
	String LowVTime;
	String ValveTime;
	String FlowTime;
	String DisturbTime;
	String DisturbDay;
	String Point;
	String PurchaseTime;
}
