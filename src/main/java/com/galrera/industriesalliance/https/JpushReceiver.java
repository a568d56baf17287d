/*
 * Handles JPush broadcasts. A registration broadcast saves the registration ID in the private
 * "info" SharedPreferences under "jpushregistrationid". A notification-opened broadcast reports
 * the open to JPush and then starts an activity: WelcomeActivity with the push extras when
 * isRunning finds no task of this app, or the app's launch intent otherwise.
 */
package com.galrera.industriesalliance.https;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import cn.jpush.android.api.JPushInterface;

import com.galrera.industriesalliance.Register1Act;
import com.galrera.industriesalliance.WelcomeActivity;

import java.util.List;

public class JpushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle =intent.getExtras();
		TelephonyManager phoneMgr=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		phoneMgr.getDeviceId();//获取设备ID号
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			// Writes only when Register1Act.isEmpty(regId) is false, so any ID already stored
			// stays in place.
			if(!Register1Act.isEmpty(regId)){
				SharedPreferences.Editor mEditor = context.getSharedPreferences("info", Context.MODE_PRIVATE).edit();
				mEditor.putString("jpushregistrationid", regId);
				// commit writes synchronously, so the ID is on disk before onReceive returns.
				mEditor.commit();
			}
		} else  if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			// Launches WelcomeActivity when no task of this app exists; otherwise the tap brings
			// that task forward as the launcher does.
			if(!isRunning(context)){
				JPushInterface.reportNotificationOpened(context, bundle.getString(JPushInterface.EXTRA_MSG_ID));
				Intent intent1 =new Intent(context,WelcomeActivity.class);
				// Forwards every push extra, so WelcomeActivity gets the same Bundle keys JPush
				// delivered.
				intent1.putExtras(bundle);
				// A receiver's Context is not an Activity, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent1);
			} else {
				JPushInterface.reportNotificationOpened(context, bundle.getString(JPushInterface.EXTRA_MSG_ID));
				Intent front = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				front.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				context.startActivity(front);
			}

		}
	}

	/**
	 * 判断当前应用程序处于前台还是后台
	 */
	private boolean isRunning(Context context) {
		String MY_PKG_NAME =context.getPackageName();
		boolean isAppRunning = false;
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Scans up to 100 tasks; a task counts only when both its top and its base activity belong
		// to this package, so a task rooted in another app with one of this app's activities on
		// top does not count.
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);
		for (ActivityManager.RunningTaskInfo info : list) {
			if (info.topActivity.getPackageName().equals(MY_PKG_NAME)
					&& info.baseActivity.getPackageName().equals(
					MY_PKG_NAME)) {
				isAppRunning = true;
				break;
			}
		}
		return isAppRunning;
	}
}
