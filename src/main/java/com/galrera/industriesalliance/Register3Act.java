/*
 * Third step of the flow: the user sets a password for the phone number and session id passed from
 * the previous screen. Once both fields are filled and match, submittask either registers or
 * changes the password, depending on Register1Act.isRegister. On success it logs in with the new
 * password, copies user and company fields into the static Constants, and saves the account and
 * password in the "info" preferences. If login returns status 3, an openApp call is made and login
 * is retried once. The result uses the same "a", "b" or server-message encoding, and only "a"
 * opens Register4Act.
 */
package com.galrera.industriesalliance;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galrera.industriesalliance.config.Constants;
import com.galrera.industriesalliance.https.CheckInternet;
import com.galrera.industriesalliance.https.HttpConnect;

import org.json.JSONArray;

public class Register3Act extends Activity {
	private int mWidthPixels, mHeightPixels;
	private Button bt_back, bt_next;
	private ImageView iv_pic;
	private EditText et_pw1, et_pw2;
	private String phonenum = "", numsession = "";
	private ProgressDialog pdialog;
	private HttpConnect mConnect;
	private ConnectivityManager connectM;

	private SharedPreferences sp;
	private SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_register3);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		this.mWidthPixels = dm.widthPixels;// 屏幕宽度
		this.mHeightPixels = dm.heightPixels;// 屏幕高度
		bt_back = (Button) findViewById(R.id.bt_act_register3_back);
		iv_pic = (ImageView) findViewById(R.id.iv_act_register3_pic);
		et_pw1 = (EditText) findViewById(R.id.et_act_register3_pw1);
		et_pw2 = (EditText) findViewById(R.id.et_act_register3_pw2);
		bt_next = (Button) findViewById(R.id.bt_act_register3_next);

		// 初始化
		phonenum = getIntent().getStringExtra("phonenum");// 电话号码
		numsession = getIntent().getStringExtra("numsession");// id

		// The editor is kept in a field because the background task uses it to save account and
		// password after login.
		sp = getSharedPreferences("info", MODE_PRIVATE);
		editor = sp.edit();

		pdialog = new ProgressDialog(this);
		pdialog.setTitle("正在提交数据");
		pdialog.setCancelable(false);
		pdialog.setMessage("请稍等...");
		pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		connectM = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		LinearLayout.LayoutParams lp_pic = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, mWidthPixels * 13 / 64);
		iv_pic.setLayoutParams(lp_pic);

		// Both password fields and the button share one params object: 4/5 width, 1/8 height and a
		// 25 px top margin; at 1080 px that is 864 by 135.
		LinearLayout.LayoutParams lp_et = new LinearLayout.LayoutParams(mWidthPixels * 4 / 5,
				mWidthPixels / 8);
		lp_et.topMargin = 25;
		et_pw1.setLayoutParams(lp_et);
		et_pw2.setLayoutParams(lp_et);
		bt_next.setLayoutParams(lp_et);

		bt_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Register3Act.this.finish();
			}
		});

		bt_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order: network, both fields non-empty, then match. A mismatch
				// clears both fields so they are typed again.
				if (CheckInternet.checkHttp(Register3Act.this, connectM)) {
					if (!Register1Act.isEmpty(et_pw1.getText().toString().trim())
							&& !Register1Act.isEmpty(et_pw2.getText().toString()
									.trim())) {
						if (et_pw1.getText().toString().trim()
								.equals(et_pw2.getText().toString().trim())) {
							submittask t=new submittask();
							t.execute();
						} else {
							Toast.makeText(Register3Act.this, "两次密码不同，请重新输入",
									Toast.LENGTH_LONG).show();
							et_pw1.setText("");
							et_pw2.setText("");
						}
					} else {
						Toast.makeText(Register3Act.this, "数据不完整",
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Register3Act.this, "网络错误",
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			if (data.getBooleanExtra("back", false)) {// 获取返回信息，false为默认，为了防止直接返回操作
				// Forwards back=true so Register2Act also finishes and passes it further up.
				Intent i=new Intent(this,Register2Act.class);
				i.putExtra("back", true);
				setResult(RESULT_OK,i);
				finish();
			}

		}
	}

	private class submittask extends AsyncTask<Object, Object, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdialog.show();
		}

		@Override
		protected String doInBackground(Object... params) {
			String result;
			mConnect = new HttpConnect();
			JSONArray jr = null;
			// Uri.encode keeps reserved characters from breaking the query, e.g. a password "a&b"
			// is sent as "a%26b". The password-change branch also sends the account.
			if (Register1Act.isRegister) {
				jr = mConnect
						.getResponseJSONArrayByGet("http://shop-server.example/ecsp/mobile/userReg?sessionId="
								+ numsession
								+ "&userType=1&appId=001&passwd="
								+ Uri.encode(et_pw1.getText().toString().trim()));
			} else {
				jr = mConnect
						.getResponseJSONArrayByGet("http://shop-server.example/ecsp/mobile/editPass?sessionId="
								+ numsession
								+ "&account="
								+ phonenum
								+ "&userType=1&appId=001&newPass="
								+ Uri.encode(et_pw1.getText().toString().trim()));
			}
			try {
				if (jr != null && jr.length() > 0) {
					if (jr.getInt(0) == 1) {
						// Login uses the same trimmed password just set, so later screens start
						// with a valid session.
						JSONArray jlogin = mConnect
								.getResponseJSONArrayByGet("http://shop-server.example/ecsp/mobile/userLogin?account="
										+ phonenum
										+ "&passwd="
										+ Uri.encode(et_pw1.getText().toString().trim())
										+ "&appId=001&sourceTypeId=1&deviceId=1");
						if (jlogin.getInt(0) == 1) {
							String sessionId;
							// In the login reply, index 2 is the session id and index 3 holds [0]
							// user info (org key, account, nickname) and [1] company info (key at
							// 0, logo URL at 5).
							sessionId = jlogin.get(2).toString();
							JSONArray arrayLoginInfo = jlogin.getJSONArray(3);

							// array[0]
							JSONArray arrayUserInfo = arrayLoginInfo
									.getJSONArray(0);
							Constants.ORG_KEY = arrayUserInfo.getString(0);
							Constants.USER_ACCOUNT = arrayUserInfo
									.getString(1);
							Constants.USER_NICK_NAME = arrayUserInfo
									.getString(2);

							// array[1]
							JSONArray arrayCompanyInfo = arrayLoginInfo
									.getJSONArray(1);
							if (arrayCompanyInfo != null
									&& arrayCompanyInfo.length() != 0) {
								Constants.COMPANY_KEY = arrayCompanyInfo
										.getString(0);
								Constants.MERCHANT_LOGO_URL = arrayCompanyInfo
										.getString(5);
							}

							// array[1]
							JSONArray storeInfo = arrayLoginInfo
									.getJSONArray(1);
							// USER_TYPE is derived from the same element as the company info: 1
							// when it has entries, 0 when it is empty.
							if (storeInfo.length() != 0) { // M
								Constants.USER_TYPE = 1;
							} else { // P
								Constants.USER_TYPE = 0;
							}
							Constants.SESSION_ID = sessionId;
							editor.putString("account", phonenum);
							editor.putString("pw", et_pw1.getText().toString()
									.trim());
							// commit writes synchronously, which is acceptable here because this
							// runs off the main thread.
							editor.commit();
							result = "a";
						} else if (jlogin.getInt(0) == 3) {
							JSONArray jopenApp = mConnect
									.getResponseJSONArrayByGet("http://account-server.example/interface/user/openApp?account="
											+ phonenum + "&appId=001");
							if (jopenApp.getInt(0)==1) {
								JSONArray jrelogin = mConnect
										.getResponseJSONArrayByGet("http://shop-server.example/ecsp/mobile/userLogin?account="
												+ phonenum
												+ "&passwd="
												+ Uri.encode(et_pw1.getText().toString().trim())
												+ "&appId=001&sourceTypeId=1&deviceId=1");
								String sessionId = jrelogin.get(2).toString();
								JSONArray arrayLoginInfo = jrelogin
										.getJSONArray(3);

								// array[0]
								JSONArray arrayUserInfo = arrayLoginInfo
										.getJSONArray(0);
								Constants.ORG_KEY = arrayUserInfo.getString(0);
								Constants.USER_ACCOUNT = arrayUserInfo
										.getString(1);
								Constants.USER_NICK_NAME = arrayUserInfo
										.getString(2);

								// array[1]
								JSONArray arrayCompanyInfo = arrayLoginInfo
										.getJSONArray(1);
								if (arrayCompanyInfo != null
										&& arrayCompanyInfo.length() != 0) {
									Constants.COMPANY_KEY = arrayCompanyInfo
											.getString(0);
									Constants.MERCHANT_LOGO_URL = arrayCompanyInfo
											.getString(5);
								}

								// array[1]
								JSONArray storeInfo = arrayLoginInfo
										.getJSONArray(1);
								if (storeInfo.length() != 0) { // M
									Constants.USER_TYPE = 1;
								} else { // P
									Constants.USER_TYPE = 0;
								}
								Constants.SESSION_ID = sessionId;
								editor.putString("account", phonenum);
								editor.putString("pw", et_pw1.getText()
										.toString().trim());
								editor.commit();
								result = "a";
							} else {
								result = "b";
							}
						} else {
							// Login statuses other than 1 or 3 give a generic failure without the
							// server message, unlike the first request.
							result = "b";
						}
					} else {
						if (!Register1Act.isEmpty(jr.getString(1)))
							result = jr.getString(1);
						else
							result = "b";
					}

				} else {
					result = "b";
				}
			} catch (Exception e) {
				// A malformed or missing reply at any stage, including the login calls, is turned
				// into a generic failure here.
				result = "b";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			pdialog.dismiss();
			if (result.equals("a")) {
				// Only the phone number is passed on; the session now lives in
				// Constants.SESSION_ID.
				Intent i = new Intent(Register3Act.this, Register4Act.class);
				i.putExtra("phonenum", phonenum);
				startActivityForResult(i, 0);
			} else if (result.equals("b")) {
				Toast.makeText(Register3Act.this, "密码设置失败",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(Register3Act.this, "密码设置失败:" + result,
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
