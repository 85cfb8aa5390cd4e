/*
 * Public-field holder with no logic. Every int field starts at 0 and every String at null until it
 * is assigned.
 */
package com.android.xf;

public class rGasCard {
	public String kh;
	public String kmm;
	public String dqdm;
	public String tm;
	public int klx;
	public int bjql;
	public int icdev;
	public int cs;
	public int czsx;
	public int tzed;
	public int ljgql;
	public int ql;
	public String yhh;
	public int syql;
	public int kzt;//气表状态  ==0有效  !=0无效
	public int bkcs;
	public int ljyql;
}
