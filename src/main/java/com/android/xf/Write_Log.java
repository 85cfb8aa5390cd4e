/*
 * Appends text to a log file named for the current day on external storage. Both methods build the
 * name from the year plus a two-digit month and day, open the file for appending or create it, and
 * close it in a finally block. Any exception is printed and swallowed, so callers never learn that
 * a write failed.
 */
package com.android.xf;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Write_Log {
	
	public static void writeComLog(String sLog) {
		Calendar c = GregorianCalendar.getInstance();
		int iYear = c.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so adding 1 gives 1 to 12.
		int iMonth = c.get(Calendar.MONTH) + 1;
		int iDay = c.get(Calendar.DATE);
		String filePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/shsb_card/Log/"
				+ iYear
				+ fillZero("" + iMonth, 2) + fillZero("" + iDay, 2) + ".log";
		try {
			File myFilePath = new File(filePath);
			// Creates any missing folders first, because FileWriter throws when the parent
			// directory does not exist.
			myFilePath.getParentFile().mkdirs();
			BufferedWriter bw = null;
			if (myFilePath.exists()) {
				bw = new BufferedWriter(new FileWriter(myFilePath, true));
			} else {
				bw = new BufferedWriter(new FileWriter(myFilePath));
			}

			try {
				// Each entry starts on a new line with a millisecond timestamp in angle brackets,
				// followed by the text.
				bw.write("\r\n<<<"
						+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
								.format(new Date()) + ">>>");
				bw.write(sLog + "\r\n");
			} finally {
				bw.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Error");
		}

	}

	public static void writeComLog_HNS(String sLog) {
		Calendar c = GregorianCalendar.getInstance();
		int iYear = c.get(Calendar.YEAR);
		int iMonth = c.get(Calendar.MONTH) + 1;
		int iDay = c.get(Calendar.DATE);
		// This method creates no folders, so the Log directory must already exist or the write is
		// silently dropped.
		String filePath = Environment.getExternalStorageDirectory().getPath()
				+ "/XFDataBase/Log/" + iYear + fillZero("" + iMonth, 2)
				+ fillZero("" + iDay, 2) + "_\u748b\u51a7\u73af\u93b4\u612c\u59db\u6dc7\u2103\u4f05.log";
		try {
			File myFilePath = new File(filePath);

			BufferedWriter bw = null;
			if (myFilePath.exists()) {
				bw = new BufferedWriter(new FileWriter(myFilePath, true));
			} else {
				bw = new BufferedWriter(new FileWriter(myFilePath));
			}
			try {
				bw.write("\r\n" + sLog + "\r\n");
			} finally {
				bw.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Error");
		}

	}
	/**
	 * Left-pads with '0' up to iLen and returns longer input unchanged, so "7" with length 2
	 * becomes "07".
	 */
	private static String fillZero(String sData, int iLen) {
		int iStrLen = sData.length();
		if (iStrLen >= iLen)
			return sData;
		for (int i = 0; i < iLen - iStrLen; i++) {
			sData = "0" + sData;
		}
		return sData;
	}

}
