/*
 * Shows the signed-in user's consumption records in a list. onCreate wires up the views and opens
 * a loading dialog, and onResume starts a worker thread when no records are held yet. The runnable
 * posts the session id to the server, parses the reply into ConsumeInfo objects in mConsumeLog and
 * sends message 1 to the handler. The handler then binds the list to a ConsumeAdapter and closes
 * the dialog. Tapping a row opens ConsumeEventDetailActivity with that record's key. mConsumeLog
 * and mToastStr are written on the worker thread and read back on the main thread.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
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

public class MyConsumeLogActivity extends Activity implements View.OnClickListener {
	
	private ImageView image_mail_return;
	
	private HttpConnect mConnect;
	private final String getConsumeLogUrl = "http://api.example/ecsp/mobile/getConsumeLog";
	private String mSessionId;
	ArrayList<ConsumeInfo> mConsumeLog = new ArrayList<ConsumeInfo>();
	
	ListView consume_listview;
	ConsumeAdapter adapter;
	int flag = 0;
	
	private MyProgressDialog myProgressDialog;
	
	/**
	 * Passing true always creates and shows a new dialog. Passing false closes only the most
	 * recently created one, and does nothing if none was ever created.
	 */
	private void openProDialog(boolean flag){
		if(flag){
			myProgressDialog = new MyProgressDialog(MyConsumeLogActivity.this);
			myProgressDialog.showProgress("正在加载...");
		}
		else 
			if(myProgressDialog != null)
				myProgressDialog.colseDialog();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_consume_list);
		// The dialog opens here, before the fetch that onResume starts, so it is already showing
		// while loading.
		openProDialog(true);
		consume_listview = (ListView) findViewById(R.id.consume_listview);
		
		consume_listview.setOnItemClickListener(click);
		
		image_mail_return = (ImageView) findViewById(R.id.image_mail_return);
		image_mail_return.setOnClickListener(this);
		
		mSessionId = Constants.SESSION_ID;
	}
	/**
	 * Created during construction on the main thread, so handleMessage runs on the main thread and
	 * may touch views.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				String val = msg.getData().getString("value");
				Log.i("mylog", "请求结果-->" + val);
				System.out.println("QQTANG=" + mToastStr);
				// When the server's message is a login prompt, the login screen is opened, but the
				// adapter is still bound to whatever records were parsed.
				if(mToastStr.contains("请先登录"))
	    		{
					Toast.makeText(MyConsumeLogActivity.this, mToastStr, 2000).show();
					Intent to_login = new Intent(MyConsumeLogActivity.this, LoginActivity.class);
					startActivity(to_login);
	    		}
				adapter = new ConsumeAdapter(MyConsumeLogActivity.this, mConsumeLog);
				consume_listview.setAdapter(adapter);
				
				openProDialog(false);
				
			}
		}

	};
	
	/**
	 * Runs off the main thread. It reaches the UI only through the handler message, with what set
	 * to 1.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			mConnect = new HttpConnect();
			// Replaces the list reference rather than filling it, so the handler must build a new
			// adapter to show the new records.
			mConsumeLog = getConsumeLog(mSessionId);
			
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("value", "请求结果");
			msg.setData(data);
			msg.what = 1;
			handler.sendMessage(msg);
		}
	};
	
	
	AdapterView.OnItemClickListener click = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			// Position indexes mConsumeLog, the same list object the adapter was built from.
			ConsumeInfo consumeInfo = mConsumeLog.get(position);
			
			Intent intent = new Intent();
	        intent.setClass(getApplicationContext(), ConsumeEventDetailActivity.class);
	        intent.putExtra("key", consumeInfo.getKey());
	        startActivity(intent);
		}

		
	};
	
	/**
	 * Holds the message string at index 1 of the server reply. It stays empty if there was no
	 * reply, so the login check fails then.
	 */
	String mToastStr = "";
	
	private ArrayList<ConsumeInfo> getConsumeLog(String sessionId) {
		ArrayList<ConsumeInfo>	infos = new ArrayList<ConsumeInfo>();
		
		Map<String, String> paramsHashMap = new HashMap<String, String>();
		
		// Only the first page is ever requested.
		paramsHashMap.put("pageNo", "1");
		paramsHashMap.put("sessionId", sessionId);
		
		JSONArray responseArray = mConnect.getResponseJSONArrayByPost(getConsumeLogUrl, paramsHashMap, "UTF-8");
		if(responseArray != null) {
			
			try {
				mToastStr = responseArray.getString(1);
				// Converting to a string and reparsing accepts element 3 either as a nested array
				// or as a JSON string.
				JSONArray arrayConsumeLogs = new JSONArray( responseArray.get(3).toString() );
				for(int i = 0; i < arrayConsumeLogs.length(); i++) {
					ConsumeInfo consumeInfo = new ConsumeInfo();
					JSONArray arrayConsumeLog = arrayConsumeLogs.getJSONArray(i);
					consumeInfo.setKey(arrayConsumeLog.getString(0));
					consumeInfo.setStoreName(arrayConsumeLog.getString(1));
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					consumeInfo.setConsumeDate(sdf.parse(arrayConsumeLog.getString(2)));
					consumeInfo.setDescription(arrayConsumeLog.getString(3));
					consumeInfo.setConsumerName(arrayConsumeLog.getString(4));
					// Strips the first and last characters and splits on commas. For example,
					// "[a.jpg,b.jpg]" becomes {"a.jpg", "b.jpg"}.
					consumeInfo.setImages(arrayConsumeLog.getString(5).substring(
							1, arrayConsumeLog.getString(5).length()-1).split(","));
					consumeInfo.setRecordGenTime(sdf.parse(arrayConsumeLog.getString(6)));
					consumeInfo.setCanDispatchGift(arrayConsumeLog.getInt(7));
					consumeInfo.setStatus(arrayConsumeLog.getInt(8));
					
					// Element 9 is itself an array, and its third entry is the merchant logo URL.
					String logoUrl = arrayConsumeLog.getJSONArray(9).getString(2);
					consumeInfo.setMerchantLogoUrl(logoUrl);
					
					infos.add(consumeInfo);
				}
				
			} catch (JSONException e) {
				
				e.printStackTrace();
			} catch (ParseException e) {
				
				e.printStackTrace();
			}
			
		}
		
		return infos;
	}

	@Override
	public void onClick(View v) {
		if(image_mail_return == v) {
			finish();
		}

	}
	
	/**
	 * Holds the same list reference it was given and renders one row per record.
	 */
	class ConsumeAdapter extends BaseAdapter {
		
		ArrayList<ConsumeInfo> infos;
		LayoutInflater layoutInflater;
		Context mContext;
		ConsumeInfo info;
		boolean[] logosAlreadyLoaded;

		public ConsumeAdapter(Context context, ArrayList<ConsumeInfo> infos) {
			mContext = context;
			layoutInflater = LayoutInflater.from(mContext);
			this.infos = infos;
			logosAlreadyLoaded = new boolean[infos.size()];
			for(int i = 0; i < logosAlreadyLoaded.length; i++)
				logosAlreadyLoaded[i] = false;
		}

		@Override
		public int getCount() {
			return infos.size();
		}

		@Override
		public Object getItem(int position) {
			return infos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final int index = position;
			// The info field is overwritten on every call and is valid only for the row currently
			// being built.
			info = infos.get(index);
			
			if (convertView == null) {
				// convertView is reused for scrolled rows, so every view in it must be reset
				// below.
				convertView = layoutInflater.inflate(R.layout.itme_my_consunme_listview, null);
			}
			
			//显示商家的logo，如果没有就用默认图片
			ImageView consumel_user_img = (ImageView) convertView.findViewById(R.id.consumel_user_img);
			
			String shopLogoUrl = info.getMerchantLogoUrl();
			if(shopLogoUrl != null && !shopLogoUrl.equals("")) {
				ImageLoader imageLoader = ImageLoader.getInstance();
				// Initialises the shared loader with the default configuration before each display
				// request.
				imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
				
				imageLoader.displayImage(shopLogoUrl, consumel_user_img, Constants.options);
				logosAlreadyLoaded[index] = true;
			}
			else {
				consumel_user_img.setBackgroundResource(R.drawable.store_img);
				// 复用的行可能还显示着(或正在加载)别家商户的logo
				if (ImageLoader.getInstance().isInited())
					ImageLoader.getInstance().cancelDisplayTask(consumel_user_img);
				// Clearing the image lets the default background show through.
				consumel_user_img.setImageDrawable(null);
			}
			
			TextView consumel_user_name	 = (TextView) convertView.findViewById(R.id.consumel_user_name);
			TextView consumel_date		 = (TextView) convertView.findViewById(R.id.consumel_date);
			TextView consumel_user_content = (TextView) convertView.findViewById(R.id.consumel_user_content);
			
			consumel_user_name.setText(info.getStoreName());
			consumel_date.setText(Constants.dateFormate(info.getConsumeDate()));
			consumel_user_content.setText(info.getDescription());
			
			return convertView;
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume, so a session obtained through LoginActivity is used on the next
		// fetch.
		mSessionId = Constants.SESSION_ID;
		// The fetch runs only when the list is empty. Returning from the detail screen keeps the
		// loaded records, while an empty or failed result is fetched again.
		if(mConsumeLog.size() == 0)
			new Thread(runnable).start();
	}

	@Override
	protected void onDestroy() {
		// Closes a dialog still showing if the activity ends mid-load, so its window is not left
		// attached to a destroyed activity.
		openProDialog(false);
		super.onDestroy();
	}

}
