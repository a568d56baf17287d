/*
 * Shows the signed-in user's favorite events in a list that is fetched page by page over HTTP POST
 * and parsed from positional JSON arrays into EventInfo objects. All network work runs on plain
 * background threads. Each of those threads ends by posting a Message to the handler, which
 * updates the list, the adapter and the dialogs on the UI thread. onResume starts the first page
 * load while the list is empty, scrolling to the bottom while idle fetches the next page, and each
 * row's delete button queues its event and starts a removal thread. Every server reply's message
 * text is kept in mToastString, and a text containing the login prompt opens LoginActivity.
 */
package com.galrera.industriesalliance;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as its own listener for row clicks and for the back image.
 */
public class MyFavoritesActivity extends Activity implements
		OnItemClickListener, OnClickListener {
	/**
	 * What codes the handler switches on: first page loaded, extra page loaded, delete finished;
	 * they only need to differ.
	 */
	private final int MSG_GET_FAVOURITE_FINISH = 1;
	private final int MSG_LOAD_FAVOURITE_FINISH=3;
	private final int MSG_DEL_FAVOURITE_FINISH = 2;

	/**
	 * Both endpoints take form parameters including sessionId and answer with a JSON array whose
	 * index 1 holds a message text.
	 */
	private final String getMyFavoritesUrl = "http://ecsp.example/ecsp/mobile/getFavoritesList";
	private final String delFavouriteUrl = "http://ecsp.example/ecsp/mobile/delFavorites";

	private ImageView image_return;
	ListView favorties_listview;
	/**
	 * Last message text from any server reply; it is written on worker threads and read in the
	 * handler, and starts empty so the contains() checks never see null.
	 */
	private String mToastString = "";
	private String mSessionId;
	/**
	 * Each delete click adds one event and starts one thread that polls one, so several deletes
	 * can be in flight without sharing a single field.
	 */
	private ConcurrentLinkedQueue<EventInfo> delInfos = new ConcurrentLinkedQueue<EventInfo>(); // 待删除的收藏，每个删除线程取一个
	private HttpConnect mConnect;
	private FavortiesAdapter mAdapter;
	private MyProgressDialog myProgressDialog;
	/**
	 * First visible list position, saved when a long description is expanded and restored when it
	 * is collapsed.
	 */
	private int id=0;
	/**
	 * The first-page thread replaces this list, and the adapter built afterwards holds the same
	 * reference, so later appends and removals show after notifyDataSetChanged.
	 */
	ArrayList<EventInfo> infoList = new ArrayList<EventInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_favorites);
		favorties_listview = (ListView) findViewById(R.id.favorties_listview);
		
		// onScroll records whether the last row is visible, and when scrolling stops there with at
		// least five favorites loaded, the next page is requested. For example, with 10 rows,
		// first visible 6 and 4 visible, 6 + 4 == 10, so isLoad is true.
		favorties_listview.setOnScrollListener(new OnScrollListener()
	    {

	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState)
	        {
	            if (isLoad && scrollState == SCROLL_STATE_IDLE&&infoList.size()>=5)
	            {
	                loadData();
	            }

	        }

	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	        {
	            isLoad = (firstVisibleItem + visibleItemCount == totalItemCount);
	        }
	    });
		image_return = (ImageView) findViewById(R.id.image_return);
		image_return.setOnClickListener(this);

		mSessionId = Constants.SESSION_ID;
		
	}
	 boolean isLoad=false;
	 /**
	  * The last page requested; page 1 comes from the first load, so the first scroll load asks
	  * for page 2.
	  */
	 int pageNo=1;
	 private ProgressDialog dialog=null;
	 /**
	  * Shows a progress dialog, then fetches the next page on a worker thread; the result travels
	  * back in msg.obj so the list is only changed on the UI thread.
	  */
	 private void loadData(){
		 dialog=new ProgressDialog(this);
		 dialog.setTitle("提示");
		 dialog.setMessage("正在加载...");
		 dialog.show();
		 new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Incremented before the request, so a page that comes back empty still
					// advances the counter.
					pageNo++;
					ArrayList<EventInfo> infoLists= getFavoriteEvents(mSessionId,pageNo);
					Message msg =new Message();
					msg.what=MSG_LOAD_FAVOURITE_FINISH;
					msg.obj = infoLists; // 在UI线程中加入列表
					handler.sendMessage(msg);
				}
			}).start();
	 }
	
	/**
	 * Get favorite events by session id and page number
	 * 
	 * @param sessionId
	 * @param pageNo
	 */
	private ArrayList<EventInfo> getFavoriteEvents(String sessionId, int pageNo) {
		// Always returns a list, empty when there is no response; on a JSON or date parse failure
		// it returns the events parsed before the failing row.
		ArrayList<EventInfo> favoriteEvents = new ArrayList<EventInfo>();
		Map<String, String> paramsHashMap = new HashMap<String, String>();
		paramsHashMap.put("pageNo", pageNo + "");
		paramsHashMap.put("sessionId", sessionId);
		JSONArray responseArray = mConnect.getResponseJSONArrayByPost(
				getMyFavoritesUrl, paramsHashMap, "UTF-8");
		if (responseArray == null) {
			return favoriteEvents;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		try {
			// Index 1 of the reply is the message text and index 3 is a JSON string holding the
			// event rows.
			mToastString = responseArray.getString(1);
			JSONArray arrayFavorites = new JSONArray(responseArray.get(3)
					.toString());
			for (int i = 0; i < arrayFavorites.length(); i++) {
				// Each event row is positional: 0 key, 1 name, 2 shop name, 4 description, 6 date,
				// 9 image pairs, 10 shop data with the key at 0 and the logo at 2.
				JSONArray arrayFavoriteEvent = arrayFavorites.getJSONArray(i);
				EventInfo favEventInfo = new EventInfo();
				favEventInfo.setInfoKey(arrayFavoriteEvent.getString(0));
				favEventInfo.setInfoName(arrayFavoriteEvent.getString(1));
				favEventInfo.setShopName(arrayFavoriteEvent.getString(2));
				favEventInfo.setInfoDescription(arrayFavoriteEvent.getString(4));
				JSONArray arrayImage = arrayFavoriteEvent.getJSONArray(9);
				String imageString = "";
				String imageThumbnailString = "";
				// Each image entry holds the thumbnail at 0 and the full image at 1; both are
				// joined with commas and split again, so two images give "t0,t1" and then two
				// entries, while no images yield a single empty entry, which getView treats as
				// having no pictures.
				for (int j = 0; j < arrayImage.length(); j++) {
					if (j != 0) {
						imageString += ",";
						imageThumbnailString += ",";
					}
					imageString += arrayImage.getJSONArray(j).getString(1);
					imageThumbnailString += arrayImage.getJSONArray(j)
							.getString(0);
				}
				favEventInfo.setInfoImage(imageString.split(","));
				favEventInfo.setInfoImageThumbnail(imageThumbnailString
						.split(","));
				// Dates must match yyyy-MM-dd HH:mm:ss; a mismatch throws ParseException and ends
				// the loop.
				Date eventDate = sdf.parse(arrayFavoriteEvent.getString(6));
				favEventInfo.setInfoDate(eventDate);
				String merchantLogoUrl = arrayFavoriteEvent.getJSONArray(10)
						.getString(2);
				favEventInfo.setShopLogo(merchantLogoUrl);
				favEventInfo.setShopKey(arrayFavoriteEvent.getJSONArray(10).getString(0));

				favoriteEvents.add(favEventInfo);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return favoriteEvents;
	}

	/**
	 * Returns true only when the reply's first element is 1; a missing or malformed reply counts
	 * as failure. The message text is stored for the handler's toast.
	 */
	private boolean deleteFavourite(String key, String sessionId) {
		boolean success = true;
		Map<String, String> paramsHashMap = new HashMap<String, String>();
		paramsHashMap.put("keyCodes", key);
		paramsHashMap.put("sessionId", sessionId);
		JSONArray responseArray = mConnect.getResponseJSONArrayByPost(
				delFavouriteUrl, paramsHashMap, "UTF-8");
		if (responseArray == null) {
			return false;
		}
		try {
			int result = responseArray.getInt(0);
			mToastString = responseArray.getString(1);
			System.out.println("result---" + result);
			if (result == 1)
				return success;
			else
				return false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Runs on the thread that created the activity, so all list, adapter and dialog updates happen
	 * here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// First page: the worker has already replaced infoList, so a new adapter is built
			// around it; a login prompt also opens LoginActivity, but the list is still set.
			if (msg.what == MSG_GET_FAVOURITE_FINISH) {
				System.out.println("wu===" + mToastString);
				if (mToastString.contains("请先登录")) {
					Toast.makeText(MyFavoritesActivity.this, mToastString,
							Toast.LENGTH_LONG).show();
					System.out.println("QQ=" + mToastString);
					Intent to_login = new Intent(MyFavoritesActivity.this,
							LoginActivity.class);
					startActivity(to_login);
				}
				openProDialog(false);
				setFavortiesAdapter(infoList);
			} else if (msg.what == MSG_DEL_FAVOURITE_FINISH) {
				// msg.obj is the very EventInfo object taken from the list, so remove() matches
				// that row; on failure the row stays.
				boolean isDelSuccess = msg.getData().getBoolean("isDelSuccess");
				if (isDelSuccess) {
					Toast.makeText(getApplicationContext(), mToastString,
							Toast.LENGTH_SHORT).show();
					System.out.println("删除成功！");
					infoList.remove(msg.obj);
					mAdapter.notifyDataSetChanged();
				}
				if (mToastString.contains("请先登录")) {
					System.out.println("QQ=" + mToastString);
					Intent to_login = new Intent(MyFavoritesActivity.this,
							LoginActivity.class);
					startActivity(to_login);
				}
			}
			// Appends the next page to the list the adapter already shows; an empty page leaves it
			// unchanged.
			if(msg.what==MSG_LOAD_FAVOURITE_FINISH){
				dialog.dismiss();
				if (mToastString.contains("请先登录")) {
					System.out.println("QQ=" + mToastString);
					Intent to_login = new Intent(MyFavoritesActivity.this,
							LoginActivity.class);
					startActivity(to_login);
				}
				
				infoList.addAll((ArrayList<EventInfo>) msg.obj);
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Creates the HttpConnect that loadData also uses; loadData only fires after this first load
	 * has filled at least five rows.
	 */
	private Runnable runnableGetFavouriteList = new Runnable() {

		@Override
		public void run() {
			mConnect = new HttpConnect();
			infoList = getFavoriteEvents(mSessionId, 1);
			Message msg = new Message();
			msg.what = MSG_GET_FAVOURITE_FINISH;
			handler.sendMessage(msg);
		}
	};

	private Runnable runnableRemoveFavourite = new Runnable() {
		@Override
		public void run() {
			mConnect = new HttpConnect();
			// One thread is started per added event, so each poll finds an entry, though not
			// necessarily the one its click added.
			EventInfo delInfo = delInfos.poll();
			String key = delInfo.getInfoKey();
			boolean isDelSuccess = deleteFavourite(key, mSessionId);

			Message msg = new Message();
			msg.what = MSG_DEL_FAVOURITE_FINISH;
			msg.obj = delInfo;
			msg.getData().putBoolean("isDelSuccess", isDelSuccess);
			System.out.println("aaaa" + isDelSuccess);
			handler.sendMessage(msg);
		}
	};

	/**
	 * Building a new adapter replaces any earlier one on the list view.
	 */
	private void setFavortiesAdapter(ArrayList<EventInfo> infos) {
		mAdapter = new FavortiesAdapter(this, infos);
		favorties_listview.setAdapter(mAdapter);
		favorties_listview.setOnItemClickListener(this);
	}

	/**
	 * Shares the list passed in rather than copying it.
	 */
	class FavortiesAdapter extends BaseAdapter {
		Context context;
		LayoutInflater layoutInflater;
		ArrayList<EventInfo> arrayList;
		EventInfo info;

		public FavortiesAdapter(Context context, ArrayList<EventInfo> arrayList) {
			this.context = context;
			this.layoutInflater = LayoutInflater.from(context);
			this.arrayList = arrayList;
		}

		@Override
		public int getCount() {
			return arrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return arrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled, so every state one row may change, such as visibility, line count,
		 * listeners and toggle text, is set again here for the new position.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			info = arrayList.get(position);
			// The listeners capture index because info is a field that later getView calls
			// overwrite.
			final int index = position;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(
						R.layout.itme_my_favorites_listview, null);
				holder.favorites_user_img = (ImageView) convertView
						.findViewById(R.id.favorites_user_img);
				holder.favorites_store_name = (TextView) convertView
						.findViewById(R.id.favorites_store_name);
				holder.favorites_date = (TextView) convertView
						.findViewById(R.id.favorites_date);
				holder.favorites_content = (TextView) convertView
						.findViewById(R.id.favorites_content);
				holder.favorites_contents = (TextView) convertView
						.findViewById(R.id.favorites_contents);
				holder.favorties_gridview = (MyGridView) convertView
						.findViewById(R.id.favorties_gridview);
				holder.favorites_dele = (ImageView) convertView
						.findViewById(R.id.favorites_dele);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The placeholder is set first so a recycled row does not show the previous shop's
			// logo while the new one loads.
			holder.favorites_user_img.setImageResource(R.drawable.store_img);
			String shopLogoUrl = info.getShopLogo();
			Log.i("Log_Message", "shopLogoUrl=" + shopLogoUrl);

			/** Fetch remote image by url */
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
			imageLoader.displayImage(shopLogoUrl, holder.favorites_user_img,
					Constants.options);

			holder.favorites_user_img.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String companyName = arrayList.get(index).getShopName();
					String companyKey = arrayList.get(index).getShopKey();
					String shopLogo = arrayList.get(index).getShopLogo();
					Intent intent = new Intent(context,
							StoreEventHistoryActivity.class);
					intent.putExtra("companyName", companyName);
					intent.putExtra("companyKey", companyKey);
					intent.putExtra("shopLogoUrl", shopLogo);
					Toast.makeText(context.getApplicationContext(),
							companyName, Toast.LENGTH_LONG).show();
					context.startActivity(intent);
				}
			});

			holder.favorites_store_name.setText(info.getInfoName());
			holder.favorites_date.setText(Constants.dateFormate(info
					.getInfoDate()));

			/*
			 * 判断文字不足一行
			 */
			final String con = info.getInfoDescription();

			holder.favorites_content.setText(Html.fromHtml(
					con.replace("\n", "<br>")).toString());
			// Descriptions under 90 characters are shown whole with the toggle hidden, and longer
			// ones start as one line with the toggle. An empty description gets zero lines so it
			// takes no text height.
			if (con.length() < 90) {
				holder.favorites_contents.setVisibility(View.GONE);
				holder.favorites_content.setMaxLines(Integer.MAX_VALUE); // 复用的行可能被设为0行或1行
				if(con.length()==0){
					holder.favorites_content.setLines(0);
				}
			} else {
				holder.favorites_contents.setVisibility(View.VISIBLE);
				holder.favorites_contents.setText("查看全文"); // 复用的行可能是展开后的
				holder.favorites_content.setLines(1);
				final ViewHolder holder1=holder;
				holder.favorites_contents.setOnClickListener(new OnClickListener() {
					// expanded belongs to this listener, which is recreated on every getView, so a
					// reused row always starts collapsed.
					boolean expanded = false;
	
					@Override
					public void onClick(View v) {
						if (!expanded) {
							holder1.favorites_content.setEllipsize(null);
							holder1.favorites_content.setSingleLine(false);
							holder1.favorites_contents.setText("收起");
							// For texts over 320 characters, the first visible position is saved
							// on expand and restored on collapse, so the list returns to where it
							// was once the long row shrinks.
							if(con.length()>320){
								id=favorties_listview.getFirstVisiblePosition();
							}
							expanded = true;
						} else {
							holder1.favorites_content.setEllipsize(TruncateAt.END);
							// Collapsing shows three ellipsized lines, not the single line the row
							// started with.
							holder1.favorites_content.setLines(3);
							holder1.favorites_contents.setText("查看全文");
							if(con.length()>320){
								favorties_listview.setSelection(id);
							}
							expanded = false;
						}
					}
				});
			}
			final String[] imageThumbnails =info.getInfoImageThumbnail();
			final String[] images =Constants.convertImageUrl(info.getInfoImage());

			// A single empty image entry means the event had no images, so the grid is hidden; the
			// adapter is still replaced so a reused row does not keep old pictures.
			if (info.getInfoImage() != null) {
				if (info.getInfoImage().length == 1
						&& info.getInfoImage()[0].equals("")) {
					holder.favorties_gridview.setVisibility(View.GONE);
				} else {
					 holder.favorties_gridview.setVisibility(View.VISIBLE);
				}
				MyImageAdapter imageAdapter = new MyImageAdapter(context,
						Constants.convertImageUrl(imageThumbnails),
						holder.favorties_gridview, 0);
				holder.favorties_gridview.setAdapter(imageAdapter);
				holder.favorties_gridview
						.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// Passes both arrays and the tapped position so the pager opens on
								// that image.
								startImagePagerActivity(imageThumbnails, images,
										position);
							}
						});
			}

			/** Delete event when click delete button */
			holder.favorites_dele.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Queues this row's event and starts one removal thread for it; the row is
					// removed only after the server confirms.
					delInfos.add(arrayList.get(index));
					System.out.println("------删除--------");
					Toast.makeText(getApplicationContext(), "删除中,请稍后",
							Toast.LENGTH_LONG).show();
					new Thread(runnableRemoveFavourite).start();
				}
			});

			return convertView;
		}
		
		/**
		 * start ImagePagerActivity
		 * @param imageThumbnailPaths
		 * @param imagePaths
		 * @param position
		 */
		private void startImagePagerActivity(String[] imageThumbnailPaths,String[] imagePaths,
				int position) {
			Intent intent = new Intent(context, ImagePagerActivity.class);
			intent.putExtra(Constants.Extra.IMAGE_THUMBNAILS, imageThumbnailPaths);
			intent.putExtra(Constants.Extra.IMAGES, imagePaths);
			intent.putExtra(Constants.Extra.IMAGE_POSITION, position);
			context.startActivity(intent);
		}

		/**
		 * Cached child views, stored as the row's tag so recycled rows skip the findViewById
		 * lookups.
		 */
		public class ViewHolder {
			ImageView favorites_user_img;
			TextView favorites_store_name;
			TextView favorites_date;
			TextView favorites_content;
			TextView favorites_contents;
			MyGridView favorties_gridview;
			ImageView favorites_dele;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes infoList, the same list the adapter shows.
		Toast.makeText(this, infoList.get(position).getInfoName(), 300)
				.show();
	}

	@Override
	public void onClick(View v) {
		if (image_return == v) {
			finish();
		}
	}

	/**
	 * true shows a new MyProgressDialog, false closes the last one if any; it is used around the
	 * first page load.
	 */
	private void openProDialog(boolean flag) {
		if (flag == true) {
			myProgressDialog = new MyProgressDialog(this);
			myProgressDialog.showProgress("正在加载...");
		} else {
			if (myProgressDialog != null) {
				myProgressDialog.colseDialog();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The session id is read again on each resume, so coming back from LoginActivity picks up
		// the new one; the first page is fetched only while the list is empty.
		mSessionId = Constants.SESSION_ID;
		if (infoList.size() == 0) {
			openProDialog(true);
			new Thread(runnableGetFavouriteList).start();
		}
	}

	@Override
	protected void onDestroy() {
		// Both dialogs are closed so neither outlives the activity.
		openProDialog(false);
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onDestroy();
	}
}
