/*
 * Stand-in for the JPush Android client, which no registry serves; the push service is not rebuilt.
 * init() does what the real client does once registered: it broadcasts the registration id (one
 * made for this install and kept in its own preferences) to the app's receiver.
 * reportNotificationOpened() only logs, since there is no push server to report to.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class JPushInterface {

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";

	public static void init(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("jpush_standin", Context.MODE_PRIVATE);
		String regId = prefs.getString("registration_id", null);
		if (regId == null) {
			regId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
			prefs.edit().putString("registration_id", regId).commit();
		}
		Intent intent = new Intent(ACTION_REGISTRATION_ID);
		intent.setPackage(context.getPackageName());
		// Like real JPush broadcasts, the intent carries the package name as its category, which
		// the app's receiver filters on.
		intent.addCategory(context.getPackageName());
		intent.putExtra(EXTRA_REGISTRATION_ID, regId);
		context.sendBroadcast(intent);
	}

	public static void reportNotificationOpened(Context context, String msgId) {
		Log.i("JPushInterface", "notification opened: " + msgId);
	}
}
