/*
 * Collects a display name as the last registration step and submits it to the server. onCreate
 * sizes the name field and finish button from the screen width and wires the back and finish
 * buttons. The finish handler checks connectivity and non-blank input before starting submitTask.
 * submitTask shows the shared progress dialog and sends the trimmed name with the global session
 * id in a GET request off the UI thread. It reduces the JSON reply to a code string, which
 * onPostExecute turns into either a stored nickname and a RESULT_OK finish, or an error toast.
 */
package com.galrera.industriesalliance;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galrera.industriesalliance.config.Constants;
import com.galrera.industriesalliance.https.CheckInternet;
import com.galrera.industriesalliance.https.HttpConnect;

import java.net.URLEncoder;

import org.json.JSONArray;

public class Register4Act extends Activity {

	private Button bt_back;
	private EditText et_name;
	private Button bt_finish;

	private String phonenum = "";
	private ProgressDialog pdialog;
	private HttpConnect mConnect;
	private int mWidthPixels;
	private int mHeightPixels;

	private ConnectivityManager connectM;;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_register4);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		mWidthPixels = dm.widthPixels;
		mHeightPixels = dm.heightPixels;

		bt_back = (Button) findViewById(R.id.bt_act_register4_back);
		et_name = (EditText) findViewById(R.id.et_act_register4_name);
		bt_finish = (Button) findViewById(R.id.bt_act_register4_finish);

		phonenum = getIntent().getStringExtra("phonenum");

		// Built once here and reused by every submitTask run; it is not cancelable, so it stays up
		// until onPostExecute dismisses it.
		pdialog = new ProgressDialog(Register4Act.this);
		pdialog.setTitle("正在提交数据");
		pdialog.setCancelable(false);
		pdialog.setMessage("请稍等...");
		pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		connectM = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// The name field and the finish button share one LayoutParams: width 4/5 and height 1/8 of
		// the screen width. For example, a 1080 px wide screen gives 864 x 135 px, with a 25 px
		// top margin.
		LinearLayout.LayoutParams lp_et = new LinearLayout.LayoutParams(
				mWidthPixels * 4 / 5, mWidthPixels / 8);
		lp_et.topMargin = 25;
		et_name.setLayoutParams(lp_et);
		bt_finish.setLayoutParams(lp_et);

		bt_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Register4Act.this.finish();
			}
		});

		bt_finish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Connectivity is checked first, so no task starts offline. Only a non-blank
				// trimmed name starts a task, and each click creates a fresh submitTask because an
				// AsyncTask instance can execute only once.
				if (CheckInternet.checkHttp(Register4Act.this, connectM)) {
					if (!Register1Act.isEmpty(et_name.getText().toString()
							.trim())) {
						submitTask t = new submitTask();
						t.execute();
					} else {
						Toast.makeText(Register4Act.this, "请设置一个您的好友容易辨识的名字",
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Register4Act.this, "网络错误", Toast.LENGTH_LONG)
							.show();
				}
			}
		});
	}

	/**
	 * Result codes: "a" means success, "b" means a generic failure, and any other string is the
	 * server's own error message.
	 */
	private class submitTask extends AsyncTask<Object, Object, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdialog.show();
		}

		@Override
		protected String doInBackground(Object... params) {

			mConnect = new HttpConnect();
			// Stays "b" if the request or the JSON parsing throws, so any exception ends in the
			// generic failure toast.
			String result = "b";

			try {
				// The name is URL-encoded as UTF-8 so spaces and non-ASCII characters survive in
				// the query string; the session id comes from the global Constants.
				String nameurl = "http://api.server.example/ecsp/mobile/userEdit?realname="
						+ URLEncoder.encode(et_name.getText().toString().trim(), "UTF-8") + "&sessionId=" + Constants.SESSION_ID + "&appId=001";
				JSONArray j = mConnect
						.getResponseJSONArrayByGet(nameurl);
				// Element 0 equal to 1 signals success. Otherwise element 1, if non-empty per
				// Register1Act.isEmpty, is passed through as the message to show.
				if (j.getInt(0) == 1) {
					result = "a";
				} else if (!Register1Act.isEmpty(j.getString(1))) {
					result = j.getString(1);
				} else
					result = "b";

			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pdialog.dismiss();
			// On success the trimmed name is cached in Constants.USER_NICK_NAME, and the activity
			// returns RESULT_OK with extra back=true to its caller.
			if (result.equals("a")) {
				Constants.USER_NICK_NAME = et_name.getText().toString().trim();
				Toast.makeText(Register4Act.this, "数据提交成功", Toast.LENGTH_LONG)
						.show();
				Intent i = new Intent(Register4Act.this, Register3Act.class);
				i.putExtra("back", true);
				Register4Act.this.setResult(Activity.RESULT_OK, i);
				Register4Act.this.finish();
			} else if (result.equals("b")) {
				Toast.makeText(Register4Act.this, "名字设置失败",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(Register4Act.this, "名字设置失败:" + result,
						Toast.LENGTH_LONG).show();
			}
		}
	}



}
