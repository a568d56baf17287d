/*
 * Shows the gifts already given out, fetched from the server on a worker thread. onResume starts
 * runnable while mGiftGivenLog is empty; runnable creates an HttpConnect, parses the response into
 * GiftDispatchEvent objects and posts message 1, and the handler then binds GifiGivenAdapter on
 * the main thread. mToastString and mGiftGivenLog are written on the worker thread and read by the
 * handler. mConsumeKey is stored, but the request sends only pageNo and sessionId.
 */
package com.galrera.industriesalliance;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrera.industriesalliance.config.Constants;
import com.galrera.industriesalliance.https.HttpConnect;
import com.galrera.industriesalliance.model.GiftDispatchEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class GiftGivenLogActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private final String getGiftGivenLogUrl = "http://service.example/ecsp/mobile/getGifeToUserList";// 获取已赠送用户的列表接口
	private String mSessionId;
	private HttpConnect mConnect;
	private String mConsumeKey = "";
	ImageView image_busin_return;
	/**
	 * Replaced by each fetch; an empty result leaves it empty, so onResume fetches again.
	 */
	private ArrayList<GiftDispatchEvent> mGiftGivenLog = new ArrayList<GiftDispatchEvent>();
	GifiGivenAdapter gifiGivenAdapter;
	private ListView gift_given_log_listview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gift_given_log);
		mSessionId = Constants.SESSION_ID;
		mConsumeKey = getIntent().getStringExtra("consumeKey");
		System.out.println("----" + mConsumeKey);
		image_busin_return = (ImageView) findViewById(R.id.image_busin_return);
		image_busin_return.setOnClickListener(this);
		gift_given_log_listview = (ListView) findViewById(R.id.gift_given_log_listview);
		gift_given_log_listview.setOnItemClickListener(this);
	}

	/**
	 * Handles the single message code 1 posted by runnable.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				// The "value" string is fixed by runnable and is only logged.
				String val = msg.getData().getString("value");
				Log.i("mylog", "请求结果-->" + val);
				// When field 1 of the response asks the user to log in first, it is shown and the
				// screen closes; the list is still bound.
				if (mToastString.contains("请先登录")) {
					System.out.println("QQ=" + mToastString);
					Toast.makeText(GiftGivenLogActivity.this, mToastString, Toast.LENGTH_SHORT)
							.show();
					finish();
				}
				setGiftGivenAdapter();
			}
		};
	};
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			mConnect = new HttpConnect();
			// The whole request and parse run here, off the main thread.
			mGiftGivenLog = getGiftGivenLog(mSessionId);

			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("value", "请求结果");
			msg.setData(data);
			msg.what = 1;
			handler.sendMessage(msg);
		}

	};
	String mToastString = "";

	/**
	 * 获取赠送给用户的列表
	 */
	private ArrayList<GiftDispatchEvent> getGiftGivenLog(String sessionId) {
		// Field 1 of the response is message text. If it cannot be read, an error toast is posted
		// and an empty list is returned.
		ArrayList<GiftDispatchEvent> giftGivenLog = new ArrayList<GiftDispatchEvent>();
		Map<String, String> paramsHashMap = new HashMap<String, String>();
		paramsHashMap.put("pageNo", "1");
		paramsHashMap.put("sessionId", sessionId);
		JSONArray responseArray = mConnect.getResponseJSONArrayByPost(
				getGiftGivenLogUrl, paramsHashMap, "UTF-8");
		try {
			mToastString = responseArray.getString(1);
		} catch (Exception e2) {
			// 工作线程不能弹出Toast，交给主线程
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(GiftGivenLogActivity.this, "解析数据错误", Toast.LENGTH_SHORT).show();
				}
			});
			e2.printStackTrace();
			return giftGivenLog;
		}
		try {
			// Field 3 holds rows ordered key, gift name, store name, receiver, count, time text in
			// yyyy-MM-dd HH:mm:ss, and flag. A JSON or date parse error stops the loop and returns
			// the rows read so far.
			JSONArray arrayGiftGivenLogs = responseArray.getJSONArray(3);
			for (int i = 0; i < arrayGiftGivenLogs.length(); i++) {
				GiftDispatchEvent giftDispatchEvent = new GiftDispatchEvent();
				JSONArray arrayGiftGivenEvent = arrayGiftGivenLogs
						.getJSONArray(i);
				giftDispatchEvent.setKey(arrayGiftGivenEvent.getString(0));
				giftDispatchEvent.setGiftName(arrayGiftGivenEvent.getString(1));
				giftDispatchEvent.setStoreName(arrayGiftGivenEvent.getString(2));
				giftDispatchEvent.setReceiver(arrayGiftGivenEvent.getString(3));
				giftDispatchEvent.setCount(arrayGiftGivenEvent.getInt(4));
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				giftDispatchEvent.setDispatchTime(sdf
						.parse(arrayGiftGivenEvent.getString(5)));
				giftDispatchEvent.setFlag(arrayGiftGivenEvent.getInt(6));
				giftGivenLog.add(giftDispatchEvent);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return giftGivenLog;
	}

	/**
	 * Builds a new adapter over the current list each time.
	 */
	private void setGiftGivenAdapter() {
		gifiGivenAdapter = new GifiGivenAdapter(GiftGivenLogActivity.this,
				mGiftGivenLog);
		gift_given_log_listview.setAdapter(gifiGivenAdapter);
	}

	@Override
	public void onClick(View v) {
		// Only the back image closes the screen.
		if (image_busin_return == v) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	protected void onResume() {
		super.onResume();
		mSessionId = Constants.SESSION_ID;
		// Fetches on each resume while the log is empty, using the session id reread just above.
		if (mGiftGivenLog.size() == 0) {
			new Thread(runnable).start();
		}
	}

	/**
	 * Read-only rows showing the receiver, the gift name and the dispatch date.
	 */
	private class GifiGivenAdapter extends BaseAdapter {
		LayoutInflater layoutInflater;
		ArrayList<GiftDispatchEvent> giftDispatchEvents;
		Context mContext;
		GiftDispatchEvent event;

		public GifiGivenAdapter(Context context,
				ArrayList<GiftDispatchEvent> giftDispatchEvents) {
			layoutInflater = LayoutInflater.from(context);
			this.giftDispatchEvents = giftDispatchEvents;
			mContext = context;
		}

		@Override
		public int getCount() {
			return giftDispatchEvents.size();
		}

		@Override
		public Object getItem(int position) {
			return giftDispatchEvents.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			// event is a shared field, overwritten for each row built.
			event = giftDispatchEvents.get(position);
			final String receiver = event.getReceiver();

			if (convertView == null) {
				convertView = layoutInflater.inflate(
						R.layout.itme_gift_given_log_listview, null);
				holder = new ViewHolder();
				holder.consume_person_name = (TextView) convertView
						.findViewById(R.id.consume_person_name);
				holder.gift_name = (TextView) convertView
						.findViewById(R.id.gift_name);
				holder.gift_given_date = (TextView) convertView
						.findViewById(R.id.gift_given_date);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Alternates row colours, list_item1 for odd positions and list_item for even ones.
			// The colour is set on every bind because the view may be reused.
			if (position % 2 == 1) {
				convertView
						.setBackgroundResource(R.color.list_item1);
			} else {
				convertView
				.setBackgroundResource(R.color.list_item);
			}
			holder.consume_person_name.setText(receiver);

			// Only month and day of the dispatch time are shown.
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd",
					Locale.getDefault());
			String date = sdf.format(event.getDispatchTime());
			holder.gift_given_date.setText(date);

			holder.gift_name.setText(event.getGiftName());

			holder.consume_person_name.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});

			return convertView;
		}

		public class ViewHolder {
			public TextView consume_person_name, gift_name, gift_given_date;
		}
	}
}
