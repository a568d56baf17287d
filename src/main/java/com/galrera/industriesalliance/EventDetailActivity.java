/*
 * Shows one event's details. onCreate reads eventKey and starts a worker thread; the thread POSTs
 * it as keyCode, parses the reply into an EventInfo and posts message 1 to handler. On the main
 * thread handler then calls init to bind the views and enable the store avatar. companyKey, filled
 * during parsing, is what the avatar click passes on to StoreDetailActivity.
 */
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

import com.galrera.industriesalliance.config.Constants;
import com.galrera.industriesalliance.https.HttpConnect;
import com.galrera.industriesalliance.model.EventInfo;
import com.galrera.industriesalliance.widget.MyGridView;
import com.galrera.industriesalliance.widget.adapter.MyImageAdapter;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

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
				// The value is always the fixed text set by the worker and is only logged; the
				// event data travels through the eventInfo field.
				String val = msg.getData().getString("value");
				Log.i("mylog", "请求结果-->" + val);
				init(eventInfo);
			}
		}
	};
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Must be created before getEventInfoByKey, which uses it directly.
			mConnect = new HttpConnect();
			// The field is assigned on the worker thread and read by handler only after the
			// message below is sent.
			eventInfo = getEventInfoByKey(eventKey);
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
		new Thread(runnable).start();
	}

	/**
	 * 通过活动信息key获取活动信息
	 */
	private EventInfo getEventInfoByKey(String string) {
		// Any failure, such as a null reply, a missing index or an unparsable date, is caught
		// below, and the EventInfo is returned filled up to that point.
		EventInfo eventInfo = new EventInfo();
		Map<String, String> paramsHashMap = new HashMap<String, String>();
		paramsHashMap.put("keyCode", string);
		JSONArray responseArray = mConnect.getResponseJSONArrayByPost(getEventByKeyUrl, paramsHashMap, "UTF-8");
		try {
			// The event row is element 2 of the reply. It is read by position: 0 key, 1 name, 2
			// company key, 3 shop name, 5 description, 7 date text, 10 images.
			JSONArray row = responseArray.getJSONArray(2);
			eventInfo.setInfoKey(row.getString(0));
			eventInfo.setInfoName(row.getString(1));
			companyKey = row.getString(2);
			eventInfo.setShopKey(companyKey);
			eventInfo.setShopName(row.getString(3));
			eventInfo.setInfoDescription(row.getString(5));
			// The date text must match yyyy-MM-dd HH:mm:ss; otherwise the ParseException skips the
			// image fields too.
			eventInfo.setInfoDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(row.getString(7)));
			JSONArray arrayImage = row.getJSONArray(10);
			String[] images = new String[arrayImage.length()];
			String[] thumbnails = new String[arrayImage.length()];
			for (int j = 0; j < arrayImage.length(); j++) {
				// Each image entry is a pair, with the thumbnail URL at index 0 and the full image
				// URL at index 1.
				thumbnails[j] = arrayImage.getJSONArray(j).getString(0);
				images[j] = arrayImage.getJSONArray(j).getString(1);
			}
			eventInfo.setInfoImage(images);
			eventInfo.setInfoImageThumbnail(thumbnails);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return eventInfo;

	}

	private void init(EventInfo eventInfo) {
		img_head_portrait = (ImageView) findViewById(R.id.img_head_portrait);//仓库头像
		img_head_portrait.setBackgroundResource(R.drawable.store_img);
		text_shop_name=(TextView) findViewById(R.id.text_shop_name);       //仓库名字
		text_shop_name.setText(eventInfo.getInfoName());
		text_info_date=(TextView) findViewById(R.id.text_info_date);      //信息日期
		// The date stays null when parsing stopped earlier, and then the layout's default text is
		// kept.
		if (eventInfo.getInfoDate() != null) {
			text_info_date.setText(Constants.dateFormate(eventInfo.getInfoDate()));
		}

		text_sinfo_description=(TextView) findViewById(R.id.text_sinfo_description);
		text_sinfo_description.setText(eventInfo.getInfoDescription());   //描述信息

		myGridView=(MyGridView) findViewById(R.id.home_item_gridview);      //相关图片展示
		// Only thumbnail URLs go to the grid adapter.
		myGridView.setAdapter(new MyImageAdapter(this, eventInfo.getInfoImageThumbnail(), myGridView, 0));
		storedetail_user_img = (ImageView) findViewById(R.id.storedetail_user_img);
		// The click listener is attached only after the fetch completes, so taps on the avatar
		// before then do nothing.
		storedetail_user_img.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.storedetail_user_img:                              //仓库头像
			Intent intent = new Intent(EventDetailActivity.this,StoreDetailActivity.class);
			// companyKey is still the empty string if parsing failed before element 2 of the row.
			intent.putExtra("companyKey", companyKey);
			startActivity(intent);
			break;
		default:
			break;
		}

	}
}
