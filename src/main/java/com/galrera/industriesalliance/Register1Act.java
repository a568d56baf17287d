/*
 * First step of registration or password recovery: the user enters a phone number, which is
 * checked with the server before moving to Register2Act. The intent extra isregister, true by
 * default, picks the title and is copied into the static isRegister, which the background task
 * reads to choose the endpoint. On success the task keeps the server's session value in
 * numsession. It then starts Register2Act for a result, passing the full number, a masked copy and
 * that session value. If Register2Act returns with back set, this screen closes too.
 */
package com.galrera.industriesalliance;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;
import android.widget.Toast;

import com.galrera.industriesalliance.https.CheckInternet;
import com.galrera.industriesalliance.https.HttpConnect;

import org.json.JSONArray;

public class Register1Act extends Activity {
	/**
	 * Static, so it is shared with the task and keeps the mode set by the last instance created.
	 */
	public static boolean isRegister = false;
	private TextView tv_title;
	private Button bt_back;
	private ImageView iv_pic;
	private EditText et_phonenum;
	private Button bt_next;
	private int mWidthPixels;
	private int mHeightPixels;
	private ProgressDialog pdialog;
	private ConnectivityManager connectM;
	private HttpConnect mConnect;
	private String numsession = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_register1);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mWidthPixels = dm.widthPixels;
		mHeightPixels = dm.heightPixels;
		tv_title = (TextView)findViewById(R.id.tv_act_register1_title);
		bt_back = (Button)findViewById(R.id.bt_act_register1_back);
		iv_pic = (ImageView)findViewById(R.id.iv_act_register1_pic);
		et_phonenum = (EditText)findViewById(R.id.et_act_register1_phonenum);
		bt_next = (Button)findViewById(R.id.bt_act_register1_getcode);
		pdialog = new ProgressDialog(this);
		pdialog.setTitle("正在发送请求");
		pdialog.setCancelable(false);
		pdialog.setMessage("请稍等...");
		pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);//設置風格為圓形進度條     
		connectM=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Sizes scale with screen width; on a 1080 px wide screen the picture is 1080*13/64 = 219
		// px tall and the field and button are 864 by 135 px.
		LinearLayout.LayoutParams lp_pic = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, mWidthPixels*13/64);
		iv_pic.setLayoutParams(lp_pic);
		LinearLayout.LayoutParams lp_et = new LinearLayout.LayoutParams(mWidthPixels*4/5, mWidthPixels/8);
		lp_et.topMargin = 25;
		et_phonenum.setLayoutParams(lp_et);
		// The field and the button share one LayoutParams object, so both get the same size and
		// the 25 px top margin.
		bt_next.setLayoutParams(lp_et);
		if(this.getIntent().getBooleanExtra("isregister", true)){
			tv_title.setText("注册账号");
			isRegister = true;
		}else{
			tv_title.setText("忘记密码");
			isRegister = false;
		}
        bt_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        bt_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(CheckInternet.checkHttp(Register1Act.this,connectM))
					new sendnumtask().execute(et_phonenum.getText().toString().trim());
				else
					Toast.makeText(Register1Act.this, "网络错误", Toast.LENGTH_LONG).show();
				
			}
		});
        
        
	}
	
	/**
	 * Returns true for null, the empty string, or text made only of spaces, tabs, carriage returns
	 * and line feeds; any other character, including other whitespace, counts as content. Other
	 * screens use it to test server replies.
	 */
	public static boolean isEmpty(String input) {
		if (input == null || "".equals(input))
			return true;

		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
				return false;
			}
		}
		return true;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK){
			// Only a RESULT_OK carrying back set to true closes this screen as well.
			if (data.getBooleanExtra("back", false)) {
				finish();
			}
		}
	}
	
	private class sendnumtask extends AsyncTask<Object, Object, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdialog.show();
		}
		@Override
		protected String doInBackground(Object... params) {
			mConnect = new HttpConnect();
			JSONArray jr;
			if(isRegister)
				jr = mConnect.getResponseJSONArrayByGet("http://service.example/ecsp/mobile/checkPhone?account="+Uri.encode((String) params[0]));
			else
				jr = mConnect.getResponseJSONArrayByGet("http://service.example/ecsp/mobile/checkEditPassPhone?account="+Uri.encode((String) params[0]));
			// Result codes: "a" is success, "b" is a generic failure, and any other string is a
			// server message shown after a colon.
			String result = "";
			try{
				if(jr == null || jr.length()<=0)
					result="b";
				else{
					if(jr.getInt(0)==1){
						result="a";
						// Element 2 of a successful reply is kept for Register2Act; it is written
						// on the background thread and read in onPostExecute.
						numsession = jr.getString(2);
					}else{
						if(!Register1Act.isEmpty(jr.getString(1))){
							result=jr.getString(1);
						}else{
							result="b";
						}
					}
				}
			} catch (Exception e){
				// Any exception, including a missing element, is reported as the generic failure
				// "b".
				result="b";
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pdialog.dismiss();
			if(result.equals("a")){
				Intent i = new Intent(Register1Act.this, Register2Act.class);
				char[] num = et_phonenum.getText().toString().trim().toCharArray();
				// Characters at indexes 3 to 6 are hidden, so 12345678901 is shown as 123****8901
				// while the full number is still passed as phonenum.
				num[3] = '*';
				num[4] = '*';
				num[5] = '*';
				num[6] = '*';
				String newnum = new String(num);
				i.putExtra("phonenum", et_phonenum.getText().toString().trim());
				i.putExtra("phonenumshow", newnum);
				i.putExtra("numsession", numsession);
				startActivityForResult(i, 0);
			}else if(result.equals("b")){
				Toast.makeText(Register1Act.this, "获取验证码出错", Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(Register1Act.this, "获取验证码出错:"+result, Toast.LENGTH_LONG).show();
			}
		}
	}
}
