/*
 * Asks the platform's ConnectivityManager for the active network; having none, or one not yet
 * connected, counts as offline.
 */
package com.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetCheckUtil {

	/** True when the device has a connected network. */
	public static boolean checkNet(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = conn.getActiveNetworkInfo();
		return net != null && net.isConnected();
	}
}
