/*
 * Lists the merchant's consumption records that can still receive a gift. Each onResume shows a
 * progress dialog and starts a thread that posts the session id to the consume-log endpoint and
 * parses the reply into ConsumeInfo objects. The thread then messages the main-thread handler,
 * which closes the dialog, opens login if the server message asks for it, and binds a new adapter.
 * A row tap opens the detail screen for a result, and result code 2 removes that row from the
 * list. mConsumeLog and mToastString are written by the worker thread and read on the main thread
 * after the message arrives.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrera.industriesalliance.config.Constants;
import com.galrera.industriesalliance.https.HttpConnect;
import com.galrera.industriesalliance.model.ConsumeInfo;
import com.galrera.industriesalliance.widget.MyProgressDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class MerchantConsumeLogActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener
{

	private ListView consume_log_listview; // 消费记录listview

	MerchantConsumeLogAdapter logAdapter;
	
	ImageView img_return;

	private HttpConnect mConnect;

	private final String getConsumeLogUrl = "http://ecsp.example/ecsp/mobile/getConsumeLog";

	private String mSessionId = "";

	/**
	 * Replaced as a whole by each fetch. After binding, the adapter holds this same list object,
	 * so removing an entry here also removes it from the adapter's data.
	 */
	ArrayList<ConsumeInfo> mConsumeLog = new ArrayList<ConsumeInfo>();

	/**
	 * Created during activity construction, so it is bound to the main thread's looper, and
	 * handleMessage can touch views.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg.what == 1)
			{
				openProDialog(false);
				Bundle bundle = msg.getData();// 获得包裹
				String val = bundle.getString("value");
				Log.e("mylog", "请求结果-->" + val);
				System.out.println("aaaaa===" + mToastString);
				// mToastString is element 1 of the last response and starts empty. When it
				// contains the login prompt, the login screen is started, but the adapter is still
				// bound with whatever rows were parsed.
				if (mToastString.contains("请先登录"))
				{
					Toast.makeText(MerchantConsumeLogActivity.this,
							mToastString, Toast.LENGTH_SHORT).show();
					Intent to_login = new Intent(
							MerchantConsumeLogActivity.this, LoginActivity.class);
					startActivity(to_login);
				}
				setMerchantConsumeLogAdapter(mConsumeLog);
			}
		}
	};

	private Runnable runnable = new Runnable()
	{
		@Override
		public void run()
		{
			// mConnect must be set before getConsumeLog, which uses it. A new connection object is
			// made on every refresh.
			mConnect = new HttpConnect();
			mConsumeLog = getConsumeLog(mSessionId);
			Message msg = new Message();
			Bundle bundle = new Bundle();// 包裹
			bundle.putString("value", "请求结果");
			msg.setData(bundle);
			msg.what = 1;
			handler.sendMessage(msg);
		}
	};

	/**
	 * A fresh adapter is made on every fetch instead of notifying the old one, and the item
	 * listener is attached again each time.
	 */
	private void setMerchantConsumeLogAdapter(ArrayList<ConsumeInfo> consumeLog)
	{
		logAdapter = new MerchantConsumeLogAdapter(this, consumeLog);
		consume_log_listview.setAdapter(logAdapter);
		consume_log_listview.setOnItemClickListener(this);
	}

	/**
	 * Left empty because each row's own child views handle taps and open the detail screen.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{

	}

	private MyProgressDialog myProgressDialog;

	/**
	 * true makes and shows a new dialog; false closes the existing one if any, so calling it
	 * before any dialog exists does nothing.
	 */
	private void openProDialog(boolean flag)
	{
		if (flag)
		{
			myProgressDialog = new MyProgressDialog(this);
			myProgressDialog.showProgress("正在获取数据...");
		}
		else
		{
			if (myProgressDialog != null)
				myProgressDialog.colseDialog();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchant_consume_log);
		// MerchantCenterActivity passes true. Without the extra it stays false and is forwarded
		// unchanged as "isGift".
		isGiftGrant = getIntent().getBooleanExtra("isGiftGrant", false);

		consume_log_listview = (ListView) findViewById(R.id.consume_log_listview);
		img_return = (ImageView) findViewById(R.id.image_busin_return);
		img_return.setOnClickListener(this);
		mSessionId = Constants.SESSION_ID;
	}

	@Override
	public void onClick(View v)
	{
		if (img_return == v)
		{
			finish();
		}
	}

	/**
	 * Wraps the list it is given without copying it, so changes to that list show after
	 * notifyDataSetChanged.
	 */
	class MerchantConsumeLogAdapter extends BaseAdapter
	{
		public class ViewHolder
		{
			public TextView consume_person_name;// 用户名字
			public TextView consume_date;// 消费日期
			public Button consume_button;// 跳到送积分
		}

		public MerchantConsumeLogAdapter(Context context,
				ArrayList<ConsumeInfo> consumeInfos)
		{
			this.context = context;
			layoutInflater = LayoutInflater.from(context);
			this.consumeInfos = consumeInfos;
		}

		@Override
		public int getCount()
		{
			return consumeInfos.size(); // 这里是listview显示的行数，不是数据的容量
		}

		@Override
		public Object getItem(int position)
		{
			return consumeInfos.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final int posSelected = position;
			// This shared field is overwritten on every bind, so it is only meaningful inside this
			// call; the click handlers use posSelected instead.
			consumeInfo = consumeInfos.get(position);
			// 页面更新控件
			if (convertView == null)
			{   
				convertView = layoutInflater.inflate(
						R.layout.itme_merchant_consume_log_listview, null);
			}
			
			LinearLayout to_detail = (LinearLayout) convertView
					.findViewById(R.id.to_consumer_detail);
			TextView user_phone = (TextView) convertView
					.findViewById(R.id.user_phone);
			Button consume_button = (Button) convertView
					.findViewById(R.id.consume_button);
			TextView consume_person_name = (TextView) convertView
					.findViewById(R.id.consume_person_name); // 消费者名字
			TextView consume_date = (TextView) convertView.findViewById(R.id.consume_date);// 消费日期

			// Rows alternate colours by index. For example, row 0 gets list_item and row 1 gets
			// list_item1. Both branches set a colour so that recycled views never keep the wrong
			// one.
			if (position % 2 == 1)
			{
				convertView.setBackgroundResource(R.color.list_item1); // 设置listview的item颜色
			}
			else
			{
				convertView.setBackgroundResource(R.color.list_item);
			}
			String userphone = consumeInfo.getConsumerAccount();
			user_phone.setText(userphone);
			String name = consumeInfo.getConsumerName();
			consume_person_name.setText(name);
			String date = Constants.dateFormateYMDay(consumeInfo.getConsumeDate());
			consume_date.setText(date);
			// //赠送积分详情
			to_detail.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showConsumeDetail(posSelected);
				}
			});
			// //赠送积分详情
			consume_button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showConsumeDetail(posSelected);
				}
			});
			consume_person_name.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showConsumeDetail(posSelected);
				}
			});
			 
			return convertView;
		}

		/**
		 * Takes the record from mConsumeLog, which is the same list this adapter holds after
		 * binding, and passes its key to GiftDispatchActivity.
		 */
		private void dispatchGift(int position)
		{
			Intent intent = new Intent();
			intent.setClass(context, GiftDispatchActivity.class);
			ConsumeInfo consumeInfo = mConsumeLog.get(position);
			String consumeKey = consumeInfo.getKey();
			intent.putExtra("consumeKey", consumeKey);
			context.startActivity(intent);
		}

		private void showConsumeDetail(int position)
		{
			Intent intent = new Intent();
			intent.putExtra("isGift", isGiftGrant);
			intent.setClass(context, ConsumeEventDetailActivity.class);
			ConsumeInfo consumeInfo = consumeInfos.get(position);
			// The position is saved before launching, so that onActivityResult knows which row to
			// remove. Request code 1 matches the check there.
			setPosition(position);
			String consumeKey = consumeInfo.getKey();
			intent.putExtra("key", consumeKey);
			startActivityForResult(intent, 1);
		}

		Context context;
		LayoutInflater layoutInflater;
		ArrayList<ConsumeInfo> consumeInfos;
		ConsumeInfo consumeInfo;
	}

	/**
	 * The response is an array whose element 1 is a message and whose element 3 holds the rows.
	 * Each row is read by index: 0 key, 1 store name, 2 consume date, 3 description, 4 consumer
	 * name, 5 images, 6 record time, 7 dispatch flag, 8 status and 10 consumer account. Index 9 is
	 * not read.
	 */
	private ArrayList<ConsumeInfo> getConsumeLog(String sessionId)
	{ // 消费记录
		ArrayList<ConsumeInfo> consumeLog = new ArrayList<ConsumeInfo>();
		// http请求
		Map<String, String> paramsHashMap = new HashMap<String, String>();
		// Only the first page is requested, so the list never shows later pages.
		paramsHashMap.put("pageNo", "1");
		paramsHashMap.put("sessionId", sessionId);
		JSONArray responseArray = mConnect.getResponseJSONArrayByPost(
				getConsumeLogUrl, paramsHashMap, "UTF-8");
		try
		{	
			// If responseArray is null or too short, the exception lands in the generic catch and
			// an empty list is returned.
			mToastString = responseArray.getString(1);
			// Element 3 is turned into a string and parsed again, so it works whether the server
			// sends a nested array or its JSON text.
			JSONArray arrayConsumeLogs = new JSONArray(responseArray.get(3).toString());
			for (int i = 0; i < arrayConsumeLogs.length(); i++)
			{
				ConsumeInfo consumeInfo = new ConsumeInfo();
				JSONArray arrayConsumeLog = arrayConsumeLogs.getJSONArray(i);
				consumeInfo.setKey(arrayConsumeLog.getString(0));
				consumeInfo.setStoreName(arrayConsumeLog.getString(1));
				// A date that does not match this pattern throws ParseException into the generic
				// catch. The rows collected before it are still returned, and that row and all
				// later ones are dropped.
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				consumeInfo.setConsumeDate(sdf.parse(arrayConsumeLog
						.getString(2)));
				consumeInfo.setDescription(arrayConsumeLog.getString(3));
				consumeInfo.setConsumerName(arrayConsumeLog.getString(4));
				// Strips the first and last characters, then splits on commas. For example,
				// "[a,b]" becomes {"a","b"}, and "[]" becomes a single empty string.
				consumeInfo.setImages(arrayConsumeLog.getString(5).substring(1,
						arrayConsumeLog.getString(5).length() - 1).split(","));
				consumeInfo.setRecordGenTime(sdf.parse(arrayConsumeLog
						.getString(6)));
				consumeInfo.setCanDispatchGift(arrayConsumeLog.getInt(7));
				System.out.println("paifa==" + arrayConsumeLog.getInt(7));
				consumeInfo.setStatus(arrayConsumeLog.getInt(8));
				consumeInfo.setConsumerAccount(arrayConsumeLog.getString(10));

				// Only records whose dispatch flag is 1 are listed; all others are parsed and then
				// discarded.
				if (consumeInfo.getCanDispatchGift() == 1)
				{
					consumeLog.add(consumeInfo);
				}
			}	 
			return consumeLog;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return consumeLog;
	}

	/**
	 * Written by the worker thread before it sends its message and read by the handler afterwards;
	 * sending the message orders the two accesses.
	 */
	String mToastString = "";

	@Override
	protected void onResume()
	{
		super.onResume();
		// onActivityResult runs before onResume, so a row removed there is followed by a full
		// refetch that replaces the list. The dialog is reused if it already exists.
		mSessionId = Constants.SESSION_ID;
		if (myProgressDialog != null)
		{
			myProgressDialog.showProgress("正在获取数据...");
		}
		else
		{
			openProDialog(true);
		}
		new Thread(runnable).start();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Closes the dialog when the screen leaves the foreground. The worker thread is not
		// stopped and still posts to the handler.
		openProDialog(false);
	}

	boolean isGiftGrant = false;

	public int positon;

	// 重新设置选中项
	public void setPosition(int position)
	{
		this.positon = position;
		// The position is also copied into Constants.position, where other code can read it.
		Constants.position = position;
	}

	public int getPositon()
	{
		return positon;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Result code 2 from the detail screen removes the saved row. This removal relies on the
		// adapter sharing the mConsumeLog list.
		if (requestCode == 1 && resultCode == 2)
		{
			mConsumeLog.remove(getPositon());
			logAdapter.notifyDataSetChanged();
		}
	}
}
