/*
 * Adapter that turns a list of EventInfo posts into home-page ListView rows inside
 * HomePageActivity. getView builds every row from scratch: shop name, date, logo, a thumbnail grid
 * that opens a full-screen pager, a description with an expand/collapse toggle, and a summary of
 * who liked the post. The like button starts an AsyncClickLikes task. updateLikeWidgets then
 * blocks on that task's result and toggles the like state of the item at selectIndex, so it only
 * makes sense after a like click has set both selectIndex and asyncClickLike. The favourite button
 * calls HomePageActivity on a worker thread and reports back through handler. updateView redraws
 * only the like summary of one visible row.
 */
package com.galrera.industriesalliance.widget.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.galrera.industriesalliance.HomePageActivity;
import com.galrera.industriesalliance.ImagePagerActivity;
import com.galrera.industriesalliance.LoginActivity;
import com.galrera.industriesalliance.R;
import com.galrera.industriesalliance.StoreEventHistoryActivity;
import com.galrera.industriesalliance.async.AsyncClickLikes;
import com.galrera.industriesalliance.config.Constants;
import com.galrera.industriesalliance.https.CheckInternet;
import com.galrera.industriesalliance.model.EventInfo;
import com.galrera.industriesalliance.widget.MyGridView;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class HomeInfoAdapter extends BaseAdapter {
	/**
	 * Message code the favourite worker thread posts to handler when addToFavorites returns.
	 */
	private final int MSG_ADD_FAVOURITE_FINISH = 1;
	boolean isHave = false;
	/**
	 * Holds the same list object the caller passed in, so changes made here, such as in
	 * updateLikeWidgets, are visible to the caller and the reverse.
	 */
	public ArrayList<EventInfo> mEventList = new ArrayList<EventInfo>();
	/**
	 * Scratch reference reassigned by getView and by every click handler; handlers re-read the
	 * list by position instead of trusting its current value.
	 */
	private EventInfo mEventInfo = new EventInfo();

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	int index = 0;
	/**
	 * Scroll position remembered when a long description is expanded, and restored when it is
	 * collapsed again.
	 */
	int id;
	HomePageActivity pageActivity;

	ConnectivityManager connect;

	private String mToastString = "";
	ListView myListView;

	/**
	 * Position of the row last clicked for like or favourite; updateLikeWidgets uses it to find
	 * the item to change.
	 */
	private int selectIndex = 0;
	private AsyncClickLikes asyncClickLike;

	public HomeInfoAdapter(Activity context, ArrayList<EventInfo> eventList,
			ListView listView) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);

		pageActivity = (HomePageActivity) context;
		mEventList = eventList;
		myListView = listView;
		connect = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

	}

	@Override
	public int getCount() {
		return mEventList.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Returns the event's string form, not the EventInfo itself.
		return mEventList.get(arg0).toString();
	}

	@Override
	public long getItemId(int arg0) {
		// The position doubles as the id, so ids shift when items are inserted or removed.
		return arg0;

	}

	int xScroll, yScroll;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		mEventInfo = mEventList.get(position);

		// A new row is inflated on every call and convertView is ignored, so each row gets fresh
		// listeners and a fresh expanded flag.
		View itemView = mLayoutInflater.inflate(R.layout.itme_home_page, null);

		ImageView circle = (ImageView) itemView.findViewById(R.id.circle_img);

		TextView infoName = (TextView) itemView
				.findViewById(R.id.text_shop_name);

		ImageView imgHeadPortrait = (ImageView) itemView
				.findViewById(R.id.img_head_portrait);

		final TextView infoDescription = (TextView) itemView
				.findViewById(R.id.text_sinfo_description);
		final TextView infoDescriptions = (TextView) itemView
				.findViewById(R.id.text_sinfo_descriptions);
		TextView infoDate = (TextView) itemView.findViewById(R.id.text_info_date);

		final ImageView home_item_like = (ImageView) itemView
				.findViewById(R.id.home_item_like);

		// The heart icon reflects the stored isLike flag at bind time; updateLikeWidgets flips the
		// flag and notifyDataSetChanged redraws it.
		if (mEventInfo.isLike()) {
			home_item_like.setBackgroundResource(R.drawable.ic_home_itme_favour_yes);
		} else {
			home_item_like.setBackgroundResource(R.drawable.ic_home_itme_favour);
		}
		ImageButton imgBtnAddToFavorite = (ImageButton) itemView
				.findViewById(R.id.home_item_collect);

		final MyGridView gridView = (MyGridView) itemView
				.findViewById(R.id.home_item_gridview);

		RelativeLayout relativeLayout = (RelativeLayout) itemView
				.findViewById(R.id.layout_likes);

		pageActivity = (HomePageActivity) mContext;

		if (mEventInfo.getLikeList().size() > 0) {
			relativeLayout.setVisibility(View.VISIBLE);
			circle.setVisibility(View.VISIBLE);
			ArrayList<String> likes = mEventInfo.getLikeList();
			TextView textView = (TextView) itemView
					.findViewById(R.id.home_list_like);
			String liketext = "";
			// Up to four names are shown, and the fourth gets "...等" appended. Example with five
			// likes A to E: "A, B, C, D...等5人觉得很赞！". With two likes: "A, B2人觉得很赞！".
			for (int i = 0; i < likes.size() && i <= 3; i++) {
				if (i == 3) {
					liketext += likes.get(i) + "...等";
				} else {
					if (i != likes.size() - 1) {
						liketext += likes.get(i) + ", ";
					} else {
						liketext += likes.get(i);
					}
				}
			}
			liketext = liketext + likes.size() + "人觉得很赞！";
			textView.setText(liketext);
			SpannableStringBuilder builder = new SpannableStringBuilder(
					textView.getText().toString());
			// Walks the finished text and colours each comma black so the separators stand apart
			// from the names.
			for (int i = 0; i < builder.length(); i++) {
				if (liketext.charAt(i) == ',') {
					ForegroundColorSpan commaSpan = new ForegroundColorSpan(
							Color.BLACK);
					builder.setSpan(commaSpan, i, i + 1,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			textView.setText(builder);
		} else {
			relativeLayout.setVisibility(View.GONE);
			circle.setVisibility(View.GONE);
		}

		String[] imagePath = mEventInfo.getInfoImage();
		String[] imageThumbnailPath = mEventInfo.getInfoImageThumbnail();

		System.out.println("imagePath---" + imagePath.length);
		final String[] imagePaths = Constants.convertImageUrl(imagePath);
		final String[] imageThumbnailPaths = Constants
				.convertImageUrl(imageThumbnailPath);

		if (imagePath != null) {
			// An array holding one empty path hides the grid, but the adapter and click listener
			// are still attached below.
			if ((imagePath.length == 1) && imagePath[0].equals("")) {
				gridView.setVisibility(View.GONE);
			} else {
				gridView.setVisibility(View.VISIBLE);
			}
			// The grid shows thumbnails; a tap passes both thumbnail and full-size URL arrays so
			// the pager can open at the tapped index.
			MyImageAdapter imageAdapter = new MyImageAdapter(mContext,
					imageThumbnailPaths, gridView, 0);
			gridView.setAdapter(imageAdapter);
			gridView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					startImagePagerActivity(imageThumbnailPaths, imagePaths,
							position);
				}
			});
		}

		infoName.setText(mEventList.get(position).getInfoName());
		infoDate.setText(Constants.dateFormate(mEventInfo.getInfoDate()));

		String shopLogoUrl = mEventInfo.getShopLogo();
		// The logo loads through Universal Image Loader with the shared Constants.options; with no
		// URL, the bundled store image is shown instead.
		if (shopLogoUrl != null && !shopLogoUrl.equals("")) {
			final ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));

			imageLoader.displayImage(shopLogoUrl, imgHeadPortrait,
					Constants.options);
		} else {
			imgHeadPortrait.setBackgroundResource(R.drawable.store_img);
		}

		// Tapping the avatar opens that shop's event history, as long as the connectivity check
		// passes.
		imgHeadPortrait.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showStoreEventHistory(position);
			}
		});

		infoName.setText(mEventList.get(position).getInfoName());
		infoDate.setText(Constants.dateFormate(mEventInfo.getInfoDate()));
		final String dis = mEventList.get(position).getInfoDescription();

		String disReplace = dis.replace("\n", "<br>");
		// Under 60 characters only the text is shown; over 60 it is cut to three lines and the
		// toggle appears; an empty text hides both. A length of exactly 60 matches none of the
		// branches, so both views keep the visibility they were inflated with.
		if (dis.length() < 60 && dis.length() > 0) {

			infoDescriptions.setVisibility(View.GONE);
			infoDescription.setVisibility(View.VISIBLE);
		} else if (dis.length() > 60) {

			infoDescriptions.setVisibility(View.VISIBLE);
			infoDescription.setVisibility(View.VISIBLE);
			infoDescription.setLines(3);
			infoDescriptions.setOnClickListener(new OnClickListener() {
				// Per-row toggle state, kept inside this listener instance and lost when the row
				// is re-inflated.
				boolean expanded = false;

				@Override
				public void onClick(View v) {
					selectIndex = position;
					mEventInfo = mEventList.get(position);

					if (!expanded) {

						infoDescription.setEllipsize(null);
						infoDescription.setSingleLine(false);
						infoDescriptions.setText("收起");
						// Texts over 320 characters record the first visible position; shorter
						// ones record the selected position. On collapse the list jumps back to
						// that position, plus one in the long case.
						if (dis.length() > 320) {

							id = myListView.getFirstVisiblePosition();
						} else {

							id = myListView.getSelectedItemPosition();
						}
						expanded = true;
					} else {
						infoDescription
								.setEllipsize(TextUtils.TruncateAt.END);
						infoDescription.setLines(3);
						infoDescriptions.setText("查看全文");
						if (dis.length() > 320) {
							myListView.setSelection(id + 1);
						} else {

							myListView.setSelection(id);
						}
						expanded = false;
					}

				}
			});
		} else if (dis.length() == 0) {
			infoDescription.setVisibility(View.GONE);
			infoDescriptions.setVisibility(View.GONE);
		}

		// Newlines become <br> before Html.fromHtml, and the result is set as plain text, so
		// markup is stripped but line breaks survive.
		infoDescription.setText(Html.fromHtml(disReplace).toString());
		infoDate.setText(Constants.dateFormate(mEventInfo.getInfoDate()));

		home_item_like.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectIndex = position;
				mEventInfo = mEventList.get(position);
				// Liking needs a session. When SESSION_ID is the single-space value, the user is
				// sent to LoginActivity instead.
				if (Constants.SESSION_ID != " ") {
					if (mEventInfo.isLike()) { // 已经点赞 取消
						Toast.makeText(mContext, "取消赞", Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(mContext, "添加赞", Toast.LENGTH_SHORT)
								.show();
					}

					// The task runs only when CheckInternet reports a connection. Otherwise the
					// toast has already appeared, but nothing is sent.
					isHave = CheckInternet.checkHttp(mContext, connect);
					if (isHave) {
						// The adapter passes itself to the task together with the heart view.
						asyncClickLike = new AsyncClickLikes(pageActivity,
								home_item_like, HomeInfoAdapter.this);
						asyncClickLike.execute(mEventInfo);

					}

				} else if (Constants.SESSION_ID == " ") {
					Toast.makeText(mContext, "请先登录~", Toast.LENGTH_SHORT)
							.show();
					Intent toLogin = new Intent(mContext, LoginActivity.class);

					mContext.startActivity(toLogin);

				}
			}
		});

		imgBtnAddToFavorite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				selectIndex = position;
				mEventInfo = mEventList.get(position);
				// The same session and connectivity checks as the like button, after which
				// addToCollect does the work off the UI thread.
				if (Constants.SESSION_ID != " ") {
					Toast.makeText(mContext, "添加收藏,请稍后", Toast.LENGTH_SHORT)
							.show();

					isHave = CheckInternet.checkHttp(mContext, connect);

					if (isHave) {
						addToCollect(mEventInfo);
					}
				} else if (Constants.SESSION_ID == " ") {
					Toast.makeText(mContext, "请先登录~", Toast.LENGTH_SHORT)
							.show();
					Intent toLogin = new Intent(mContext, LoginActivity.class);
					mContext.startActivity(toLogin);
				}
			}
		});

		return itemView;
	}

	public void updateLikeWidgets() {
		// The status text comes from HomePageActivity. If it contains the login prompt "请先登录", the
		// login screen is opened as well.
		String toastString = pageActivity.getToastString();
		Toast.makeText(mContext, toastString, Toast.LENGTH_SHORT).show();
		if (toastString.contains("请先登录")) {
			System.out.println("QQ=" + toastString);
			Intent to_login = new Intent(mContext, LoginActivity.class);
			mContext.startActivity(to_login);
		}
		EventInfo eventSelect = mEventList.get(selectIndex);
		try {
			// get() blocks until the most recent AsyncClickLikes finishes and returns its Boolean
			// result. The like lists are changed only when that result is true.
			Boolean result = asyncClickLike.get();
			if (result) {
				ArrayList<String> likeUserAccountList = eventSelect
						.getLikeUserAccountList();
				ArrayList<String> likeUserList = eventSelect.getLikeList();
				String account = Constants.USER_ACCOUNT;
				String userName = Constants.USER_NICK_NAME;
				// The account list and the nickname list are parallel, so the account's index is
				// used to remove the matching nickname as well.
				int accountIndex = likeUserAccountList.indexOf(account);
				if (!eventSelect.isLike()) {
					eventSelect.setLike(true);
					likeUserAccountList.add(account);
					likeUserList.add(userName);
				} else if (eventSelect.isLike()) {
					eventSelect.setLike(false);
					likeUserAccountList.remove(accountIndex);
					likeUserList.remove(accountIndex);
				}
				eventSelect.setLikeList(likeUserList);
				eventSelect.setLikeUserAccountList(likeUserAccountList);
				mEventInfo = eventSelect;

				// The item is put back at the same index, and notifyDataSetChanged below redraws
				// it. That call runs even if get() threw.
				mEventList.remove(selectIndex);
				mEventList.add(selectIndex, eventSelect);
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		this.notifyDataSetChanged();
	}

	private void addToCollect(final EventInfo mEventInfo) {
		// addToFavorites runs on a new thread. Its status string is copied into mToastString
		// before the message is posted, so handler reads the value from this call.
		new Thread(new Runnable() {
			@Override
			public void run() {
				pageActivity.addToFavorites(mEventInfo.getInfoKey(),
						Constants.SESSION_ID);
				mToastString = pageActivity.getToastString();

				Message msg = new Message();
				msg.what = MSG_ADD_FAVOURITE_FINISH;
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Created without a Looper argument, so messages are handled on the thread that constructed
	 * the adapter, where the toasts and the login redirect run.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == MSG_ADD_FAVOURITE_FINISH) {
				Toast.makeText(mContext, mToastString, Toast.LENGTH_SHORT)
						.show();
			}
			// Checked for every message, not just the favourite-finished code.
			if (mToastString.contains("请先登录")) {
				System.out.println("Toast" + mToastString);
				Intent to_login = new Intent(mContext, LoginActivity.class);
				mContext.startActivity(to_login);
			}
		}
	};

	private void showStoreEventHistory(int index) {
		String companyName = mEventList.get(index).getShopName();
		String companyKey = mEventList.get(index).getShopKey();
		String logoUrl = mEventList.get(index).getShopLogo();
		Intent intent = new Intent(mContext, StoreEventHistoryActivity.class);
		intent.putExtra("companyName", companyName);
		intent.putExtra("companyKey", companyKey);
		intent.putExtra("canDelete", false);
		intent.putExtra("shopLogoUrl", logoUrl);
		// The store history screen opens only when the connectivity check passes; otherwise the
		// tap does nothing.
		isHave = CheckInternet.checkHttp(mContext, connect);
		if (isHave) {
			mContext.startActivity(intent);
		}
	}

	private void startImagePagerActivity(String[] imageThumbnailPaths,
			String[] imagePaths, int position) {
		Intent intent = new Intent(mContext, ImagePagerActivity.class);
		intent.putExtra(Constants.Extra.IMAGE_THUMBNAILS, imageThumbnailPaths);
		intent.putExtra(Constants.Extra.IMAGES, imagePaths);
		intent.putExtra(Constants.Extra.IMAGE_POSITION, position);
		mContext.startActivity(intent);
	}

	/**
	 * Groups the view references of one row.
	 */
	public class ViewHolder {

		public ImageView home_item_like;
		public ImageButton imgBtnAddToFavorite;
		public TextView infoDescription;
		public TextView infoName;
		public TextView infoDate;
		public TextView infoDescriptions;
		public TextView meil_addressor_name;

		public MyGridView gridView;

		public ImageView imgHeadPortrait;
		public RelativeLayout relativeLayout;

	}

	public void updateView(int position) {

		/* 得到当前界面，判断是否在第一个之前, */
		int visiblePosition = myListView.getFirstVisiblePosition();

		// The child index is relative to the first visible row. Example: position 7 with first
		// visible 5 gives child 2. Rows that are off screen give null and are skipped.
		View itemView = myListView.getChildAt(position - visiblePosition);

		EventInfo info = mEventList.get(position);
		/* 更新view */
		if (itemView == null) return; // 不可见的行在getView时更新
		TextView infoName = (TextView) itemView
				.findViewById(R.id.text_shop_name);
		ImageView imgHeadPortrait = (ImageView) itemView
				.findViewById(R.id.img_head_portrait);
		TextView infoDescription = (TextView) itemView
				.findViewById(R.id.text_sinfo_description);
		TextView infoDate = (TextView) itemView.findViewById(R.id.text_info_date);
		ImageView homeItemLike = (ImageView) itemView
				.findViewById(R.id.home_item_like);

		ImageButton imgBtnAddToFavorite = (ImageButton) itemView
				.findViewById(R.id.home_item_collect);
		MyGridView gridView = (MyGridView) itemView
				.findViewById(R.id.home_item_gridview);

		RelativeLayout relativeLayout = (RelativeLayout) itemView
				.findViewById(R.id.layout_likes);
		ImageView circle = (ImageView) itemView.findViewById(R.id.circle_img);
		if (info.getLikeList().size() > 0) {
			relativeLayout.setVisibility(View.VISIBLE);
			circle.setVisibility(View.VISIBLE);
			ArrayList<String> likes = info.getLikeList();
			TextView textView = (TextView) itemView
					.findViewById(R.id.home_list_like);
			String liketext = "";
			// Same four-name cap as getView, but each name is followed by a bare comma and no span
			// colouring is applied. Example with A and B: "A,B,2人觉得很赞！".
			for (int i = 0; i < likes.size() && i <= 3; i++) {
				if (i == 3) {
					liketext += likes.get(i) + "...等";
				} else {
					liketext += likes.get(i) + ",";
				}
			}
			liketext = liketext + likes.size() + "人觉得很赞！";
			textView.setText(liketext);
		} else {
			relativeLayout.setVisibility(View.GONE);
			circle.setVisibility(View.GONE);
		}

	}

}
