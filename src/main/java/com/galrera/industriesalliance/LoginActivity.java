/*
 * Logs the user in with account and password, and also opens registration and password reset. A
 * login click checks the fields and the network, then runs login on a worker thread. The handler
 * receives null for success, which closes the screen with result code 2, or a message string to
 * show. login is static so WelcomeActivity can reuse it; it fills the shared Constants fields and
 * saves the credentials to the "info" preferences that the welcome screen reads back.
 */
package com.galrera.industriesalliance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galrera.industriesalliance.config.Constants;
import com.galrera.industriesalliance.https.CheckInternet;
import com.galrera.industriesalliance.https.HttpConnect;
import com.galrera.industriesalliance.widget.MyProgressDialog;

import org.json.JSONArray;

/**
 * 登录
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	private EditText et_account, et_pw;
	private MyProgressDialog myProgressDialog;
	private ConnectivityManager connectM;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		et_account = (EditText) findViewById(R.id.user_phoneNumber);
		et_pw = (EditText) findViewById(R.id.password);
		findViewById(R.id.imagebutton_login).setOnClickListener(this);
		findViewById(R.id.tv_login_register).setOnClickListener(this);
		findViewById(R.id.forget_pwd).setOnClickListener(this);
		connectM = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imagebutton_login:
			// Both fields are trimmed, so input made only of spaces counts as empty.
			final String account = et_account.getText().toString().trim();
			final String pw = et_pw.getText().toString().trim();
			if (account.equals("") || pw.equals("")) {
				Toast.makeText(this, "账号和密码不能为空", Toast.LENGTH_SHORT).show();
			} else if (!CheckInternet.checkHttp(this, connectM)) {
				Toast.makeText(this, "网络错误", Toast.LENGTH_LONG).show();
			} else {
				// A new dialog is made for each attempt, and the handler closes this instance, so
				// it only works after a login click has created one.
				myProgressDialog = new MyProgressDialog(this);
				myProgressDialog.showProgress("正在登录...");
				new Thread(new Runnable() {
					public void run() {
						Message msg = new Message();
						msg.obj = login(LoginActivity.this, account, pw);
						handler.sendMessage(msg);
					}
				}).start();
			}
			break;
		case R.id.tv_login_register:
		case R.id.forget_pwd:
			Intent intent = new Intent(this, Register1Act.class);
			// Register and forgotten password share one screen; the isregister flag tells it which
			// flow to run.
			intent.putExtra("isregister", v.getId() == R.id.tv_login_register);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			myProgressDialog.colseDialog();
			if (msg.obj == null) {
				Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
				setResult(2);
				finish();
			} else {
				Toast.makeText(LoginActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * 用账号密码登录(与Register3Act同一请求)，成功时设置Constants并保存到info，返回null；失败返回提示信息
	 */
	public static String login(Context context, String account, String pw) {
		HttpConnect mConnect = new HttpConnect();
		String loginUrl = "http://shop-server.example/ecsp/mobile/userLogin?account=" + account
				+ "&passwd=" + Uri.encode(pw) + "&appId=001&sourceTypeId=1&deviceId=1";
		try {
			JSONArray jlogin = mConnect.getResponseJSONArrayByGet(loginUrl);
			// A status of 3 calls openApp for the account and then retries the login once. If
			// openApp does not return 1, the login fails.
			if (jlogin.getInt(0) == 3) {
				JSONArray jopen = mConnect.getResponseJSONArrayByGet(
						"http://account-server.example/interface/user/openApp?account=" + account + "&appId=001");
				if (jopen.getInt(0) != 1) {
					return "登录失败";
				}
				jlogin = mConnect.getResponseJSONArrayByGet(loginUrl);
			}
			// Any status other than 1 returns the server's own message from element 1.
			if (jlogin.getInt(0) != 1) {
				return jlogin.getString(1);
			}
			// Element 3 holds two arrays: user info (org key, account, nick name) and company
			// info.
			JSONArray arrayLoginInfo = jlogin.getJSONArray(3);
			JSONArray arrayUserInfo = arrayLoginInfo.getJSONArray(0);
			Constants.ORG_KEY = arrayUserInfo.getString(0);
			Constants.USER_ACCOUNT = arrayUserInfo.getString(1);
			Constants.USER_NICK_NAME = arrayUserInfo.getString(2);
			JSONArray arrayCompanyInfo = arrayLoginInfo.getJSONArray(1);
			// A non-empty company array marks a merchant, USER_TYPE 1, with company key and logo
			// taken from elements 0 and 5. An empty one gives USER_TYPE 0.
			if (arrayCompanyInfo.length() != 0) { // M
				Constants.COMPANY_KEY = arrayCompanyInfo.getString(0);
				Constants.MERCHANT_LOGO_URL = arrayCompanyInfo.getString(5);
				Constants.USER_TYPE = 1;
			} else { // P
				Constants.USER_TYPE = 0;
			}
			// The session id comes from element 2; all Constants are written on the calling
			// thread.
			Constants.SESSION_ID = jlogin.get(2).toString();
			SharedPreferences.Editor editor = context.getSharedPreferences("info", MODE_PRIVATE).edit();
			editor.putString("account", account);
			editor.putString("pw", pw);
			editor.commit();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return "登录失败";
		}
	}
}
