/*
 * Second step of a phone-verification flow. The phone number and session id arrive from the
 * previous screen as intent extras. A 60-second countdown locks the resend button: sendnumtask
 * requests a fresh code, and submittask checks the typed code against the session. Both tasks use
 * Register1Act.isRegister to pick registration or password-change endpoints. Each task reduces the
 * server reply to "a" for success, "b" for a generic failure, or the server's own message. On
 * success, Register3Act is started for a result, and a returned back flag is passed further up the
 * chain.
 */
package com.galrera.industriesalliance;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrera.industriesalliance.https.CheckInternet;
import com.galrera.industriesalliance.https.HttpConnect;

import org.json.JSONArray;

public class Register2Act extends Activity {
	private int mWidthPixels, mHeightPixels;
	private Button bt_back, bt_getcode, bt_next;
	private ImageView iv_pic;
	private EditText et_code;
	private TextView tv_phonenum;
	private String phonenum="",  numsession = "";
	private ProgressDialog pdialog;
	private HttpConnect mConnect;
	private ConnectivityManager connectM;
	private TimeCount time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_register2);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		this.mWidthPixels = dm.widthPixels;// 屏幕宽度
		this.mHeightPixels = dm.heightPixels;// 屏幕高度
		bt_back = (Button) findViewById(R.id.bt_act_register2_back);
		iv_pic = (ImageView) findViewById(R.id.iv_act_register2_pic);
		et_code = (EditText) findViewById(R.id.et_act_register2);
		bt_getcode = (Button) findViewById(R.id.bt_act_register2_get);
		tv_phonenum = (TextView) findViewById(R.id.tv_act_register2_phonenum);
		bt_next = (Button) findViewById(R.id.bt_act_register2_next);
		pdialog = new ProgressDialog(this);
		pdialog.setTitle("正在提交验证码");
		pdialog.setCancelable(false);
		pdialog.setMessage("请稍等...");
		pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		connectM = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// 初始化

		LinearLayout.LayoutParams lp_pic = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, mWidthPixels * 13 / 64);
		// Banner height follows screen width rather than height, so proportions hold across
		// devices; on a 1080 px wide screen it is 1080*13/64 = 219 px after integer division.
		iv_pic.setLayoutParams(lp_pic);

		// Code box, resend button and margin add up to 4/5 of the width, matching the row below;
		// at 1080 px: 537 + 321 + 6 = 864 = 1080*4/5.
		LinearLayout.LayoutParams lp_et = new LinearLayout.LayoutParams(mWidthPixels
				/ 2 - 3, mWidthPixels / 8);
		et_code.setLayoutParams(lp_et);
		LinearLayout.LayoutParams lp_bt1 = new LinearLayout.LayoutParams(mWidthPixels
				* 3 / 10 - 3, mWidthPixels / 8);
		lp_bt1.leftMargin = 6;
		bt_getcode.setLayoutParams(lp_bt1);
		// One params object is shared by the number text and the next button, so both get the same
		// width, height and top margin.
		LinearLayout.LayoutParams lp_shownum = new LinearLayout.LayoutParams(mWidthPixels * 4 / 5,
				mWidthPixels / 8);
		lp_shownum.topMargin = 18;
		tv_phonenum.setLayoutParams(lp_shownum);
		bt_next.setLayoutParams(lp_shownum);

		// numsession below starts from the intent but is overwritten when a resend succeeds;
		// submittask and Register3Act always use the latest value.
		phonenum=getIntent().getStringExtra("phonenum");
		
		// 60000 ms in 1000 ms ticks; starting on entry keeps the resend button locked for the
		// first minute.
		time = new TimeCount(60000, 1000);
		time.start();// 获取验证码按钮倒计时
		bt_getcode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The countdown restarts before the request, so the button stays locked while it
				// runs; sendnumtask unlocks it again on failure.
				time.start();
				sendnumtask t = new sendnumtask();
				t.execute();

			}
		});
		
		numsession=getIntent().getStringExtra("numsession");
		
		tv_phonenum.setText("已经向您的手机" + getIntent().getStringExtra("phonenumshow") + "发送验证码");

		bt_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty input is rejected before the network check, and no task is started unless
				// both checks pass.
				if (!Register1Act.isEmpty(et_code.getText().toString().trim())) {
					if (CheckInternet.checkHttp(Register2Act.this,
							connectM)) {
						submittask t = new submittask();

						t.execute();
					} else {
						Toast.makeText(Register2Act.this, "网络错误",
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Register2Act.this, "请输入验证码",
							Toast.LENGTH_LONG).show();
				}
			}
		});

		bt_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Register2Act.this.finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			if (data.getBooleanExtra("back", false)) {// 获取返回信息，false为默认，为了防止直接返回操作
				// Passing back=true upward lets each earlier screen finish in turn when a later
				// screen asks to unwind.
				Intent i=new Intent(this,Register1Act.class);
				i.putExtra("back", true);
				setResult(RESULT_OK,i);
				finish();
			}

		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops further onTick calls from touching the button once the activity is
		// gone.
		time.cancel();// 离开时停止倒计时
		super.onDestroy();
	}

	/**
	 * On each tick the button is disabled and grey; onFinish enables it and restores the normal
	 * background.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			bt_getcode.setText("重新获取");
			bt_getcode.setBackgroundResource(R.drawable.bt_giftinfo);
			bt_getcode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			bt_getcode.setClickable(false);
			bt_getcode.setBackgroundResource(R.drawable.bt_sendfriend_grey);
			// Integer division shows whole seconds, e.g. 59870 ms left shows 59.
			bt_getcode.setText("重新获取(" + millisUntilFinished / 1000 + ")");
		}
	}

	private class sendnumtask extends AsyncTask<Object, Object, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(Object... params) {
			String result;
			mConnect = new HttpConnect();
			JSONArray jr = null;
			if (Register1Act.isRegister) {
				jr = mConnect
						.getResponseJSONArrayByGet("http://shop-server.example/ecsp/mobile/checkPhone?account="
								+ phonenum);
			} else {
				jr = mConnect
						.getResponseJSONArrayByGet("http://shop-server.example/ecsp/mobile/checkEditPassPhone?account="
								+ phonenum);
			}

			try {
				// Index 0 of the reply is the status, with 1 meaning success; index 1 is a message
				// used when the status is not 1; index 2 carries the new session id.
				if (jr != null && jr.length() > 0) {
					if (jr.getInt(0) == 1) {
						result = "a";
						// Written from the background thread and read later by submittask and the
						// intent to Register3Act.
						numsession = jr.getString(2);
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
				// Any exception, such as a missing index, counts as a generic failure.
				result = "b";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result.equals("a")) {
				// 验证码已重新发送，倒计时继续
			} else if (result.equals("b")) {
				Toast.makeText(Register2Act.this, "重新获取验证码出错",
						Toast.LENGTH_LONG).show();
				// Cancelling stops the ticks, and calling onFinish directly unlocks the button at
				// once instead of waiting out the minute.
				time.cancel();
				time.onFinish();
			} else {
				Toast.makeText(Register2Act.this, "重新获取验证码出错:" + result,
						Toast.LENGTH_LONG).show();
				time.cancel();
				time.onFinish();
			}

		}

	}

	private class submittask extends AsyncTask<Object, Object, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog cannot be cancelled, so it blocks input until onPostExecute dismisses it.
			pdialog.show();
		}

		@Override
		protected String doInBackground(Object... params) {
			String result;
			mConnect = new HttpConnect();
			JSONArray jr = null;
			if (Register1Act.isRegister) {
				jr = mConnect
						.getResponseJSONArrayByGet("http://shop-server.example/ecsp/mobile/confirmCheckCode?sessionId="
								+ numsession
								+ "&checkCode="
								+ et_code.getText().toString().trim());
			} else {
				jr = mConnect
						.getResponseJSONArrayByGet("http://shop-server.example/ecsp/mobile/confirmEditPassCheckCode?sessionId="
								+ numsession
								+ "&checkCode="
								+ et_code.getText().toString().trim());
			}
			try {
				if (jr != null && jr.length() > 0) {
					if (jr.getInt(0) == 1) {
						result = "a";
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
				result = "b";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			pdialog.dismiss();
			if (result.equals("a")) {
				Intent i = new Intent(Register2Act.this, Register3Act.class);
				i.putExtra("phonenum", phonenum);
				i.putExtra("numsession", numsession);
				// Request code 0; whatever Register3Act returns is handled by onActivityResult
				// above.
				startActivityForResult(i, 0);
			} else if (result.equals("b")) {
				Toast.makeText(Register2Act.this, "验证失败，请重新验证",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(Register2Act.this, "验证失败，请重新验证:" + result,
						Toast.LENGTH_LONG).show();
			}

		}

	}
}
