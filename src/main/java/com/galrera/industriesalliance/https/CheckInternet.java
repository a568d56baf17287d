/*
 * Reports whether any network listed by the ConnectivityManager is CONNECTED; checkHttp also shows
 * a long "network unavailable, try later" toast when none is, while checkHttp2 stays silent. Both
 * methods share the static count field.
 */
package com.galrera.industriesalliance.https;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

public class CheckInternet {
	public static boolean checkHttp(Context context, ConnectivityManager connect) {
		NetworkInfo[] networkInfos = connect.getAllNetworkInfo();
		Log.e("Error", networkInfos.length + "");
		count = 0;
		for (NetworkInfo info : networkInfos) {
			System.out.println("--" + info.getTypeName());
			if (info.getState() == NetworkInfo.State.CONNECTED) {
				System.out.println("--aa" + info.getTypeName());
				return true;
			} else {
				// count starts at 0 on each call, whatever earlier calls or checkHttp2 left, so
				// the toast appears once per call that finds every network disconnected.
				count = count + 1;
				// Fires only on the last entry, after every entry was disconnected; with 3 entries
				// all down, count goes 1, 2, 3 and the toast shows. An empty array skips the loop,
				// so false comes back with no toast.
				if (count == networkInfos.length) {
					Toast.makeText(context,
							"网络连接不可用,请您稍候再试~",Toast.LENGTH_LONG)
							.show();
					count = 0;
				}
			}
		}
		return false;
	}

	static int count = 0;

	/**
	 * 不弹出提示
	 */
	public static boolean checkHttp2(ConnectivityManager connect) {
		NetworkInfo[] networkInfos = connect.getAllNetworkInfo();
		Log.e("Error", networkInfos.length + "");
		for (NetworkInfo info : networkInfos) {
			System.out.println("--" + info.getTypeName());
			if (info.getState() == NetworkInfo.State.CONNECTED) {
				System.out.println("--aa" + info.getTypeName());
				return true;
			} else {
				count = count + 1;
			}
		}

		return false;
	}

}
