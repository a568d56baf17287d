/*
 * Shows the personal center: the user's nickname, entries that each open another screen, and a
 * logout entry. Clicks from every entry reach one onClick that switches on the view id. Logout
 * first asks for confirmation in a dialog built once in init. Confirming clears the login values
 * held in static fields of Constants, blanks the saved password and closes the screen.
 */
package com.galrera.industriesalliance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrera.industriesalliance.config.Constants;

public class PersonalCenterActivity extends Activity implements View.OnClickListener{
	LinearLayout uploading_expense;
	LinearLayout mymail;
	LinearLayout mycollect;
	LinearLayout expense;
	LinearLayout logout;
	ImageView img_return;
	TextView userNick;
	
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	AlertDialog logoutDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_center);
		init();
	}

	private void init(){
		uploading_expense = (LinearLayout)findViewById(R.id.uploading_expense);
		userNick = (TextView)findViewById(R.id.userNick);
		// The nickname is read once when the screen is created, so a later change to
		// Constants.USER_NICK_NAME shows only after it is recreated.
		userNick.setText(Constants.USER_NICK_NAME);
		uploading_expense.setOnClickListener(this);
		mymail = (LinearLayout)findViewById(R.id.mymail);
		mymail.setOnClickListener(this);
		mycollect = (LinearLayout)findViewById(R.id.mycollect);
		mycollect.setOnClickListener(this);
		expense = (LinearLayout)findViewById(R.id.expense);
		expense.setOnClickListener(this);
		logout = (LinearLayout)findViewById(R.id.logout);
		logout.setOnClickListener(this);
		img_return = (ImageView)findViewById(R.id.image_mail_return);
		img_return.setOnClickListener(this);
		
		// Preferences file "info" holds the stored password that logout blanks.
		sp = getSharedPreferences("info", MODE_PRIVATE);
		editor = sp.edit();
		logoutDialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("确认退出登录？")
			.setPositiveButton("是", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which){
					// 清除用户数据
					Constants.ORG_KEY = "";
					Constants.USER_ACCOUNT = "";
					Constants.USER_NICK_NAME = "";
					Constants.COMPANY_KEY = "";
					Constants.MERCHANT_LOGO_URL = "";
					Constants.USER_TYPE = 0;
					Constants.SESSION_ID = " ";
					
					editor.putString("pw", "");
					// commit writes synchronously, so the blank password is stored before the
					// screen finishes.
					editor.commit();
					dialog.dismiss();
					Toast.makeText(PersonalCenterActivity.this, "退出登录成功", Toast.LENGTH_LONG).show();
					finish();
				}
				})
				.setNegativeButton("否", new DialogInterface.OnClickListener(){

					public void onClick(DialogInterface dialog, int which){
						dialog.dismiss();
					}
					})
					.create();
	}
	
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		
		switch(v.getId()){
		case R.id.uploading_expense:
			System.out.println("--上传消费单--");
			intent.setClass(getApplicationContext(), BusinessAreaSelectActivity.class);
			// Only this entry adds an extra to its intent, operationType set to 1.
			intent.putExtra("operationType", 1);
			startActivity(intent);
			
			break;
		case R.id.mymail:
			System.out.println("--我的邮箱--");
			intent.setClass(getApplicationContext(), MyMailListActivity.class);
			startActivity(intent);
			
			break;
		case R.id.mycollect:
			System.out.println("--我的收藏--");
			intent.setClass(getApplicationContext(), MyFavoritesActivity.class);
			startActivity(intent);
			break;
		case R.id.expense:
			System.out.println("--我的消费单--");
			intent.setClass(getApplicationContext(), MyConsumeLogActivity.class);
			startActivity(intent);
			break;
		case R.id.logout:
			System.out.println("--退出登录--");
			// Logging out happens only in the dialog's positive button handler, not here.
			logoutDialog.show();
			break;
		case R.id.image_mail_return:
			finish();
			break;
		default:
			break;
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
}
