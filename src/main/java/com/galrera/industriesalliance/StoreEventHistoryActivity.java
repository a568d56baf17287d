/*
 * Shows a company's event history as a paged list, with a header image, and lets the user like,
 * favourite or delete events. onCreate reads the intent extras, then starts a worker thread that
 * fetches page 1 into eventHistory. Later pages are fetched when the list is scrolled to its end.
 * Every network call runs on a worker thread and reports back through handler, which updates the
 * adapter on the UI thread. Shared fields such as eventSelected, mSelectedIndex and mToastString
 * are written before or during a worker run and read when its message arrives, so they hold the
 * state of the most recent action.
 */
package com.galrera.industriesalliance;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrera.industriesalliance.async.AsyncStoreClickLikes;
import com.galrera.industriesalliance.config.Constants;
import com.galrera.industriesalliance.https.HttpConnect;
import com.galrera.industriesalliance.model.EventInfo;
import com.galrera.industriesalliance.widget.MyGridView;
import com.galrera.industriesalliance.widget.MyProgressDialog;
import com.galrera.industriesalliance.widget.adapter.MyImageAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 企业历史活动列表
 */
public class StoreEventHistoryActivity extends Activity implements View.OnClickListener {

	/**
	 * Message codes for handler. Each worker sends exactly one of these, and handleMessage
	 * branches on it.
	 */
	private final  int MSG_GET_STORE_EVENT = 1;//获取
	private final  int MSG_LOAD_STORE_EVENT = 4;//上拉加载更多
	private final  int MSG_EVENT_DEL_FINISH = 2;
	private final  int MSG_ADD_FAVOURITE = 3;
	private String mSessionId;
	private StorEventAdapter adapter;
	/**
	 * First visible list position saved when a long description is expanded, so the list can
	 * scroll back there when it is collapsed.
	 */
	private int itemPosition = 0;
	private ImageView image_return;
	private TextView title;
	private ListView storelistView;
	private HttpConnect mConnect;
	private ImageView store_intro_top;
	//获取活动列表
	private final String getEventHistoryUrl = "http://shop-service.example/api/mobile/getProductFgList";
	//删除活动
	private final String delEventUrl = "http://shop-service.example/api/mobile/delProduct";
	//--获取赞的列表
	private final String getLikeListUrl = "http://shop-service.example/api/mobile/getProductForZanList";
	//--赞某活动
	private final String likeTheEventUrl = "http://shop-service.example/api/mobile/setZanForProduct";
	//--取消对某活动的赞
	private final String removeLikeUrl = "http://shop-service.example/api/mobile/delZanProduct";
	//--将某活动添加到我的收藏
	private final String addToFavoritesUrl = "http://shop-service.example/api/mobile/setFavorites";
	/**
	 * Falls back to Constants.COMPANY_KEY in onCreate when the intent supplies no key or an empty
	 * one.
	 */
	private String companyKey = "";
	private boolean showDetailWidget;
	/**
	 * When true, rows show only the delete button; otherwise they show the like and favourite
	 * buttons.
	 */
	private boolean canDelete = false;
	private String logoUrl = "";
	/**
	 * Set by onScroll whenever the last item is visible; onScrollStateChanged reads it to decide
	 * whether to load the next page.
	 */
	boolean atListEnd;
	
	private MyProgressDialog myProgressDialog;// 加载
	/**
	 * Server message text written by the network helpers on worker threads and read by handler or
	 * the adapter afterwards, so it always reflects the latest call.
	 */
	private String mToastString = "";
	/**
	 * This list object is also the adapter's mEventList, so addAll and remove here change what the
	 * list shows. It is replaced wholesale only on a full reload, which also builds a new adapter.
	 */
	private ArrayList<EventInfo> eventHistory = new ArrayList<EventInfo>();
	/**
	 * Event targeted by the delete or favourite worker; it is set in the click listener before the
	 * thread starts.
	 */
	private EventInfo eventSelected = new EventInfo();
	private int mSelectedIndex = 0;
	/**
	 * Account seen at the last load; onResume compares it with Constants.USER_ACCOUNT to detect a
	 * login change.
	 */
	private String userAccount = "";
    /**开启加载对话框**/
	private void openProDialog(boolean isFlag){
		// true creates and shows a new loading dialog; false closes the current one if any.
		if(isFlag){
			myProgressDialog = new MyProgressDialog(this);
			myProgressDialog.showProgress("正在加载...");
		}else{
				if(myProgressDialog != null)
					this.myProgressDialog.colseDialog();
		}
	}
	
	 /**
	  * Inflates the logo header and adds it to the list. It must run before setAdapter, which here
	  * happens only later, in handler. The header also counts in totalItemCount during onScroll.
	  */
	 private void addHeadView(ListView listView) {
	        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View mHeader = inflater.inflate(R.layout.activity_store_event_history_head, listView, false);
			ImageView head = (ImageView) mHeader.findViewById(R.id.storedetail_user_img);
			Constants.setHeadImags(logoUrl, head);
			listView.addHeaderView(mHeader);
			listView.setSelector(R.color.transparent);
	  }
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_event_history);
		Intent intent = getIntent();
		companyKey = intent.getStringExtra("companyKey");
		if(companyKey == null || companyKey.equals("")){
			companyKey = Constants.COMPANY_KEY;
		}
		// This dialog stays open until the first handler message, which closes it whatever its
		// type.
		this.openProDialog(true);
		this.logoUrl = intent.getStringExtra("shopLogoUrl");
		this.canDelete = intent.getBooleanExtra("canDelete", false);
		this.showDetailWidget = intent.getBooleanExtra("showDetailWidget", true);
		mSessionId = Constants.SESSION_ID;
		
		title = (TextView) findViewById(R.id.title);
		String store_name = intent.getStringExtra("companyName");
		// Calls length() on the companyName extra, so the intent must carry it.
		System.out.println("length---"+store_name.length());
		title.setText(store_name);
		storelistView = (ListView) findViewById(R.id.store_detail_item);
		  // The fetch starts before the header is added. That is fine because its result reaches
		  // the adapter only through handler, after onCreate has returned.
		  new Thread(this.runnableGetEventHistory).start();  // 联网获取数据
		    
		addHeadView(storelistView);
		
		storelistView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads more only when scrolling has stopped at the end and at least five events
				// are present, so a short first page does not trigger paging.
				if (atListEnd && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && eventHistory.size()>=5){
					LoadingMore();
					
				}
					
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: with 3 visible rows starting at index 7 and 10 total rows including the
				// header, 7 + 3 = 10, so the end has been reached.
				if (firstVisibleItem + visibleItemCount == totalItemCount){
					atListEnd = true;
				}else{
					atListEnd = false;
				}
					
			}
		});
		
		image_return = (ImageView) findViewById(R.id.image_stor_evevt_return);
		image_return.setOnClickListener(this);
		store_intro_top = (ImageView) findViewById(R.id.staoe_intro_top);
		if(showDetailWidget){
			store_intro_top.setVisibility(View.VISIBLE);
		}else{
			store_intro_top.setVisibility(View.GONE);
		}
		store_intro_top.setOnClickListener(this);
		// Records the account used for this load, so the first onResume does not fetch a second
		// time.
		userAccount = Constants.USER_ACCOUNT;
	}
	/**
	 * ListView加载更多
	 */
	int loadedPageCount = 1;
	/**
	 * Separate dialog for paging. The MSG_LOAD_STORE_EVENT branch of handler dismisses it.
	 */
	private ProgressDialog dialog = null;
	/**
	 * Fetches page loadedPageCount + 1 on a worker thread. The counter moves on only when that
	 * page returned events, so an empty or failed page is asked for again on the next scroll.
	 */
	private void LoadingMore() {
		dialog = new ProgressDialog(this);
		dialog.setTitle("提示");
		dialog.setMessage("正在加载...");
		dialog.show();
		new Thread(new Runnable() {
			public void run() {
								
				ArrayList<EventInfo> events_loaded= getEventHistory(companyKey,loadedPageCount + 1);
				if(events_loaded.size()>0) loadedPageCount++;
				Message msg = new Message();
				// The worker passes the new events in msg.obj instead of touching eventHistory, so
				// the list is changed only on the UI thread.
				msg.obj = events_loaded;//在UI线程加入列表
				Bundle data = new Bundle();
				data.putString("value", "请求结果");
				msg.setData(data);
				msg.what=MSG_LOAD_STORE_EVENT; 
				handler.sendMessage(msg);
			}
		}).start();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_stor_evevt_return:
			this.finish();
			break;
		// Opens the store detail screen for the same companyKey. This button is hidden when
		// showDetailWidget is false.
		case R.id.staoe_intro_top:
			Intent intent = new Intent(StoreEventHistoryActivity.this, StoreDetailActivity.class);
			System.out.println(companyKey);
			intent.putExtra("companyKey", companyKey);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	/**
	 * Runs on the UI thread for every worker result. It closes myProgressDialog first on every
	 * message, including paging and like-related ones.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			myProgressDialog.colseDialog();
			
			if (msg.what == MSG_GET_STORE_EVENT){//获取活动列表数组
				// A new adapter is built each time the full list is reloaded, because the worker
				// has replaced the eventHistory reference.
				adapter = new StorEventAdapter(StoreEventHistoryActivity.this, eventHistory);
				storelistView.setAdapter(adapter);
			}else if (msg.what == MSG_EVENT_DEL_FINISH) {//删除活动结果
				
				if(!mToastString.equals("")){
					Toast.makeText(getApplicationContext(), mToastString, Toast.LENGTH_SHORT).show();
				}
				// When the server's delete message contains the login prompt, the login screen
				// opens on top of this one.
				if(mToastString.contains("请先登录")){
				System.out.println("QQ="+mToastString);
					Intent to_login = new Intent(StoreEventHistoryActivity.this, LoginActivity.class);
					startActivity(to_login);
				}
				// mSelectedIndex was set in the delete click listener before the worker started.
				// The row is removed only after the server reports success, which is result 1.
				boolean isSucccess = msg.getData().getBoolean("isSucccess");
				if(isSucccess){
					eventHistory.remove(mSelectedIndex);
					adapter.notifyDataSetChanged();
				}
			
			}else if (msg.what == MSG_ADD_FAVOURITE){//收藏
				if(!mToastString.equals("")){
					Toast.makeText(getApplicationContext(), mToastString, Toast.LENGTH_SHORT).show();
				}
			}
			// This is a separate if rather than part of the else-if chain, so it also runs after
			// the common dialog close. It needs dialog and adapter to exist already.
			if (msg.what == MSG_LOAD_STORE_EVENT){//加载更多更新数据
			
				dialog.dismiss();
				eventHistory.addAll((ArrayList<EventInfo>) msg.obj);
				adapter.notifyDataSetChanged();
			}
		}
	};
	/**
	 * Performs a full reload of page 1. It creates mConnect, which the favourite worker later uses
	 * without creating its own, and it resets the paging counter.
	 */
	private Runnable runnableGetEventHistory = new Runnable(){
		
		public void run() {
				mConnect = new HttpConnect();
				eventHistory  = getEventHistory(companyKey,1);
				loadedPageCount = 1;
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("value", "请求结果");
				msg.setData(data);
				msg.what=MSG_GET_STORE_EVENT; 
				handler.sendMessage(msg);
				
		}
	};
	private Runnable runnabledelEvent = new Runnable() {
		public void run() {
			// Creates a fresh connection, then deletes eventSelected using the session captured in
			// mSessionId.
			mConnect = new HttpConnect();
			String key = eventSelected.getInfoKey();
			boolean isSucccess = deleteEvent(mSessionId, key);
			Message msg = new Message();
			msg.what=MSG_EVENT_DEL_FINISH; 
			Bundle data = new Bundle();
			data.putBoolean("isSucccess", isSucccess);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	};
	/**
	 * Unlike the delete worker, this one uses the existing mConnect, so it depends on a list load
	 * having run first.
	 */
	private Runnable runnableAddFavourite = new Runnable() {
		public void run() {
			String key = eventSelected.getInfoKey();
			boolean isSucccess = addToFavorites(key, mSessionId);
			Message msg = new Message();
			msg.what=MSG_ADD_FAVOURITE; 
			Bundle data = new Bundle();
			data.putBoolean("isSucccess", isSucccess);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	};
	/**
	 * Binds EventInfo rows to the event item layout. It handles likes through
	 * AsyncStoreClickLikes, which receives this adapter and the row position, and calls
	 * updateLikeWidgets when it finishes.
	 */
	public class StorEventAdapter extends BaseAdapter {
		EventInfo eventInfo;
		int window_height;
		/**
		 * Row whose like button was pressed last; updateLikeWidgets reads it to find the event to
		 * change.
		 */
		private int selectIndex = 0;
		Activity context;
		LayoutInflater layoutInflater; // 视图容器
		public List<EventInfo> mEventList;
        /**
         * Task for the most recent like click; its get() result decides whether the local like
         * state flips.
         */
        private AsyncStoreClickLikes asyncStoreClickLike;
		public StorEventAdapter(Activity context, List<EventInfo> list) {
			this.context = context;
			this.layoutInflater = LayoutInflater.from(context);//产生一个 layout布局对象
			this.mEventList = list;
		}

		@Override
		public int getCount() {
			return mEventList.size();
		}

		@Override
		public Object getItem(int position) {
			return mEventList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent){
			
			// eventInfo is an adapter field, so it is overwritten by each bind and by each like
			// click.
			eventInfo = mEventList.get(position);
			// A recycled row keeps its old listeners and visibility. That is why every listener
			// and visibility below is set again on each bind.
			if(convertView==null)
				convertView = layoutInflater.inflate(R.layout.itme_store_eventhistory, null); //从xml文件生成摸个view视图
			ImageView circle = (ImageView)convertView.findViewById(R.id.circle_corner);
			TextView month=(TextView)convertView.findViewById(R.id.item_store_event_month);
			TextView day=(TextView)convertView.findViewById(R.id.item_store_event_day);
			TextView title=(TextView)convertView.findViewById(R.id.item_store_event_title);
			final TextView description=(TextView)convertView.findViewById(R.id.item_store_event_description);
			final TextView descriptions=(TextView)convertView.findViewById(R.id.item_store_event_descriptions);
			MyGridView history_gridview = (MyGridView)convertView.findViewById(R.id.history_gridview);
			RelativeLayout relativeLayout = (RelativeLayout)convertView.findViewById(R.id.layout_likes);
			final ImageView imgLike = (ImageView)convertView.findViewById(R.id.image_like);
			if(eventInfo.isLike()){
				imgLike.setBackgroundResource(R.drawable.ic_home_itme_favour_yes);
			}else{
				imgLike.setBackgroundResource(R.drawable.ic_home_itme_favour);
			}
			imgLike.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Stores the position before the task starts, so updateLikeWidgets changes the
					// same row when the task reports back.
					selectIndex = position;
					eventInfo = mEventList.get(position);
					// Like and favourite take this branch unless SESSION_ID is the same object as
					// the literal used here; otherwise the user is sent to login with request code
					// 1.
					if(Constants.SESSION_ID!=" "){
						if(eventInfo.isLike()){
							Toast.makeText(context, "取消赞", Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(context, "添加赞", Toast.LENGTH_SHORT).show();
						}
						asyncStoreClickLike = new AsyncStoreClickLikes(StoreEventHistoryActivity.this,imgLike,StorEventAdapter.this,position);
						asyncStoreClickLike.execute(eventInfo);
					}else{
						Toast.makeText(getApplicationContext(), "请先登录", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(StoreEventHistoryActivity.this,LoginActivity.class);
						intent.putExtra("flag", "flag");
						startActivityForResult(intent, 1);
					}
				}
			});
			
			// The like bar appears only when at least one user liked the event.
			if(eventInfo.getLikeList().size()>0){
				relativeLayout.setVisibility(View.VISIBLE);
				circle.setVisibility(View.VISIBLE);
				ArrayList<String> likes = eventInfo.getLikeList();
				TextView textView=(TextView)convertView.findViewById(R.id.home_list_like);
				String liketext= "";
				// Joins names with ", " and then appends the count. Example: ["A","B"] gives "A,
				// B" plus "2" plus the suffix text.
				for(int i=0; i<likes.size(); i++){
					if(i!=likes.size()-1){
					liketext = liketext + likes.get(i)+", ";}
					else{
					liketext = liketext + likes.get(i);
					}
				}
				liketext = liketext +likes.size()+"人觉得很赞！";
				textView.setText(liketext);
				SpannableStringBuilder builder = new SpannableStringBuilder(
						textView.getText().toString());
					// 逗号着色
					for (int i = 0; i < builder.length(); i++) {
						// Indexes liketext with the builder's positions. That works because the
						// builder was made from the same text, so both have the same length.
						if (liketext.charAt(i) == ',') {
							ForegroundColorSpan commaSpan = new ForegroundColorSpan(
									Color.BLACK);
							builder.setSpan(commaSpan, i, i + 1,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
				textView.setText(builder);
			}else{
				relativeLayout.setVisibility(View.GONE);
				circle.setVisibility(View.GONE);
			}
			
			
			
			
			ImageView imgAddFav = (ImageView)convertView.findViewById(R.id.image_add_favourite);
			imgAddFav.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(Constants.SESSION_ID!=" "){
						// Records the event before the worker starts, because the worker reads
						// eventSelected rather than the position.
						eventSelected = mEventList.get(position);
						Toast.makeText(getApplicationContext(), "添加收藏,请稍后", Toast.LENGTH_SHORT).show();
						new Thread(runnableAddFavourite).start();
					}else{
						Toast.makeText(getApplicationContext(), "请先登录", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(StoreEventHistoryActivity.this,LoginActivity.class);
						intent.putExtra("flag", "flag");
						startActivityForResult(intent, 1);
					}
				}
			});
			
			ImageView imgDelete = (ImageView)convertView.findViewById(R.id.image_delete);
			imgDelete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					eventSelected = mEventList.get(position);
					// Saves the index for handler, which removes this row after a successful
					// delete.
					mSelectedIndex = position;
					Toast.makeText(getApplicationContext(), "删除中,请稍后", Toast.LENGTH_LONG).show();
					new Thread(runnabledelEvent).start();
				}
			});
			
			// canDelete turns the row into an owner view (delete only) or a visitor view (like and
			// favourite).
			if(canDelete){
				imgLike.setVisibility(View.GONE);
				imgAddFav.setVisibility(View.GONE);
				imgDelete.setVisibility(View.VISIBLE);
			}else{
				imgLike.setVisibility(View.VISIBLE);
				imgAddFav.setVisibility(View.VISIBLE);
				imgDelete.setVisibility(View.GONE);
			}
			// Month and day come from the event date through the helpers below, with the month
			// suffix added.
			String months = dateFormateMonth(eventInfo.getInfoDate())+"月";
			month.setText(months);
			String days = dateFormateDay(eventInfo.getInfoDate());
			day.setText(days);
			title.setText(eventInfo.getInfoName());
			final String con = eventInfo.getInfoDescription();
			// Newlines become <br> before the HTML pass, so line breaks survive conversion to
			// plain text.
			String replace = con.replace("\n", "<br>");
			description.setText(Html.fromHtml(replace).toString());
			// Descriptions of under 90 characters show in full with no toggle. Longer ones start
			// collapsed to one line, with a toggle that expands or collapses them.
			if(con.length()<90){
				descriptions.setVisibility(View.GONE);
			}else{
				descriptions.setVisibility(View.VISIBLE);
				description.setLines(1);
				descriptions.setOnClickListener(new View.OnClickListener() {
					boolean expanded = false;
						
						@Override
						public void onClick(View v) {
							// Each listener keeps its own expanded flag, starting collapsed. A new
							// listener is attached on every bind, so the state resets when a row
							// is rebound.
							if(!expanded){
								description.setEllipsize(null);
								description.setSingleLine(false);
								descriptions.setText("收起");
								//记录展开前的位置
								if(con.length()>320){
								itemPosition = storelistView.getFirstVisiblePosition();
								}
								
								expanded=true;
							}else{
								description.setEllipsize(TextUtils.TruncateAt.END);
								description.setLines(1);
								descriptions.setText("查看全文");
								if(con.length()>320){
								storelistView.setSelection(itemPosition);
								}
								expanded=false;
							}
						}
					});
			}
			
		    // Thumbnail and full-size paths are arrays in matching order. The pager receives both,
		    // plus the index that was tapped.
		    final String[] imageThumbnailPath = Constants.convertImageUrl(eventInfo.getInfoImageThumbnail()); 
			final String[] imagePath = Constants.convertImageUrl(eventInfo.getInfoImage());
			if(imagePath!=null){
				// getEventHistory splits an empty image string into a single "", so [""] means the
				// event has no images and the grid is hidden.
				if(imagePath.length == 1 && imagePath[0].equals("")){
					history_gridview.setVisibility(View.GONE);
				}else{
					history_gridview.setVisibility(View.VISIBLE);
				}
				MyImageAdapter imageAdapter = new MyImageAdapter(context,imageThumbnailPath, history_gridview,0);
				history_gridview.setAdapter(imageAdapter);
				history_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					 
		            @Override
		            public void onItemClick(AdapterView<?> parent, View view,
		                    int position, long id) {
		            	startImagePagerActivity(imageThumbnailPath, imagePath, position);
		            }
		        });
			}
			return convertView;
		}
		
		/**
		 * Takes the text between the first and last hyphen of the formatted date string as the
		 * month.
		 */
		public String dateFormateMonth(Date date) {
			String d = Constants.dateFormateYMDay(date);
			return d.substring(d.indexOf("-") + 1,d.lastIndexOf("-"));
		}
		
		/**
		 * Takes everything after the last hyphen of the formatted date string as the day.
		 */
		public String dateFormateDay(Date date) {
			String d = Constants.dateFormateYMDay(date);
			return d.substring(d.lastIndexOf("-") + 1,d.length());
		}
		private void startImagePagerActivity(String[] imageThumbnailPaths,String[] imagePaths,int position) {
	        Intent intent = new Intent(context, ImagePagerActivity.class);
	        intent.putExtra(Constants.Extra.IMAGE_THUMBNAILS, imageThumbnailPaths);
	        intent.putExtra(Constants.Extra.IMAGES, imagePaths);
	        intent.putExtra(Constants.Extra.IMAGE_POSITION, position);
	        context.startActivity(intent);
	    }

		/**
		 * Called after a like or unlike task ends. It shows the server message, then blocks on the
		 * task result and, on success, flips the selected event's like state locally.
		 */
		public void updateLikeWidgets(){
			String toastString = getToastString();
			Toast.makeText(context, toastString, Toast.LENGTH_SHORT).show();
			EventInfo eventSelect = mEventList.get(selectIndex);
			try {
				// get() waits for the task to finish, so this must run only once the task has
				// completed, or it would block the caller.
				Boolean result = asyncStoreClickLike.get();
				if(result){
					ArrayList<String> likeUserAccountList = eventSelect.getLikeUserAccountList();
					ArrayList<String> likeUserList = eventSelect.getLikeList();
					String account = Constants.USER_ACCOUNT;
					String userName = Constants.USER_NICK_NAME;
					// Both lists were filled in the same order in getEventHistory, so the
					// account's index also locates the matching nickname.
					int accountIndex = likeUserAccountList.indexOf(account);
					if(!eventSelect.isLike()){
						eventSelect.setLike(true);
						likeUserAccountList.add(account);
						likeUserList.add(userName);
					}else if(eventSelect.isLike()){
						eventSelect.setLike(false);
						// Unliking removes the entry at the current account's position from both
						// parallel lists.
						likeUserAccountList.remove(accountIndex);
						likeUserList.remove(accountIndex);
					}
					eventSelect.setLikeList(likeUserList);
					eventSelect.setLikeUserAccountList(likeUserAccountList);
					eventInfo =eventSelect;
					// Removing and reinserting at the same index keeps the list order while
					// storing the changed event.
					mEventList.remove(selectIndex);
					mEventList.add(selectIndex, eventSelect);

				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			// Refreshes the rows even when the task failed, so the view matches the list contents.
			notifyDataSetChanged();
		}
	}
	/**-------------------------------------------------------
	 * 
	 * 1.获取历史活动列表数组
	 * @param companyKey
	 */


	private ArrayList<EventInfo> getEventHistory(String companyKey, int pageNo){
		// Requests one page of events for the company and maps each row to an EventInfo. It
		// returns an empty list when there is no response, and the events parsed so far when JSON
		// or date parsing fails.
		ArrayList<EventInfo> historyEventList = new ArrayList<EventInfo>();
		Map<String,String> paramsHashMap = new HashMap<String, String>();
		paramsHashMap.put("pageNo", String.valueOf(pageNo));
		paramsHashMap.put("companyKey", companyKey);
		JSONArray responseArray = mConnect.getResponseJSONArrayByPost(getEventHistoryUrl, paramsHashMap,"UTF-8");
		if (responseArray == null) {//服务器无响应
			return historyEventList;
		}
		JSONArray arrayHistory = new JSONArray();
		try {
			// The event rows are taken from element 3 of the response.
			arrayHistory = new JSONArray(responseArray.get(3).toString());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			//有效response
			for(int i=0;i<arrayHistory.length();i++){
				// Each event is a positional array: 0 key, 1 name, 2 shop key, 3 shop name, 5
				// description, 7 date, 10 images, 12 likes.
				JSONArray arrayHistoryEvent = new JSONArray(arrayHistory.get(i).toString());
				EventInfo eventInfo = new EventInfo();
				eventInfo.setInfoKey(arrayHistoryEvent.getString(0));
				eventInfo.setInfoName(arrayHistoryEvent.getString(1));
				eventInfo.setShopKey(arrayHistoryEvent.getString(2));
				eventInfo.setShopName(arrayHistoryEvent.getString(3));
				eventInfo.setInfoDescription(arrayHistoryEvent.getString(5));
				JSONArray arrayImage = arrayHistoryEvent.getJSONArray(10);
				String imageString = "";
				String imageThumbnailString = "";
				for(int j=0;j<arrayImage.length();j++){
					if(j!=0){
						imageString = imageString +",";
						imageThumbnailString = imageThumbnailString + ",";
					}
					// Each image entry is a pair: index 0 is the thumbnail and index 1 is the full
					// image. Both are joined with commas so they can be split into arrays.
					imageString = imageString + arrayImage.getJSONArray(j).getString(1);
					imageThumbnailString = imageThumbnailString + arrayImage.getJSONArray(j).getString(0);
				}
				// Splitting an empty string yields [""], which is the no-image case checked in
				// getView.
				eventInfo.setInfoImage(imageString.split(","));
				eventInfo.setInfoImageThumbnail(imageThumbnailString.split(","));
				// Dates must match yyyy-MM-dd; a mismatch raises ParseException and ends the page
				// early.
				Date eventDate = sdf.parse(arrayHistoryEvent.getString(7));
				eventInfo.setInfoDate(eventDate);
				// Likes are objects with userName and account, collected into two parallel lists
				// in the same order.
				JSONArray eventLikeArray = arrayHistoryEvent.getJSONArray(12);
				ArrayList<String> likeUserNameList = new ArrayList<String>();
				ArrayList<String> likeUserAccountList = new ArrayList<String>();
				for(int m=0;m<eventLikeArray.length();m++){
					JSONObject likeObject = eventLikeArray.getJSONObject(m);
					String likeUserName = likeObject.getString("userName");
					String likeUserAccount = likeObject.getString("account");
					likeUserNameList.add(likeUserName);
					likeUserAccountList.add(likeUserAccount);
				}
				eventInfo.setLikeList(likeUserNameList);
				eventInfo.setLikeUserAccountList(likeUserAccountList);//账号列表
				// The like button's initial state depends on whether the current account is among
				// the likers.
				if(likeUserAccountList.contains(Constants.USER_ACCOUNT)){
					eventInfo.setLike(true);
				}else{
					eventInfo.setLike(false);
				}
				historyEventList.add(eventInfo);
			}
			return historyEventList;
		} catch (JSONException e) {
			// After a failure, the events added before the bad row are still returned.
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return historyEventList;
	}
	
	/**
	 * 2.删除活动
	 * @param sessionId
	 * @param eventKey
	 * @return
	 */
	private  boolean deleteEvent(String sessionId,String eventKey){
		// Sends the event key as keyCodes together with the session. Element 0 of the response is
		// the result code and element 1 is the message, which is saved to mToastString.
		Map<String,String> paramsHashMap = new HashMap<String, String>();
		paramsHashMap.put("keyCodes", eventKey);
		paramsHashMap.put("sessionId", sessionId);
		JSONArray responseArray =  mConnect.getResponseJSONArrayByPost(delEventUrl, paramsHashMap,"UTF-8");
		if (responseArray == null) {//服务器无响应
			return false;
		}
		try {
			int result = responseArray.getInt(0);
			mToastString = responseArray.getString(1);
			// Only result 1 counts as success; any other code or a parse error returns false.
			if(result==1){
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * 3.获取活动的赞列表
	 * 
	 * @param eventKey
	 * @return
	 */
	private ArrayList<String> getEventLikeList(String eventKey, String sessionId) {
		// Fetches page 1 of the like list for one event and collects element 1 of each row.
		ArrayList<String> eventLikeList = new ArrayList<String>();
		Map<String, String> paramsHashMap = new HashMap<String, String>();
		paramsHashMap.put("pageNo", "1");
		paramsHashMap.put("productKey", eventKey);
		paramsHashMap.put("sessionId", sessionId);
		JSONArray responseArray = mConnect.getResponseJSONArrayByPost(
				getLikeListUrl, paramsHashMap, "UTF-8");
		if (responseArray == null) {//服务器无响应
			return eventLikeList;
		}
		JSONArray arrayLike = new JSONArray();
		try {
			// Returns an empty list when there is no response, and a partial list if a row fails
			// to parse.
			arrayLike = new JSONArray(responseArray.get(3).toString());
			for (int j = 0; j < arrayLike.length(); j++) {
				JSONArray nickNameArray = new JSONArray(arrayLike.get(j)
						.toString());
				String nickName = nickNameArray.get(1).toString();
				eventLikeList.add(nickName);
			}
			return eventLikeList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return eventLikeList;
	}
    
	/**
	 * 4.判断某用户是否已经赞过该活动
	 * @param eventKey
	 * @param sessionId
	 * @return
	 */
	public boolean alreadyLikeTheEvent(String eventKey, String sessionId){
		// Returns true as soon as any string from getEventLikeList equals the current account.
		boolean alreadyLike = false;
		ArrayList<String> likeList = getEventLikeList(eventKey, sessionId);
		String userAccount = Constants.USER_ACCOUNT;
		for(String likeAccount:likeList){
			if(userAccount.equals(likeAccount)){
				alreadyLike = true;
				break ;
			}
		}
		return alreadyLike;
	}
	/**
	 * 5.某用户赞该活动
	 * @param eventKey
	 * @param sessionId
	 * @return
	 */
	public boolean likeTheEvent(String eventKey, String sessionId){
		// Posts a like for the event. It succeeds only when element 0 reads "1", and it keeps
		// element 1 as the message text.
		Map<String, String> paramsHashMap = new HashMap<String, String>();
		paramsHashMap.put("productKey", eventKey);
		paramsHashMap.put("sessionId", sessionId);
		JSONArray responseArray = mConnect.getResponseJSONArrayByPost(likeTheEventUrl, paramsHashMap,"UTF-8");
		if (responseArray == null) {//服务器无响应
			return false;
		}
		try {
			String result = responseArray.get(0).toString();
			mToastString = responseArray.getString(1);
			if(result.equals("1")){
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * 6.去除赞
	 * @param eventKey
	 * @param sessionId
	 * @return
	 */
	public boolean removeLike(String eventKey, String sessionId){
		// Posts removal of a like, using the same response handling as likeTheEvent.
		Map<String, String> paramsHashMap = new HashMap<String, String>();
		paramsHashMap.put("productKey", eventKey);
		paramsHashMap.put("sessionId", sessionId);
		JSONArray responseArray = mConnect.getResponseJSONArrayByPost(removeLikeUrl, paramsHashMap,"UTF-8");
		if (responseArray == null) {//服务器无响应
			return false;
		}
		try {
			String result = responseArray.get(0).toString();
			mToastString = responseArray.getString(1);
			if(result.equals("1")){
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 7.将某活动添加到我的收藏
	 * @param eventKey
	 * @param sessionId
	 * @return
	 */
	public boolean addToFavorites(String eventKey, String sessionId){
		// Posts the event to favourites. Element 1 of the response becomes the toast text that
		// handler shows in its favourite branch.
		Map<String, String> paramsHashMap = new HashMap<String, String>();
		paramsHashMap.put("productKey", eventKey);
		paramsHashMap.put("sessionId", sessionId);
		JSONArray responseArray = mConnect.getResponseJSONArrayByPost(addToFavoritesUrl, paramsHashMap,"UTF-8");
		if (responseArray == null) {//服务器无响应
			return false;
		}
		try {
			String result = responseArray.get(0).toString();
			mToastString = responseArray.getString(1);
			if(result.equals("1")){
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 marks the login launches from the row buttons; result code 2 is treated
		// as a successful login.
		if(requestCode==1 && resultCode==2){
			Toast.makeText(StoreEventHistoryActivity.this, "登陆成功", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Read by the adapter after a like task so it can show the server's message.
	 */
	public String getToastString() {
		return mToastString;
	}
	public void setToastString(String mToastString) {
			this.mToastString = mToastString;
	}

	@Override
	protected void onResume() {
		// Picks up a session created elsewhere, such as after login, for the next delete or
		// favourite.
		mSessionId = Constants.SESSION_ID;
		// A different account means the like flags may be wrong, so page 1 is reloaded and the new
		// account is recorded.
		if(!userAccount.equals(Constants.USER_ACCOUNT)){
    	new Thread(this.runnableGetEventHistory).start();
    	userAccount = Constants.USER_ACCOUNT;
		}
		super.onResume();
	}
	
	
}
