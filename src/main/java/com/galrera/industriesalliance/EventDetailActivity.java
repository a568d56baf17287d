package com.galrera.industriesalliance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrera.industriesalliance.https.HttpConnect;
import com.galrera.industriesalliance.model.EventInfo;
import com.galrera.industriesalliance.widget.MyGridView;

public class EventDetailActivity extends Activity implements View.OnClickListener {

	EventInfo eventInfo;
	private HttpConnect mConnect;

	private ImageView img_head_portrait,storedetail_user_img;   //仓库头像
	private TextView text_shop_name,text_info_date,text_sinfo_description;     //仓库名字，信息发布日期，信息描述
	private MyGridView myGridView;    //相关的图片集合
	private String eventKey = "";
	private String companyKey = "";
	private final String getEventByKeyUrl = "http://app-server.example/ecsp/mobile/getProductByKey";


	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				String val = msg.getData().getString("value");
				Log.i("mylog", "请求结果-->" + val);
			}
		}
	};
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			mConnect = new HttpConnect();

			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("value", "请求结果");
			msg.setData(data);
			msg.what = 1;
			handler.sendMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_event_detail);
		Intent intent = getIntent();
		eventKey = intent.getStringExtra("eventKey");
		eventInfo = getEventInfoByKey(eventKey);
		System.out.println(eventInfo.toString());

		inti(eventInfo);
	}

	/**
	 * 通过活动信息key获取活动信息，目前返回空的活动信息
	 */
	private EventInfo getEventInfoByKey(String string) {
		EventInfo eventInfo = new EventInfo();

		return eventInfo;

	}

	private void inti(EventInfo eventInfo) {
		img_head_portrait = (ImageView) findViewById(R.id.img_head_portrait);//仓库头像
		img_head_portrait.setBackgroundResource(R.drawable.store_img);
		text_shop_name=(TextView) findViewById(R.id.text_shop_name);       //仓库名字
		text_shop_name.setText(eventInfo.getInfoName());
		text_info_date=(TextView) findViewById(R.id.text_info_date);      //信息日期

		text_sinfo_description=(TextView) findViewById(R.id.text_sinfo_description);
		text_sinfo_description.setText(eventInfo.getInfoDescription());   //描述信息

		myGridView=(MyGridView) findViewById(R.id.home_item_gridview);      //相关图片展示
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.storedetail_user_img:                              //仓库头像
			Intent intent = new Intent(EventDetailActivity.this,StoreDetailActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}

	}
}
