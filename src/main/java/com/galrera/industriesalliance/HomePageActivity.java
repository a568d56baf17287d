/*
 * Shows the event list from all merchants and routes the top buttons to filtering, notifications
 * and the user's centre. loadEventList shows a progress dialog and fetches and parses the list on
 * a worker thread; the handler on the main thread then closes the dialog and swaps in a new
 * adapter. The chosen business area key and the logged-in account are kept as state, and changing
 * either reloads the list. postEvent and its three public wrappers send like, unlike and favorite
 * requests and leave the server's message in mToastString for getToastString.
 */
package com.galrera.industriesalliance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galrera.industriesalliance.config.Constants;
import com.galrera.industriesalliance.https.HttpConnect;
import com.galrera.industriesalliance.model.EventInfo;
import com.galrera.industriesalliance.widget.MyProgressDialog;
import com.galrera.industriesalliance.widget.adapter.HomeInfoAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页：所有商户的活动列表
 */
public class HomePageActivity extends Activity implements View.OnClickListener {
	/**
	 * Request code for BusinessAreaSelectActivity, checked again in onActivityResult.
	 */
	private final int REQUEST_BUSINESS_AREA = 1;
	//获取活动列表
	private final String getEventListUrl = "http://shop-service.example/api/mobile/getProductFgList";
	//--赞某活动
	private final String likeTheEventUrl = "http://shop-service.example/api/mobile/setZanForProduct";
	//--取消对某活动的赞
	private final String removeLikeUrl = "http://shop-service.example/api/mobile/delZanProduct";
	//--将某活动添加到我的收藏
	private final String addToFavoritesUrl = "http://shop-service.example/api/mobile/setFavorites";
	private ListView listView;
	private HttpConnect mConnect = new HttpConnect();
	private MyProgressDialog myProgressDialog;
	private ArrayList<EventInfo> eventList = new ArrayList<EventInfo>();
	private String businessAreaKey = "";
	private String userAccount = "";
	private String mToastString = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_page);
		listView = (ListView) findViewById(R.id.homepage_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(HomePageActivity.this, EventDetailActivity.class);
				// Positions map straight into eventList, which the handler replaces with the
				// adapter's list on every load.
				intent.putExtra("eventKey", eventList.get(position).getInfoKey());
				startActivity(intent);
			}
		});
		findViewById(R.id.imagebutton_filtrate).setOnClickListener(this);
		findViewById(R.id.imagebutton_noti_img).setOnClickListener(this);
		findViewById(R.id.imagebutton_person_img).setOnClickListener(this);
		myProgressDialog = new MyProgressDialog(this);
		// Recording the account here keeps the first onResume from loading the list a second time.
		userAccount = Constants.USER_ACCOUNT;
		loadEventList();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imagebutton_filtrate:
			startActivityForResult(new Intent(this, BusinessAreaSelectActivity.class), REQUEST_BUSINESS_AREA);
			break;
		case R.id.imagebutton_noti_img:
			startActivity(new Intent(this, NotificationListAct.class));
			break;
		case R.id.imagebutton_person_img:
			// A SESSION_ID of a single space sends the user to log in. Otherwise USER_TYPE 1 opens
			// the merchant centre and any other type opens the personal centre.
			if (Constants.SESSION_ID.equals(" ")) {
				startActivity(new Intent(this, LoginActivity.class));
			} else if (Constants.USER_TYPE == 1) {
				startActivity(new Intent(this, MerchantCenterActivity.class));
			} else {
				startActivity(new Intent(this, PersonalCenterActivity.class));
			}
			break;
		default:
			break;
		}
	}

	private void loadEventList() {
		myProgressDialog.showProgress("正在加载...");
		new Thread(new Runnable() {
			public void run() {
				// The worker thread only produces the list; all view work waits for the handler on
				// the main thread.
				Message msg = new Message();
				msg.obj = getEventList();
				handler.sendMessage(msg);
			}
		}).start();
	}

	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			myProgressDialog.colseDialog();
			// The list is never null, because getEventList returns an empty or partial list when
			// the request or parsing fails.
			eventList = (ArrayList<EventInfo>) msg.obj;
			listView.setAdapter(new HomeInfoAdapter(HomePageActivity.this, eventList, listView));
		}
	};

	/**
	 * 获取活动列表(选了商圈时只取该商圈的)
	 */
	private ArrayList<EventInfo> getEventList() {
		ArrayList<EventInfo> list = new ArrayList<EventInfo>();
		Map<String, String> paramsHashMap = new HashMap<String, String>();
		// Only the first page is requested.
		paramsHashMap.put("pageNo", "1");
		// The area key is sent only once one has come back from BusinessAreaSelectActivity.
		if (!businessAreaKey.equals("")) {
			paramsHashMap.put("businessAreaKey", businessAreaKey);
		}
		JSONArray responseArray = mConnect.getResponseJSONArrayByPost(getEventListUrl, paramsHashMap, "UTF-8");
		try {
			// Element 3 of the reply holds the events. Each event is a positional array: indexes 0
			// to 5 give key, name, shop key, shop name, shop logo and description, 7 the date, 10
			// the images and 12 the likes. A null reply or any bad event throws into the catch,
			// which keeps the events already parsed.
			JSONArray arrayEvents = new JSONArray(responseArray.get(3).toString());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			for (int i = 0; i < arrayEvents.length(); i++) {
				JSONArray arrayEvent = arrayEvents.getJSONArray(i);
				EventInfo eventInfo = new EventInfo();
				eventInfo.setInfoKey(arrayEvent.getString(0));
				eventInfo.setInfoName(arrayEvent.getString(1));
				eventInfo.setShopKey(arrayEvent.getString(2));
				eventInfo.setShopName(arrayEvent.getString(3));
				eventInfo.setShopLogo(arrayEvent.getString(4));
				eventInfo.setInfoDescription(arrayEvent.getString(5));
				JSONArray arrayImage = arrayEvent.getJSONArray(10);
				String imageString = "";
				String imageThumbnailString = "";
				// Each image entry is a pair whose element 1 is the full image and element 0 its
				// thumbnail; both are joined with commas and split back into arrays. Example:
				// [["t1","f1"],["t2","f2"]] gives images {"f1","f2"} and thumbnails {"t1","t2"}.
				for (int j = 0; j < arrayImage.length(); j++) {
					if (j != 0) {
						imageString = imageString + ",";
						imageThumbnailString = imageThumbnailString + ",";
					}
					imageString = imageString + arrayImage.getJSONArray(j).getString(1);
					imageThumbnailString = imageThumbnailString + arrayImage.getJSONArray(j).getString(0);
				}
				eventInfo.setInfoImage(imageString.split(","));
				eventInfo.setInfoImageThumbnail(imageThumbnailString.split(","));
				// The date must be in yyyy-MM-dd form; anything else throws and stops the parse at
				// this event.
				eventInfo.setInfoDate(sdf.parse(arrayEvent.getString(7)));
				JSONArray eventLikeArray = arrayEvent.getJSONArray(12);
				ArrayList<String> likeUserNameList = new ArrayList<String>();
				ArrayList<String> likeUserAccountList = new ArrayList<String>();
				for (int m = 0; m < eventLikeArray.length(); m++) {
					JSONObject likeObject = eventLikeArray.getJSONObject(m);
					likeUserNameList.add(likeObject.getString("userName"));
					likeUserAccountList.add(likeObject.getString("account"));
				}
				eventInfo.setLikeList(likeUserNameList);
				eventInfo.setLikeUserAccountList(likeUserAccountList);
				// The event counts as liked by the current user when their account appears among
				// the liking accounts.
				eventInfo.setLike(likeUserAccountList.contains(Constants.USER_ACCOUNT));
				list.add(eventInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 发送活动操作请求，记下返回的提示
	 */
	private boolean postEvent(String url, String eventKey, String sessionId) {
		Map<String, String> paramsHashMap = new HashMap<String, String>();
		paramsHashMap.put("productKey", eventKey);
		paramsHashMap.put("sessionId", sessionId);
		// Runs synchronously, so the caller's thread blocks until the request finishes or times
		// out.
		JSONArray responseArray = mConnect.getResponseJSONArrayByPost(url, paramsHashMap, "UTF-8");
		try {
			// Element 1 is the server's message and element 0 the status; only a status of "1"
			// counts as success. A null reply throws, so mToastString becomes the network error
			// text and false is returned.
			mToastString = responseArray.getString(1);
			return responseArray.get(0).toString().equals("1");
		} catch (Exception e) {
			mToastString = "网络错误";
		}
		return false;
	}

	/** 赞某活动 */
	public boolean likeTheEvent(String eventKey, String sessionId) {
		return postEvent(likeTheEventUrl, eventKey, sessionId);
	}

	/** 去除赞 */
	public boolean removeLike(String eventKey, String sessionId) {
		return postEvent(removeLikeUrl, eventKey, sessionId);
	}

	/** 将某活动添加到我的收藏 */
	public boolean addToFavorites(String eventKey, String sessionId) {
		return postEvent(addToFavoritesUrl, eventKey, sessionId);
	}

	/**
	 * Holds the message of the most recent postEvent call only.
	 */
	public String getToastString() {
		return mToastString;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled selection leaves the current filter and list untouched.
		if (requestCode == REQUEST_BUSINESS_AREA && resultCode == RESULT_OK) {
			businessAreaKey = data.getStringExtra("businessAreaKey");
			loadEventList();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads when the account changed while this screen was in the background, such as after
		// logging in, so the like flags match the new user.
		if (!userAccount.equals(Constants.USER_ACCOUNT)) {
			userAccount = Constants.USER_ACCOUNT;
			loadEventList();
		}
	}
}
