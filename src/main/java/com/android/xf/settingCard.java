/*
 * Public-field holder for tiered price settings: five stages, each with an end date, two limits
 * and three prices, plus the price cycle, version, counters and totals. Nothing here checks that
 * limits rise or that dates are in order, so each field keeps exactly what the caller assigns.
 * Unset ints and doubles read as 0 and unset Strings as null.
 */
package com.android.xf;

public class settingCard {
	public String fiveStagePriceEndDate;
	public String fourStagePriceEndDate;
	public String threeStagePriceEndDate;
	public String twoStagePriceEndDate;
	public String oneStagePriceEndDate;
	
	/**
	 * Stage limits are ints, while stage prices below are doubles.
	 */
	public int fiveStageLimit2;
	public int fourStageLimit2;
	public int threeStageLimit2;
	public int twoStageLimit2;
	public int oneStageLimit2;
	public int fiveStageLimit1;
	public int fourStageLimit1;
	public int threeStageLimit1;
	public int twoStageLimit1;
	public int oneStageLimit1;
	
	public double fiveStagePrice3;
	public double fourStagePrice3;
	public double threeStagePrice3;
	public double twoStagePrice3;
	public double oneStagePrice3;
	public double fiveStagePrice2;
	public double fourStagePrice2;
	public double threeStagePrice2;
	public double twoStagePrice2;
	public double oneStagePrice2;
	public double fiveStagePrice1;
	public double fourStagePrice1;
	public double threeStagePrice1;
	public double twoStagePrice1;
	public double oneStagePrice1;
	
	/**
	 * Kept as a String, with no date format enforced.
	 */
	public String cycleTotalUseSDate;
	public int cycleTotalUseVal;
	public int priceCycleClear;
	public int priceCycle;
	public int priceVer;
	public int totalBuyCount;
	public double totalBuyMoney;
	public double totalUseMoney;
}
