/*
 * Plain public-field record of a meter number, user number, total use and device type.
 */
package com.android.xf;

public class collectCard {
	public String Meterno;
	public String UserNo;
	public double totalUseVal;
	public int devType;
}
