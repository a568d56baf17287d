/*
 * Loads a paged list of notifications from the server and shows it in a list that supports
 * pull-to-refresh and load-more. Each load runs getinfoTask. The task fetches the page numbered by
 * page and parses it in the background. Back on the UI thread it merges the rows into notis,
 * rebuilds the adapter and reinstalls the click, refresh and load-more listeners. page, position
 * and canLoadmore are shared between the task and those listeners: refresh resets page to 1,
 * load-more keeps page and remembers the scroll spot, and a successful load advances page only
 * when the reply shows more rows remain.
 */
package com.galrera.industriesalliance;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galrera.industriesalliance.config.Constants;
import com.galrera.industriesalliance.https.HttpUtil;
import com.galrera.industriesalliance.model.NotificationItem;
import com.galrera.industriesalliance.widget.MyListView;
import com.galrera.industriesalliance.widget.MyProgressDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationListAct extends Activity {
	private ImageButton ib_back;
	private int page = 1;
	/**
	 * List position restored with setSelection after the adapter is rebuilt, so a load-more does
	 * not jump back to the top.
	 */
	private int position = 1;
	private MyListView lv;
	private ArrayList<NotificationItem> notis;
	private lvAdapter lvadapter;
	/**
	 * Written in doInBackground from the server reply and read on the UI thread to decide whether
	 * to advance page or honour load-more.
	 */
	private boolean canLoadmore = false;
	private MyProgressDialog pdialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_notification_list);
		ib_back = (ImageButton)findViewById(R.id.imagebutton_nl_back);
		lv = (MyListView)findViewById(R.id.nl_listview);
		pdialog = new MyProgressDialog(this);
		
		ib_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every return to this screen starts over from page 1 with an empty list, so items read
		// before the pause are fetched again.
		page = 1;
		position = 1;
		notis = new ArrayList<NotificationItem>();
		if(HttpUtil.isConnect(this)){
			new getinfoTask(true).execute();
		}else{
			Toast.makeText(this, "网络错误", Toast.LENGTH_LONG).show();
		}
		
	}

	private class getinfoTask extends AsyncTask<Object, Object, String>{
		private boolean isfirst;
		// the page read in the background; the list the adapter draws changes only on the UI thread
		private ArrayList<NotificationItem> got = new ArrayList<NotificationItem>();
		getinfoTask(boolean isFirst) {
			this.isfirst = isFirst;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(isfirst)
				pdialog.showProgress("正在加载...");
		}
		@Override
		protected String doInBackground(Object... params) {
			String info = HttpUtil.getData(Constants.BASE_URL+"mv1getremaindlist.txt?clientid="+Constants.CLIENTID+"&pageid="+page);
			if(!Register1Act.isEmpty(info)){
				JSONArray ja;
				try {
					ja = new JSONArray(info);
					// Element 0 equal to 1 marks success; otherwise a non-blank element 1 is
					// returned and shown in a toast, and anything else yields null.
					if(ja.getInt(0)==1){
						// Example: elements 2 to 5 of 25, 10, 2 and 10 give 10*(2-1)+10 = 20,
						// which is less than 25, so another page can be loaded.
						canLoadmore = ja.getInt(2)>ja.getInt(3)*(ja.getInt(4)-1)+ja.getInt(5);
						for(int i=0;i<ja.getJSONArray(6).length();i++){
							JSONArray jaitem = ja.getJSONArray(6).getJSONArray(i);
							NotificationItem item = new NotificationItem();
							// Element 1 of each row is not read, and rows whose status (element 5)
							// is not 0 or 1 are dropped.
							item.setnId(jaitem.getString(0));
							item.setnTime(jaitem.getString(2));
							item.setnTitle(jaitem.getString(3));
							item.setnContent(jaitem.getString(4));
							item.setStatus(jaitem.getInt(5));
							if(item.getStatus()==0 || item.getStatus()==1){
								got.add(item);
							}
						}
						// "a" is the success marker checked in onPostExecute; a JSONException
						// falls through to null.
						return "a";
					}else{
						if(!Register1Act.isEmpty(ja.getString(1))){
							return ja.getString(1);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(isfirst){
				pdialog.colseDialog();
			}else{
				// Without isfirst only a pull-to-refresh has page 1 here, so a load-more never
				// calls onRefreshComplete.
				if(page==1)
					lv.onRefreshComplete();
			}
			if(Register1Act.isEmpty(result)){
				Toast.makeText(NotificationListAct.this, "数据获取出错", Toast.LENGTH_LONG).show();
			}else{
				if(result.equals("a")){
					// Refresh replaces the list, while load-more appends the new page to it.
					if(page==1)
						notis.clear();
					notis.addAll(got);
					lvadapter = new lvAdapter(notis);
					lv.setAdapter(lvadapter);
					lv.setSelection(position);
					if(canLoadmore)
						page++;
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							Intent i = new Intent(NotificationListAct.this,NotificationAct.class);
							// The list reports positions one higher than indexes in notis, so
							// position 1 opens the first notification.
							int realindex = arg2-1;
							i.putExtra("noteid", notis.get(realindex).getnId());
							i.putExtra("title", notis.get(realindex).getnTitle());
							startActivity(i);
						}
					});
					
					lv.setonRefreshListener(new MyListView.OnRefreshListener() {
						
						@Override
						public void onRefresh() {
							if(HttpUtil.isConnect(NotificationListAct.this)){
								page = 1;
								position = 1;
								new getinfoTask(false).execute();
							}else{
								lv.onRefreshComplete();
								Toast.makeText(NotificationListAct.this, "网络错误", Toast.LENGTH_LONG).show();
							}
						}
					});
					
					lv.setonLoadMoreListener(new MyListView.OnLoadMoreListener() {
						
						@Override
						public void loadMores() {
							if(HttpUtil.isConnect(NotificationListAct.this)){
								if(canLoadmore){
									// Nothing is requested when canLoadmore is false, so the last
									// page is not fetched twice.
									position = lv.getFirstVisiblePosition();
									new getinfoTask(false).execute();
								}
							}else{
								Toast.makeText(NotificationListAct.this, "网络错误", Toast.LENGTH_LONG).show();
							}
						}
					});
				}else{
					Toast.makeText(NotificationListAct.this, "数据获取出错:"+result, Toast.LENGTH_LONG).show();
				}
			}
		}
		
	}
	
	private class lvAdapter extends BaseAdapter{
		ArrayList<NotificationItem> list;
		private lvAdapter(ArrayList<NotificationItem> l) {
			this.list = l ;
		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused; rows read from
			// notis, the same list given to the constructor.
			View view = LayoutInflater.from(NotificationListAct.this).inflate(R.layout.notilist_item,null);
			ViewHolder holder = new ViewHolder();
			holder.txt1 = (TextView)view.findViewById(R.id.txt1);
			holder.txt2 = (TextView)view.findViewById(R.id.txt2);
			holder.txt1.setText(notis.get(position).getnTitle());
			holder.txt2.setText(notis.get(position).getnTime());
			// Status 1 rows are drawn in grey, while status 0 keeps the layout's colours.
			if(notis.get(position).getStatus()==1){
				holder.txt1.setTextColor(Color.parseColor("#CCCCCC"));
				holder.txt2.setTextColor(Color.parseColor("#CCCCCC"));
			}
			return view;
		}
		class ViewHolder{
			TextView txt1;
			TextView txt2;
		}
	}
}
