/*
 * Thin helpers for raw GET text and connectivity. getData reuses HttpConnect.request without
 * parsing the reply as JSON.
 */
package com.galrera.industriesalliance.https;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 提醒接口的访问: plain GET requests whose reply text the caller parses.
 */
public class HttpUtil {

	/**
	 * Returns the reply body, or null when the request fails.
	 */
	public static String getData(String url) {
		return HttpConnect.request(url, null);
	}

	public static boolean isConnect(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives false, and so does one that is not yet connected.
		return info != null && info.isConnected();
	}
}
