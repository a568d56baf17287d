/*
 * Shows the user's site messages, fetched page by page from a server, and lets the user open or
 * delete each one. On resume with an empty list, a worker thread posts pageNo 1, 2, … until a page
 * comes back empty, then hands the combined list to the handler. The handler appends it to mails,
 * binds MailAdapter and shows the server message. Tapping a row or its content stores the mail in
 * Constants.MailInfo and opens MailDetailActivity with its key. The delete icon queues the mail in
 * mDelMails and starts one thread per click, and the thread's result returns to the handler.
 * Network calls run on worker threads, while mails and the adapter change only in the handler.
 */
package com.galrera.industriesalliance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.galrera.industriesalliance.model.Mail;
import com.galrera.industriesalliance.widget.MyProgressDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;

public class MyMailListActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * The handler uses these codes to tell a finished list fetch from a finished delete.
	 */
	private final int MSG_GET_MAIL_FINISH = 1;
	private final int MSG_DEL_MAIL_FINISH = 2;
	private ImageView image_mail_return;
	private ListView mail_listview;
	private MailAdapter mailAdapter;
	private MyProgressDialog myProgressDialog;

	private final String getMailListUrl = "http://ecsp.example/ecsp/mobile/getSmail";
	private final String delMailUrl = "http://ecsp.example/ecsp/mobile/delSmail";
	
	private String mSessionId;
	private HttpConnect mConnect;
	public ArrayList<Mail> mails = new ArrayList<Mail>();
	private ConcurrentLinkedQueue<Mail> mDelMails = new ConcurrentLinkedQueue<Mail>(); // 待删除的站内信，每个删除线程取一封

	/**
	 * True always builds and shows a new dialog, keeping only the latest reference; false closes
	 * that reference if one exists.
	 */
	private void openProDialog(boolean flag) {
		if (flag) {
			myProgressDialog = new MyProgressDialog(this);
			myProgressDialog.showProgress("正在加载...");
		} else {
			if (myProgressDialog != null) {
				myProgressDialog.colseDialog();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (image_mail_return == v) {
			this.finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		System.out.println("---onItemClick=" + position + "---");
		// Removing and re-adding the same object at the same index leaves the list order
		// unchanged, and the adapter then redraws the row with its changed read flag.
		Mail mail = mails.get(position);
		mail.setIsRead("0");
		mails.remove(position);
		mails.add(position, mail);
		Constants.MailInfo = mail;
		mailAdapter.notifyDataSetChanged();
		String key = mail.getKey();
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), MailDetailActivity.class);
		intent.putExtra("mailKey", key);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_my_mail_list);
		mail_listview = (ListView) this.findViewById(R.id.meil_listview);
		mail_listview.setOnItemClickListener(this);
		image_mail_return = (ImageView) this
				.findViewById(R.id.image_mail_return);
		image_mail_return.setOnClickListener(this);
		// onResume reads the session id again, so a login made on another screen takes effect
		// here.
		mSessionId = Constants.SESSION_ID;
	}

	/**
	 * The response array holds the server message at index 1 and the mail rows at index 3. Each
	 * row is read as key, read flag, title, sender, content, status and a day-only date. A null
	 * response yields an empty list, which the paging loop treats as the last page.
	 */
	private ArrayList<Mail> getMailList(String sessionId, int pageNo) {
		ArrayList<Mail> mailList = new ArrayList<Mail>();
		Map<String, String> paramsHashMap = new HashMap<String, String>();
		paramsHashMap.put("pageNo", String.valueOf(pageNo));
		paramsHashMap.put("sessionId", sessionId);
		JSONArray responseArray = mConnect.getResponseJSONArrayByPost(
				getMailListUrl, paramsHashMap, "UTF-8");
		if (responseArray == null) {
			return mailList;
		}
		try {
			// This is written on the worker thread and read by the handler after the message
			// arrives.
			mToastStr = responseArray.getString(1);
			JSONArray mailsArray = responseArray.getJSONArray(3);
			for (int i = 0; i < mailsArray.length(); i++) {
				Mail mail = new Mail();
				JSONArray mailArray = mailsArray.getJSONArray(i);
				mail.setKey(mailArray.getString(0));
				mail.setIsRead(mailArray.getString(1));
				mail.setTitle(mailArray.getString(2));
				mail.setSender(mailArray.getString(3));
				mail.setContent(mailArray.getString(4));
				mail.setStatus(mailArray.getString(5));
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
						Locale.getDefault());
				mail.setReceiveDate((sdf.parse(mailArray.getString(6))));
				mailList.add(mail);
			}
			// On a JSON or date parse failure, the rows parsed before it are still returned, so
			// one bad row shortens that page and an empty result stops paging.
			return mailList;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return mailList;
	}

	/**
	 * Posts the key as keyCodes and returns true only when element 0 is the integer 1. Element 1
	 * is kept in mToastString for the handler's toast, and a null response or parse failure
	 * returns false.
	 */
	private boolean deleteMail(String key, String sessionId) {
		Map<String, String> paramsHashMap = new HashMap<String, String>();
		paramsHashMap.put("keyCodes", key);
		paramsHashMap.put("sessionId", sessionId);

		JSONArray responseArray = mConnect.getResponseJSONArrayByPost(
				delMailUrl, paramsHashMap, "UTF-8");
		if (responseArray == null) {
			return false;
		}
		int result;
		try {
			result = responseArray.getInt(0);
			mToastString = responseArray.getString(1);
			if (result == 1) {
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	private String mToastString="";
	@Override
	protected void onResume() {
		super.onResume();
		mSessionId = Constants.SESSION_ID;
		// Fetching only on an empty list keeps a return from MailDetailActivity from loading and
		// appending the mails a second time.
		if(mails.size()==0){
			openProDialog(true);
			new Thread(runnableGetMailList).start();
		}
	}

	@Override
	protected void onDestroy() {
		// Closes any dialog still showing so it is not left attached to a destroyed activity.
		openProDialog(false);
		super.onDestroy();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == MSG_GET_MAIL_FINISH) {
				// A new adapter is built over the shared mails list, so later changes to mails
				// show after notifyDataSetChanged.
				mails.addAll((ArrayList<Mail>) msg.obj);
				mailAdapter = new MailAdapter(MyMailListActivity.this, mails);
				mail_listview.setAdapter(mailAdapter);
				System.out.println("zhen=="+mToastStr);
				Toast.makeText(MyMailListActivity.this, mToastStr, 2000)
						.show();
				// When the server message contains this phrase, the user is sent to LoginActivity.
				if(mToastStr.contains("请先登录")){
					System.out.println("QQ="+mToastString);
					Intent to_login = new Intent(MyMailListActivity.this,LoginActivity.class);
					startActivity(to_login);
				}
				openProDialog(false);
			}else if(msg.what == MSG_DEL_MAIL_FINISH){
				Toast.makeText(getApplicationContext(), mToastString, Toast.LENGTH_SHORT).show();
				if(mToastString.contains("请先登录")){
					System.out.println("QQ="+mToastString);
					Intent to_login = new Intent(MyMailListActivity.this,LoginActivity.class);
					startActivity(to_login);
				}
				// The mail is removed from the list only after the server reports success; a
				// failed delete leaves the row in place.
				boolean isSucccess = msg.getData().getBoolean("isSucccess");
				if(isSucccess){
					mails.remove(msg.obj);
					mailAdapter.notifyDataSetChanged();
				}
			}

		}
	};
	/**
	 * 获取站内信列表
	 */
	private Runnable runnableGetMailList = new Runnable() {
		public void run() {
			mConnect = new HttpConnect();
			ArrayList<Mail> tmpMailList = new ArrayList<Mail>();
			ArrayList<Mail> newMails = new ArrayList<Mail>(); // 在UI线程中加入列表
			// The loop stops on the first empty page. If pages 1 and 2 return 10 and 4 mails and
			// page 3 returns none, newMails holds 14 and pageNo ends at 4.
			int pageNo = 1; 
			do{
				tmpMailList = getMailList(mSessionId, pageNo);
				pageNo++;
				newMails.addAll(tmpMailList);
			}while(tmpMailList.size() != 0);
			Message msg = new Message();
			msg.what = MSG_GET_MAIL_FINISH;
			msg.obj = newMails;
			handler.sendMessage(msg);
		}
	};
	/**
	 * 删除站内信
	 */
	private Runnable runnableDelMail = new Runnable() {
		public void run() {
			mConnect = new HttpConnect();
			// Each click queues one mail and starts one thread, so each thread polls exactly one
			// queued mail in arrival order.
			Mail delMail = mDelMails.poll();
			String key = delMail.getKey();
			boolean isSucccess = deleteMail(key, mSessionId);
			
			Message msg = new Message();
			msg.what = MSG_DEL_MAIL_FINISH;
			msg.obj = delMail;
			msg.getData().putBoolean("isSucccess", isSucccess);
			handler.sendMessage(msg);
		}
	};

	/**
	 * Holds the same list object as the activity, so removals there are seen here.
	 */
	class MailAdapter extends BaseAdapter {
		LayoutInflater layoutInflater;
		ArrayList<Mail> mails;
		Context context;
		Mail mail;

		public MailAdapter(Context context, ArrayList<Mail> mails) {
			this.context = context;
			this.layoutInflater = LayoutInflater.from(context);
			this.mails = mails;
		}

		@Override
		public int getCount() {
			return mails.size();
		}

		@Override
		public Object getItem(int position) {
			return mails.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			mail = mails.get(position);
			// Rows are recycled, so both listeners are set again on every bind and capture this
			// row's position.
			final int pos = position;
			if (convertView == null) {
				convertView = layoutInflater.inflate(
						R.layout.itme_my_meil_listview, null);
				holder = new ViewHolder();
				holder.mail_is_read = (ImageView) convertView
						.findViewById(R.id.mail_is_read);
				holder.mail_addressor_name = (TextView) convertView
						.findViewById(R.id.mail_addressor_name);
				holder.mail_date = (TextView) convertView
						.findViewById(R.id.mail_date);
				holder.mail_title = (TextView) convertView
						.findViewById(R.id.mail_title);
				holder.mail_content = (TextView) convertView
						.findViewById(R.id.mail_content);
				holder.mail_dele = (ImageView) convertView
						.findViewById(R.id.mail_dele);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			isRead(holder.mail_is_read, mail.getIsRead());
			holder.mail_addressor_name.setText(mail.getSender());
			holder.mail_date.setText(Constants.dateFormateYMDay(mail
					.getReceiveDate()));
			holder.mail_title.setText(mail.getTitle());
			holder.mail_content.setText(getInterceptString(mail.getContent()));
			holder.mail_content.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mail = mails.get(pos);
					mail.setIsRead("0");
					String key = mail.getKey();
					Constants.MailInfo = mail;
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(),
							MailDetailActivity.class);
					intent.putExtra("mailKey", key);
					startActivity(intent);
				}
			});
			holder.mail_dele.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mDelMails.add(mails.get(pos));
					Toast.makeText(getApplicationContext(), "删除中,请稍后", Toast.LENGTH_LONG)
							.show();
					new Thread(runnableDelMail).start();
				}
			});
			return convertView;
		}

		// 是否读取过
		private void isRead(ImageView view, String is) {
			if (is.equals("1")) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.INVISIBLE);
			}
		}

		public class ViewHolder {
			public ImageView mail_is_read, mail_dele;
			public TextView mail_addressor_name, mail_date, mail_title,
					mail_content;
		}
	}

	/**
	 * Drops the first tag and cuts at the next '<'. For "a<b>cd<e>f" this gives "acd<e>f", and
	 * cutting at index 3 leaves "acd". Text with no '<' is returned unchanged.
	 */
	public String getInterceptString(String datas) {
		int leftBracket = datas.indexOf("<");
		if (leftBracket < 0) {
			return datas;
		}
		int rightBracket = datas.indexOf(">");
		String datas1 = datas.substring(0, leftBracket)
				+ datas.substring(rightBracket + 1, datas.length());
		int end = datas1.indexOf("<");
		if (end < 0) {
			return datas1;
		}
		datas1 = datas1.substring(0, end);
		return datas1;
	}
	/**
	 * Server message from the latest list fetch, read by the handler for its toast and login
	 * check.
	 */
	String mToastStr = "";
}
