/*
 * Merchant account menu. Each row launches another screen from onClick, with the extras the target
 * screen reads. The logout row opens a confirmation dialog that is built once in init. Confirming
 * clears the login fields held in Constants and the saved "pw" preference, then closes the screen.
 * The nickname is read from Constants once, when the screen is created.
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

public class MerchantCenterActivity extends Activity implements View.OnClickListener
{
	LinearLayout merchant_expense_calendar, merchant_modify_information,
			merchant_publish_record,merchant_my_publish,merchant_my_collect;
	LinearLayout logout;// 退出登录按钮
	LinearLayout merchant_will_publish;// 发布特价
	TextView merchant_Nick;
	ImageView img_return;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	AlertDialog logoutDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchant_center);
		init();
	}

	private void init()
	{
		merchant_Nick=(TextView)findViewById(R.id.merchantNick);
		// Set only during onCreate, so a nickname changed on another screen does not show here
		// until this activity is recreated.
		merchant_Nick.setText(Constants.USER_NICK_NAME);
		merchant_expense_calendar = (LinearLayout) findViewById(R.id.merchant_expense_calendar);
		merchant_expense_calendar.setOnClickListener(this);
		
		merchant_modify_information = (LinearLayout) findViewById(R.id.merchant_modify_information);
		merchant_modify_information.setOnClickListener(this);
		
		merchant_my_publish = (LinearLayout) findViewById(R.id.merchant_my_publish);
		merchant_my_publish.setOnClickListener(this);
		
		merchant_my_collect =(LinearLayout)findViewById(R.id.merchant_my_collent);
		merchant_my_collect.setOnClickListener(this);
		
		merchant_publish_record=(LinearLayout)findViewById(R.id.merchant_publish_record);
		merchant_publish_record.setOnClickListener(this);
		
		merchant_will_publish=(LinearLayout)findViewById(R.id.merchant_will_publish);
		merchant_will_publish.setOnClickListener(this);
		
		logout = (LinearLayout) findViewById(R.id.merchant_publish_logout);
		logout.setOnClickListener(this);
		
		img_return = (ImageView) findViewById(R.id.img_merchant_return);
		img_return.setOnClickListener(this);
		
		sp = getSharedPreferences("info", MODE_PRIVATE);//sp = this.getSharedPreferences(String name, int mode) 指定操作的xml文件名；mode：指定操作模式，为0( MODE_PRIVATE即为私有，只能被应用本身访问)；
		// The editor is kept as a field so that the logout dialog's handler can reuse it later.
		editor = sp.edit();
		
		// The dialog is built once here and only shown again on each logout tap, so its handlers
		// capture this activity's editor.
		logoutDialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("确认退出登录？")
				.setPositiveButton("是", new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Every login field is reset. SESSION_ID becomes a single space while the
						// string fields become empty and USER_TYPE becomes 0.
						Constants.ORG_KEY = "";
						Constants.USER_ACCOUNT = "";
						Constants.USER_NICK_NAME = "";
						Constants.COMPANY_KEY = "";
						Constants.MERCHANT_LOGO_URL = "";
						Constants.USER_TYPE = 0;
						Constants.SESSION_ID = " ";
						// Only the "pw" key in the "info" file is blanked; other keys stay as they
						// are. commit writes the change synchronously before the screen finishes.
						editor.putString("pw", "");
						editor.commit();
						dialog.dismiss();
						Toast.makeText(MerchantCenterActivity.this, "退出登录成功",
								Toast.LENGTH_LONG).show();
						finish();
					}
				}).setNegativeButton("否", new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).create();
	}

	@Override
	public void onClick(View v)
	{
		// One Intent is reused by every case that sets a class on it; the favourites case builds
		// its own instead.
		Intent intent = new Intent();
		switch (v.getId())
		{
			case R.id.img_merchant_return://返回
				finish();
				break;	
			case R.id.merchant_will_publish:
				  intent.setClass(this, AddProductActivity.class);  // 发布特价的界面
				  startActivity(intent);
				break;
			case R.id.merchant_my_publish:   // 跳到发布历史
				intent.setClass(this, StoreEventHistoryActivity.class);  
				// The history screen is opened in delete-enabled mode with the merchant's logo, a
				// fixed title and its detail widget hidden.
				intent.putExtra("canDelete", true);
				intent.putExtra("shopLogoUrl", Constants.MERCHANT_LOGO_URL);
				intent.putExtra("companyName", "我的发布");
				intent.putExtra("showDetailWidget", false); 
				startActivity(intent);
				break;	
			case R.id.merchant_my_collent:  //我的收藏
				Intent to_collect = new Intent(this,MyFavoritesActivity.class);
				startActivity(to_collect);
				break;	
			case R.id.merchant_modify_information:  // 修改资料
				intent.setClass(this, MerchantInfoUpdateActivity.class);
				startActivity(intent);
				break;
			case R.id.merchant_expense_calendar:
				intent.setClass(this, MerchantConsumeLogActivity.class);
				// MerchantConsumeLogActivity reads this flag into isGiftGrant and forwards it as
				// "isGift" to the detail screen it opens. Without it, the flag defaults to false.
				intent.putExtra("isGiftGrant", true);// 这个不能省略
				startActivity(intent);
				break;
			case R.id.merchant_publish_record://跳到赠送记录界面
				intent.setClass(this, GiftGivenLogActivity.class);
				startActivity(intent);
				break;
			case R.id.merchant_publish_logout:
				logoutDialog.show();
				break;
			default:
				break;
		}
	}
	
	@Override 
    public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}
