/*
 * Passes tag and message to android.util.Log at the matching level only while the shared static
 * flag is on; otherwise each call does nothing.
 */
package com.ixreno.pos.sdk.blereader;

import android.util.Log;

public class LOG {

	/**
	 * Static, so one switch governs every caller; it starts false until setLogEnabled(true).
	 */
	private static boolean log_enabled;
	public static void setLogEnabled(boolean flag)
	{
		log_enabled = flag;
	}
	public static boolean getLogEabled()
	{
		return log_enabled;
	}
	public static void i(String tag, String msg){
		if (log_enabled)
			Log.i(tag, msg);
	}
	
	public static void v(String tag, String msg){
		if (log_enabled)
			Log.v(tag, msg);
	}
	
	public static void w(String tag, String msg){
		if (log_enabled)
			Log.w(tag, msg);
	}
	
	public static void e(String tag, String msg){
		if (log_enabled)
			Log.e(tag, msg);
	}
	
	public static void d(String tag, String msg){
		if (log_enabled)
			Log.d(tag, msg);
	}
}
