/*
 * Lets the user pick one gift from a server-supplied list and give it to the customer named by the
 * "consumeKey" intent extra. onResume starts a worker thread that fetches the list while mGifts is
 * empty; that thread posts MSG_GET_GIFT_FINISH to the handler, which closes the progress dialog
 * and binds the list through GiftAdapter. The give-out button takes the first checked row, stores
 * it in mGiftSelected and starts a second thread, which posts MSG_DISPATCH_FINISH with an
 * "isSuccess" flag. Worker threads write mGifts, mToastStr and mToastString, and the handler reads
 * them on the main thread.
 */
package com.galrera.industriesalliance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrera.industriesalliance.config.Constants;
import com.galrera.industriesalliance.https.HttpConnect;
import com.galrera.industriesalliance.model.Gift;
import com.galrera.industriesalliance.widget.MyProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class GiftDispatchActivity extends Activity implements View.OnClickListener {

	private final String getEnabledGiftsUrl = "http://service.example/ecsp/mobile/getGiftForCompanyList";// 获取赠品列表接口
	private final String giftDispatchUrl = "http://service.example/ecsp/mobile/setGiftForUser";// 赠送客户礼品
	/**
	 * Message codes posted by the two runnables below and told apart in handleMessage.
	 */
	private final int MSG_GET_GIFT_FINISH = 1;// 消息：获取赠品清单完成
	private final int MSG_DISPATCH_FINISH = 2;// 消息：发送赠品完成
	private String mSessionId;
	private HttpConnect mConnect;
	/**
	 * Replaced as a whole by runnableGetGiftList; onResume fetches only while it is empty, so an
	 * empty result is fetched again on the next resume.
	 */
	private ArrayList<Gift> mGifts = new ArrayList<Gift>();
	/**
	 * Set on the main thread in onClick just before runnableDispatch starts and reads its key.
	 */
	private Gift mGiftSelected = new Gift();
	private String mConsumeKey = "";
	private String mToastString = "";
	boolean isSelected = true;

	private GiftAdapter giftAdapter;
	private Button gift_giveout;
	private Button gift_history;
	private MyProgressDialog myProgressDialog;
	/**
	 * Created along with the activity, so its messages run on the main thread, where views and
	 * toasts may be touched.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			System.out.println("----super.handleMessage(msg)------");
			if (msg.what == MSG_GET_GIFT_FINISH) {
				// Closes the dialog opened in onCreate.
				openProDialog(false);
				System.out.println("wu===" + mToastStr);
				// mToastStr holds field 1 of the list response; text asking the user to log in
				// first opens LoginActivity, and the list is still bound below.
				if (mToastStr.contains("请先登录")) {
					System.out.println("QQ=" + mToastString);
					Intent to_login = new Intent(GiftDispatchActivity.this,
							LoginActivity.class);
					GiftDispatchActivity.this.startActivity(to_login);
				}
				setGiftAdapter(mGifts);
			} else if (msg.what == MSG_DISPATCH_FINISH) {
				System.out
						.println("----msg.what ==MSG_DISPATCH_FINISH------");
				// mToastString holds field 1 of the dispatch response and keeps its previous value
				// if the response could not be read.
				Toast.makeText(getApplicationContext(), mToastString, Toast.LENGTH_SHORT).show();
				if (mToastString.contains("请先登录")) {
					System.out.println("QQ=" + mToastString);
					Intent to_login = new Intent(GiftDispatchActivity.this,
							LoginActivity.class);
					GiftDispatchActivity.this.startActivity(to_login);
				}
				// The screen closes only when the server returned result 1.
				Boolean isSuccess = msg.getData().getBoolean("isSuccess");
				if (isSuccess) {
					finish();
				}
			}
		};
	};
	ImageView image_busin_return;
	String mToastStr = "";

	/**
	 * true creates and shows a new dialog; false closes the current one if one was ever made.
	 */
	private void openProDialog(boolean isOpen) {
		if (isOpen) {
			myProgressDialog = new MyProgressDialog(this);
			myProgressDialog.showProgress("正在加载...");
		} else {
			if (myProgressDialog != null) {
				myProgressDialog.colseDialog();
			}
		}
	}

	private ListView gift_listview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gift_dispatch);
		mSessionId = Constants.SESSION_ID;
		// Stays open until MSG_GET_GIFT_FINISH arrives.
		openProDialog(true);

		// Null if the extra is missing; it is passed on unchanged as keyCodes and to
		// GiftGivenLogActivity.
		mConsumeKey = getIntent().getStringExtra("consumeKey");
		image_busin_return = (ImageView) findViewById(R.id.image_busin_return);
		image_busin_return.setOnClickListener(this);

		gift_listview = (ListView) findViewById(R.id.gift_listview);
		/* 赠送赠品 */
		gift_giveout = (Button) findViewById(R.id.gift_giveout);
		gift_giveout.setOnClickListener(this);
		/* 赠品清单 */
		gift_history = (Button) findViewById(R.id.gift_history);
		gift_history.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.image_busin_return:
			finish();
			break;

		/* 赠送赠品 */
		case R.id.gift_giveout:
			// There is no adapter before the list is bound, so the empty list makes the button do
			// nothing.
			ArrayList<Boolean> mChecked = giftAdapter == null ? new ArrayList<Boolean>() : giftAdapter.getChecked();
			int checkedIndex = 0;
			// Only the first checked row counts: flags [false, true, true] pick index 1. With
			// nothing checked, no request is sent.
			if (mChecked.contains(true)) {
				for (int i = 0; i < mChecked.size(); i++) {
					if (mChecked.get(i)) {
						checkedIndex = i;
						break;
					}
				}

				// Indices line up because the adapter was built from this same mGifts list.
				mGiftSelected = mGifts.get(checkedIndex);
				new Thread(runnableDispatch).start();
			}
			break;
		/* 赠品清单 */
		case R.id.gift_history:
			Intent intent = new Intent();
			intent.putExtra("consumeKey", mConsumeKey);
			intent.setClass(GiftDispatchActivity.this,
					GiftGivenLogActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}

	}

	/*** 获取启用的赠品列表 */
	private ArrayList<Gift> getEnabledGifts(String sessionId) {
		// Runs on the worker thread. Field 1 of the response is the message text, and field 3 is
		// an array of gift rows ordered key, logo URL, description, name, count. A read failure
		// stops the loop and returns the gifts parsed so far, possibly none.
		ArrayList<Gift> gifts = new ArrayList<Gift>();
		Map<String, String> paramsHashMap = new HashMap<String, String>();
		paramsHashMap.put("pageNo", "1");
		paramsHashMap.put("sessionId", sessionId);
		JSONArray responseArray = mConnect.getResponseJSONArrayByPost(
				getEnabledGiftsUrl, paramsHashMap, "UTF-8");

		try {
			mToastStr = responseArray.getString(1);
			JSONArray giftsArray = responseArray.getJSONArray(3);
			for (int i = 0; i < giftsArray.length(); i++) {
				Gift gift = new Gift();
				JSONArray giftArray = giftsArray.getJSONArray(i);
				gift.setKey(giftArray.getString(0));
				gift.setLogoUrl(giftArray.getString(1));
				gift.setDescription(giftArray.getString(2));
				gift.setName(giftArray.getString(3));
				gift.setCount(giftArray.getInt(4));
				gifts.add(gift);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return gifts;
	}

	/*** 赠送赠品 */
	private boolean doGiftDispatch(String sessionId, String consumeKey,
			String giftKey, String num) {
		// Success means only that the first element equals 1; any other value, or a failure
		// reading the response, returns false.
		boolean isSuccess = false;
		Map<String, String> paramsHashMap = new HashMap<String, String>();
		paramsHashMap.put("pageNo", "1");
		paramsHashMap.put("sessionId", sessionId);
		paramsHashMap.put("keyCodes", consumeKey);
		paramsHashMap.put("companyGiftKey", giftKey);
		paramsHashMap.put("num", num);
		JSONArray responseArray = mConnect.getResponseJSONArrayByPost(
				giftDispatchUrl, paramsHashMap, "UTF-8");

		try {
			int result = responseArray.getInt(0);
			mToastString = responseArray.getString(1);
			if (result == 1) {
				isSuccess = true;
			}
		} catch (Exception e) {
			isSuccess = false;
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * Keeps one checked flag per gift, indexed by list position, because row views are reused and
	 * cannot hold that state themselves.
	 */
	private class GiftAdapter extends BaseAdapter {
		LayoutInflater layoutInflater;
		ArrayList<Gift> gift;
		ArrayList<Boolean> mChecked = new ArrayList<Boolean>();

		public GiftAdapter(Context context, ArrayList<Gift> data) {
			// One false flag per gift, so mChecked.size() matches getCount().
			for (int i = 0; i < data.size(); i++) {
				mChecked.add(false);
			}

			layoutInflater = LayoutInflater.from(context);
			gift = data;

		}

		public ArrayList<Boolean> getChecked() {
			return mChecked;
		}

		public void setChecked(ArrayList<Boolean> checked) {
			this.mChecked = checked;
		}

		public int getCount() {

			return gift.size();
		}

		public Object getItem(int position) {

			return gift.get(position);
		}

		public long getItemId(int position) {

			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// A new row gets its listeners only once. They read holder.position at click time, so
			// they follow the row when it is reused for another gift.
			if (convertView == null) {
				convertView = layoutInflater.inflate(
						R.layout.itme_gift_listview, null);

				holder = new ViewHolder();

				holder.gift_checkbox = (CheckBox) convertView
						.findViewById(R.id.gift_checkbox);
				holder.gift_name = (TextView) convertView
						.findViewById(R.id.gift_name);

				holder.linear = (LinearLayout) convertView
						.findViewById(R.id.select_linear);
				holder.linear.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// A tap anywhere on the row toggles the box and stores its new state;
						// isSelected is set to the opposite of the box.
						if (!holder.gift_checkbox.isChecked()) {
							holder.gift_checkbox.setChecked(true);
							isSelected = false;
						} else {
							holder.gift_checkbox.setChecked(false);
							isSelected = true;
						}

						mChecked.set(holder.position,
								holder.gift_checkbox.isChecked());

					}
				});

				holder.gift_checkbox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						// A direct tap has already toggled the box, so only its new state is
						// stored.
						mChecked.set(holder.position, cb.isChecked());
					}
				});

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// 复用的行显示并记录当前位置的赠品
			holder.position = position;
			// Restores this position's flag, so a reused row does not show the previous gift's
			// check.
			holder.gift_checkbox.setChecked(mChecked.get(position));
			Log.i("Log_Message", "name=" + gift.get(position).getName());
			holder.gift_name.setText(gift.get(position).getName());

			return convertView;
		}

		public class ViewHolder {
			public CheckBox gift_checkbox;
			public TextView gift_name;
			public LinearLayout linear;
			public int position;
		}
	}

	/**
	 * A fresh adapter is built on every bind, so all checks are cleared.
	 */
	private void setGiftAdapter(ArrayList<Gift> gifts) {
		Log.i("Log_Message", "mGifts=" + gifts.size());
		giftAdapter = new GiftAdapter(GiftDispatchActivity.this, gifts);

		gift_listview.setAdapter(giftAdapter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any departure from this screen closes it, including opening the history screen.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSessionId = Constants.SESSION_ID;
		// Rereads the shared session id on every resume and fetches only while no gifts are
		// loaded.
		if (mGifts.size() == 0) {
			new Thread(runnableGetGiftList).start();
		}
	}

	private Runnable runnableGetGiftList = new Runnable() {

		@Override
		public void run() {
			// Each fetch makes a new HttpConnect. doGiftDispatch uses the one made here, and it
			// can only run after a list has been loaded.
			mConnect = new HttpConnect();
			mGifts = getEnabledGifts(mSessionId);
			Message msg = new Message();
			msg.what = MSG_GET_GIFT_FINISH;
			handler.sendMessage(msg);
			System.out.println("----handler.sendMessage(msg)------");
		}
	};
	private Runnable runnableDispatch = new Runnable() {
		@Override
		public void run() {
			// Copies the fields when the thread starts; num is fixed at one gift per dispatch.
			String sessionId = mSessionId;
			String consumeKey = mConsumeKey;
			String giftKey = mGiftSelected.getKey();
			String num = "1";
			boolean isSuccess = doGiftDispatch(sessionId, consumeKey, giftKey,
					num);
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putBoolean("isSuccess", isSuccess);
			msg.setData(bundle);
			msg.what = MSG_DISPATCH_FINISH;
			handler.sendMessage(msg);

		}
	};

}
