/*
 * Adds pull-to-refresh and load-more to a ListView. The constructor inflates and measures the head
 * layout, then adds it as an unselectable header hidden by a top padding of minus its own height.
 * onTouchEvent follows a drag that starts with the list at its top and turns the finger travel
 * into a state and a padding that gradually reveals the header. On release the list either enters
 * REFRESHING and calls the refresh listener, or snaps shut. changeHeaderView redraws the header
 * for whatever state is current. The header stays open until the caller invokes onRefreshComplete.
 */
package com.galrera.industriesalliance.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrera.industriesalliance.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新、上拉加载更多的ListView. Its header (layout head) is list position 0, so the rows start at
 * 1. Pulling down at the top past the header's height and letting go calls onRefresh() until
 * onRefreshComplete(); stopping at the last row calls loadMores().
 */
public class MyListView extends ListView implements AbsListView.OnScrollListener {

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/**
	 * Finger travel is divided by this, so the header moves one pixel for every three dragged.
	 */
	private static final int RATIO = 3;

	private LinearLayout headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	private int headContentHeight;
	private int state = DONE;
	/**
	 * Y of the touch where tracking began; -1 means no drag is tracked because the list was not at
	 * its top.
	 */
	private float startY = -1;
	private OnRefreshListener refreshListener;
	private OnLoadMoreListener loadMoreListener;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public interface OnLoadMoreListener {
		public void loadMores();
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.head, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		// A spec of 0 is UNSPECIFIED with size 0, so the header reports its natural height before
		// any layout.
		headView.measure(0, 0);
		// At least 1, so even a zero-height head needs a positive pull before it reaches
		// RELEASE_TO_REFRESH.
		headContentHeight = Math.max(headView.getMeasuredHeight(), 1);
		// Being a header it sits at position 0 and counts in getCount(), which the load-more check
		// relies on.
		addHeaderView(headView, null, false);
		setOnScrollListener(this);
		// Applies the DONE padding, so the header starts hidden.
		changeHeaderView();
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void setonLoadMoreListener(OnLoadMoreListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
	}

	/**
	 * Resets to DONE, which hides the header again, and stamps the last-updated line with the
	 * current month, day, hour and minute.
	 */
	public void onRefreshComplete() {
		state = DONE;
		lastUpdatedTextView.setText("最近更新:" + new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
		changeHeaderView();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag that began mid-list starts being tracked once it has scrolled the list back
			// to its top.
			if (startY < 0 && getFirstVisiblePosition() == 0) {
				startY = event.getY();
			}
			// Moves are ignored while refreshing, so the header stays fully open.
			if (startY >= 0 && state != REFRESHING) {
				// With a 60 px header, a 240 px drag gives 80, which is at least 60, so the state
				// becomes RELEASE_TO_REFRESH and the padding is 20; a 90 px drag gives 30,
				// PULL_TO_REFRESH and a padding of -30.
				float pulled = (event.getY() - startY) / RATIO;
				state = pulled >= headContentHeight ? RELEASE_TO_REFRESH : pulled > 0 ? PULL_TO_REFRESH : DONE;
				// An upward drag is clamped to 0, so the header never hides further than its own
				// height.
				headView.setPadding(0, (int) Math.max(pulled, 0) - headContentHeight, 0, 0);
				changeHeaderView();
			}
			break;
		case MotionEvent.ACTION_UP:
			startY = -1;
			// Only a release past the threshold notifies the listener, once per release; a shorter
			// pull just closes the header.
			if (state == RELEASE_TO_REFRESH) {
				state = REFRESHING;
				changeHeaderView();
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state == PULL_TO_REFRESH) {
				state = DONE;
				changeHeaderView();
			}
			break;
		}
		// The event is always passed on, so the list still scrolls and handles taps.
		return super.onTouchEvent(event);
	}

	private void changeHeaderView() {
		// The spinner shows only while refreshing; the arrow shows in every other state.
		progressBar.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		arrowImageView.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		switch (state) {
		case RELEASE_TO_REFRESH:
			tipsTextView.setText("松开刷新");
			break;
		case PULL_TO_REFRESH:
			tipsTextView.setText("下拉刷新");
			break;
		case REFRESHING:
			headView.setPadding(0, 0, 0, 0);
			tipsTextView.setText("正在刷新...");
			break;
		default:
			// DONE hides the header by pulling it up by exactly its height.
			headView.setPadding(0, -headContentHeight, 0, 0);
			tipsTextView.setText("下拉刷新");
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires on every stop at the end of the list; getCount() includes the header, so the last
		// row sits at getCount() - 1, and each stop there calls loadMores again.
		if (scrollState == SCROLL_STATE_IDLE && loadMoreListener != null
				&& getLastVisiblePosition() == getCount() - 1) {
			loadMoreListener.loadMores();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
