/*
 * Drives the reminder list screen with Robolectric against a backend seeded per test under one
 * client id, then the reminder page it opens. open builds the list activity and stores its
 * MyListView in the shared field list, so row, title, header and pull work only after open has
 * run. row asks the adapter for a fresh view, so position 0 is the header and reminders start at
 * 1. pull feeds a down, ten moves and an up through dispatchTouchEvent, which is how refreshes
 * start. The last test reaches the page's WebChromeClient by reflection to answer its file input.
 */
package com.galrera.industriesalliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import com.galrera.industriesalliance.config.Constants;
import com.galrera.industriesalliance.widget.MyListView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The reminder list (pull to refresh, load more) and one reminder's page, which marks it read.
 */
public class NotificationTest extends AppTestCase {

	/**
	 * Every reminder is pushed under this id, and setClientId copies it into Constants.CLIENTID,
	 * so the screens ask the backend for the same client the test seeded.
	 */
	private static final String CLIENT = "client-t2";
	/**
	 * Set by open to the list of the screen opened last, so a second open in a test repoints every
	 * helper to the new screen.
	 */
	private MyListView list;

	@Before
	public void setClientId() {
		// Constants.CLIENTID is static and shared across tests, so it is set again before each one
		// rather than kept from an earlier test.
		Constants.CLIENTID = CLIENT;
	}

	private ActivityController<NotificationListAct> open() {
		// setup runs create, start, resume and visible, so the first page request has already been
		// issued when this returns.
		ActivityController<NotificationListAct> screen = Robolectric.buildActivity(NotificationListAct.class).setup();
		list = (MyListView) screen.get().findViewById(R.id.nl_listview);
		return screen;
	}

	/** The view the list shows at that position (0 is its header). */
	private View row(int position) {
		// A null convertView makes the adapter inflate a new row on each call, so no assertion
		// sees a view recycled from another position.
		return list.getAdapter().getView(position, null, list);
	}

	private String title(int position) {
		return ((TextView) row(position).findViewById(R.id.txt1)).getText().toString();
	}

	private String header(int id) {
		return ((TextView) row(0).findViewById(id)).getText().toString();
	}

	/** A finger put down on the list, dragged that far down in ten moves, and lifted. */
	private void pull(float distance) {
		// All events share downTime t and the moves are 10 ms apart; for distance 3000 the moves
		// reach y 310, 610 and so on up to 3010, and the up comes 10 ms later at the full
		// distance.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10, 10 + distance * i / 10, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 10, 10 + distance, 0));
	}

	@Test
	public void listPagesRefreshesAndOpensAReminderThatIsThenRead() {
		// Twelve reminders are more than the first page of 10, so the list has a second page to
		// load.
		for (int i = 1; i <= 12; i++) {
			backend.pushReminder(CLIENT, "通知" + i, "<p>内容" + i + "</p>");
		}
		ActivityController<NotificationListAct> screen = open();
		waitUntil(() -> list.getAdapter() != null);
		// the backend's first page: 10 rows, newest first, after the header
		assertEquals(11, list.getCount());
		// Newest first, so 通知12, the last one pushed, sits right below the header.
		assertEquals("通知12", title(1));

		// load more: scrolled to the last row and stopped there
		list.setSelection(list.getCount() - 1);
		// setSelection takes effect only after a layout pass, so the test waits for the last row
		// to be visible before reporting the scroll idle.
		waitUntil(() -> list.getLastVisiblePosition() == list.getCount() - 1);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// 13 is the header plus 10 plus the remaining 2, and the oldest reminder, 通知1, ends at
		// position 12.
		waitUntil(() -> list.getCount() == 13);
		assertEquals("通知1", title(12));

		// pull to refresh at the top: back to the first page, with what came since
		String newest = backend.pushReminder(CLIENT, "通知13", "<p>内容13</p>");
		// scrolled back up: at rest the list keeps its header out of sight
		list.setSelection(1);
		waitUntil(() -> list.getFirstVisiblePosition() == 1);
		// 3000 px is far past the header's height, so the release starts a refresh, and the header
		// shows 正在刷新... before any reply.
		pull(3000);
		assertEquals("正在刷新...", header(R.id.head_tipsTextView));
		waitUntil(() -> "通知13".equals(title(1)));
		// The refresh replaces the list with the first page only, so the count drops from 13 to 11
		// although 13 reminders exist.
		assertEquals(11, list.getCount());
		assertEquals("下拉刷新", header(R.id.head_tipsTextView));
		assertTrue(header(R.id.head_lastUpdatedTextView).startsWith("最近更新:"));

		list.performItemClick(row(1), 1, 0);
		Intent next = nextStarted(screen.get());
		assertEquals(NotificationAct.class.getName(), next.getComponent().getClassName());
		// pushReminder returned the id the backend gave 通知13, and the list passes it on as noteid.
		assertEquals(newest, next.getStringExtra("noteid"));
		assertEquals("通知13", next.getStringExtra("title"));
		NotificationAct page = start(NotificationAct.class, next);
		assertEquals("通知13", ((TextView) page.findViewById(R.id.tv_daiban_title)).getText().toString());
		assertEquals(Constants.BASE_URL + "mv1remindhtml.txt?clientid=" + CLIENT + "&remindid=" + newest,
				shadowOf((WebView) page.findViewById(R.id.wv_daiban)).getLastLoadedUrl());
		// Only opening the page is needed for the backend to mark the reminder read (status 1).
		waitUntil(() -> backend.reminderStatus(CLIENT, newest) == 1);

		// back on the list, the read reminder is greyed
		screen.pause().resume();
		// pause and resume make the list fetch again; the read row's title turns #CCCCCC while the
		// unread row below keeps another colour.
		waitUntil(() -> ((TextView) row(1).findViewById(R.id.txt1)).getCurrentTextColor() == Color.parseColor("#CCCCCC"));
		assertNotEquals(Color.parseColor("#CCCCCC"), ((TextView) row(2).findViewById(R.id.txt1)).getCurrentTextColor());
	}

	@Test
	public void shortPullRestsAndNoNetworkSaysSo() {
		backend.pushReminder(CLIENT, "通知1", "<p>内容1</p>");
		open();
		waitUntil(() -> list.getAdapter() != null);
		// at the top, a pull shorter than the header's height springs back without refreshing
		int headerHeight = -row(0).getPaddingTop();
		assertEquals(0, list.getFirstVisiblePosition());
		// A drag of one and a half header heights, for example 90 px with a 60 px header, still
		// ends with the header hidden again and no refresh.
		pull(headerHeight * 3 / 2);
		assertEquals("下拉刷新", header(R.id.head_tipsTextView));
		assertEquals(-headerHeight, row(0).getPaddingTop());

		goOffline();
		pull(3000);
		assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
		assertEquals("下拉刷新", header(R.id.head_tipsTextView));
		// Cleared so that the next assertion sees a toast from the scroll, not the one left by the
		// pull.
		ShadowToast.reset();
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals("网络错误", ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		// A new screen opened offline toasts too and never gets an adapter; open has now repointed
		// list to it.
		open();
		assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
		assertNull(list.getAdapter());
	}

	@Test
	public void rowTappedWhileARefreshIsOnItsWayOpensTheReminderItShows() {
		backend.pushReminder(CLIENT, "通知1", "<p>内容1</p>");
		ActivityController<NotificationListAct> screen = open();
		waitUntil(() -> list.getAdapter() != null);
		backend.pushReminder(CLIENT, "通知2", "<p>内容2</p>");
		// the refresh's download is done before the screen takes its reply
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		pull(3000);
		// getChildAt takes an index among the attached children, so position 1 is shifted by the
		// first visible position to get the row actually on screen.
		View shown = list.getChildAt(1 - list.getFirstVisiblePosition());
		list.performItemClick(shown, 1, 0);
		// The started title must match what that shown row displays at tap time, whichever
		// reminder that is; 通知2 reaches the top only afterwards.
		assertEquals(((TextView) shown.findViewById(R.id.txt1)).getText().toString(),
				nextStarted(screen.get()).getStringExtra("title"));
		waitUntil(() -> "通知2".equals(title(1)));
	}

	@Test
	public void pageFileInputGetsTheTakenPhotoOrNoFile() throws Exception {
		NotificationAct page = start(NotificationAct.class, new Intent(RuntimeEnvironment.getApplication(),
				NotificationAct.class).putExtra("noteid", "N1").putExtra("title", "通知1"));
		WebChromeClient chrome = shadowOf((WebView) page.findViewById(R.id.wv_daiban)).getWebChromeClient();
		// openFileChooser is found on the client's concrete class and called by reflection,
		// because a WebChromeClient reference does not expose it.
		Method choose = chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class);
		choose.setAccessible(true);
		List<Uri> answers = new ArrayList<Uri>();
		// Each value the page hands back is recorded in order, so the size counts answers and null
		// means no file.
		ValueCallback<Uri> input = answers::add;

		// the chooser left with back: the page hears no file
		choose.invoke(chrome, input, "image/*", "");
		// Backing out of the chooser dialog must still answer the callback once, with null; idle
		// runs the queued main-looper work first.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, answers.size());
		assertNull(answers.get(0));

		// a photo taken reaches the page as its file; a cancelled camera as no file
		for (int result : new int[] { Activity.RESULT_OK, Activity.RESULT_CANCELED }) {
			choose.invoke(chrome, input, "image/*", "");
			// Item 1 of the chooser starts the camera, and its request carries the output Uri in
			// EXTRA_OUTPUT.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			ShadowActivity.IntentForResult camera = shadowOf(page).getNextStartedActivityForResult();
			// The result intent is null, so the page has to take the photo from the output Uri it
			// chose itself.
			shadowOf(page).receiveResult(camera.intent, result, null);
			Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			assertEquals("file", photo.getScheme());
			assertEquals(result == Activity.RESULT_OK ? photo : null, answers.get(answers.size() - 1));
		}
		// One answer from the back press, plus one from each pass of the loop.
		assertEquals(3, answers.size());
	}
}
