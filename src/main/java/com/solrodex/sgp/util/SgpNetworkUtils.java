/*
 * Reports whether the device has an active network that is connected, by asking
 * ConnectivityManager; no active network, or one still connecting, counts as offline.
 */
package com.solrodex.sgp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SgpNetworkUtils {

	/**
	 * ネットワーク接続の有無
	 * @param context コンテキスト
	 * @return true:接続中 false:未接続
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return (info != null) && info.isConnected();
	}
}
