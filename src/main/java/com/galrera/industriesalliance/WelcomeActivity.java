/*
 * Splash screen that records the screen size, starts the push service and, on a worker thread,
 * logs in again with the credentials saved by LoginActivity. Whatever the login result, the
 * handler then reads the saved push registration id and opens HomePageActivity. As a result, the
 * home screen starts with the login state already set.
 */
package com.galrera.industriesalliance;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import cn.jpush.android.api.JPushInterface;

import com.galrera.industriesalliance.config.Constants;

/**
 * 欢迎页：初始化屏幕尺寸和推送，有保存的账号密码时自动登录，然后进入首页
 */
public class WelcomeActivity extends Activity {
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Constants.width = dm.widthPixels;// 屏幕宽度
		Constants.hight = dm.heightPixels;// 屏幕高度
		JPushInterface.init(this);
		sp = getSharedPreferences("info", MODE_PRIVATE);
		new Thread(new Runnable() {
			public void run() {
				String account = sp.getString("account", "");
				String pw = sp.getString("pw", "");
				// Login runs only when both saved values are present, and its result is ignored.
				if (!account.equals("") && !pw.equals("")) {
					LoginActivity.login(WelcomeActivity.this, account, pw);
				}
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// 推送注册id由JpushReceiver保存
			Constants.CLIENTID = sp.getString("jpushregistrationid", "");
			startActivity(new Intent(WelcomeActivity.this, HomePageActivity.class));
			finish();
		}
	};
}
