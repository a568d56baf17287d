/*
 * Covers a merchant's offer history, the merchant's detail, the map and dial screens, and the shop
 * search. openHistoryFromHome reaches the history screen through the home feed's fourth row;
 * offers waits for the first page; row and name shift an offer index by one past the header;
 * scrollToTheEnd starts the next page through the list's own scroll listener. Two tests hold the
 * backend's monitor with synchronized (backend) to delay its reply while the main thread is
 * driven, which works only if the backend answers under that same lock.
 */
package com.galrera.industriesalliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrera.industriesalliance.model.EventInfo;
import com.galrera.industriesalliance.model.StoreDetail;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * A merchant's offer history (from the home feed and from the merchant centre), the merchant's
 * detail, the map and the dial; the shop search of a receipt.
 */
public class StoreTest extends AppTestCase {

	/** The history of shop M1 (12 offers) as the home feed opens it from the shop's logo. */
	private ActivityController<StoreEventHistoryActivity> openHistoryFromHome() {
		HomePageActivity home = start(HomePageActivity.class);
		ListView feed = (ListView) home.findViewById(R.id.homepage_listview);
		waitUntil(() -> feed.getAdapter() != null);
		// the feed's 4th offer is M1's newest
		feed.getAdapter().getView(3, null, feed).findViewById(R.id.img_head_portrait).performClick();
		Intent next = nextStarted(home);
		assertEquals("M1", next.getStringExtra("companyKey"));
		// The activity is built from the feed's intent instead of through start so that the
		// controller can be returned for pause and resume.
		return Robolectric.buildActivity(StoreEventHistoryActivity.class, next).setup();
	}

	/** The list of the history screen once its first page is in (the header is row 0). */
	private static ListView offers(StoreEventHistoryActivity history) {
		ListView list = (ListView) history.findViewById(R.id.store_detail_item);
		waitUntil(() -> list.getAdapter() != null);
		return list;
	}

	/** The offer's row as the list shows it; offer i is below the header. */
	private static View row(ListView list, int i) {
		return list.getAdapter().getView(i + 1, null, list);
	}

	private static String name(ListView list, int i) {
		return ((EventInfo) list.getAdapter().getItem(i + 1)).getInfoName();
	}

	/** Scrolled to the end, then idle: the next page is appended. */
	private static void scrollToTheEnd(ListView list) {
		list.setSelection(list.getAdapter().getCount() - 1);
		waitUntil(() -> list.getLastVisiblePosition() == list.getAdapter().getCount() - 1);
		// The shadow returns the scroll listener the screen registered, and an idle state with the
		// last row shown is what makes it load more.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** The picture a grid cell shows once loaded (seed pictures are 16 px wide). */
	private static Bitmap shown(View cell) {
		ImageView img = (ImageView) cell.findViewById(R.id.item_gridview);
		Bitmap[] shown = new Bitmap[1];
		// A resource id of -1 means the placeholder has been replaced by a loaded bitmap, and the
		// 16 px width confirms it is a seed picture; the array carries the bitmap out of the
		// lambda.
		waitUntil(() -> shadowOf(img.getDrawable()).getCreatedFromResId() == -1
				&& (shown[0] = ((BitmapDrawable) img.getDrawable()).getBitmap()).getWidth() == 16);
		return shown[0];
	}

	@Test
	public void shopperBrowsesLoadsMoreLogsInLikesAndKeepsAnOffer() throws Exception {
		ActivityController<StoreEventHistoryActivity> screen = openHistoryFromHome();
		StoreEventHistoryActivity history = screen.get();
		ListView list = offers(history);
		assertEquals("老王火锅", ((TextView) history.findViewById(R.id.title)).getText().toString());
		assertEquals(1 + 10, list.getAdapter().getCount());
		assertEquals("端午特供", name(list, 0));

		// the next page is put into the list on the UI thread, not behind the shown list's back
		synchronized (backend) {
			scrollToTheEnd(list);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Once the reply has been posted, the looper has queued work again; the list must still
		// show 11 rows until that work runs on the main thread.
		while (shadowOf(Looper.getMainLooper()).isIdle()) {
			Thread.sleep(20);
		}
		assertEquals(1 + 10, list.getAdapter().getCount());
		// 12 is M1's full history: 10 on the first page and 2 more.
		waitUntil(() -> list.getAdapter().getCount() == 1 + 12);
		assertEquals("毛肚特价", name(list, 10));
		assertEquals("开业大酬宾", name(list, 11));

		// a picture cell reused for another picture of the offer shows that picture
		AdapterView<?> grid = (AdapterView<?>) row(list, 11).findViewById(R.id.history_gridview);
		Bitmap first = shown(grid.getAdapter().getView(0, null, grid));
		View cell = grid.getAdapter().getView(1, null, grid);
		assertFalse(first.sameAs(shown(cell)));
		// The cell that showed picture 1 is reused for position 0 and must switch back to picture
		// 0.
		assertTrue(first.sameAs(shown(grid.getAdapter().getView(0, cell, grid))));

		// logged out, a like asks for login; back logged in, the first page is reloaded and loads more again
		row(list, 0).findViewById(R.id.image_like).performClick();
		// No one is logged in yet, so the like only toasts and opens the login screen.
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), nextStarted(history).getComponent().getClassName());
		loginAs(SHOPPER, SHOPPER_PW);
		screen.pause().resume();
		// Resuming after login reloads the first page, so the count drops back to 11 before
		// loading more again.
		waitUntil(() -> list.getAdapter().getCount() == 1 + 10);
		scrollToTheEnd(list);
		waitUntil(() -> list.getAdapter().getCount() == 1 + 12);
		assertEquals("开业大酬宾", name(list, 11));

		row(list, 0).findViewById(R.id.image_like).performClick();
		waitUntil(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
		// The first row's offer is P12, and exactly one like by the shopper was recorded.
		assertEquals(1, backend.likers("P12").size());
		assertTrue(backend.likers("P12").contains(SHOPPER));

		row(list, 0).findViewById(R.id.image_add_favourite).performClick();
		waitUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(backend.isFavorite(SHOPPER, "P12"));
	}

	@Test
	public void merchantDeletesAnOwnOffer() {
		loginAs(MERCHANT, MERCHANT_PW);
		MerchantCenterActivity centre = start(MerchantCenterActivity.class);
		centre.findViewById(R.id.merchant_my_publish).performClick();
		StoreEventHistoryActivity mine = start(StoreEventHistoryActivity.class, nextStarted(centre));
		ListView list = offers(mine);
		assertEquals("我的发布", ((TextView) mine.findViewById(R.id.title)).getText().toString());
		// In the merchant's own list the shop header and the like button are hidden, and a delete
		// button is shown.
		assertEquals(View.GONE, mine.findViewById(R.id.staoe_intro_top).getVisibility());
		View first = row(list, 0);
		assertEquals(View.GONE, first.findViewById(R.id.image_like).getVisibility());

		first.findViewById(R.id.image_delete).performClick();
		waitUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1 + 9, list.getAdapter().getCount());
		assertEquals("家庭聚餐", name(list, 0));
		assertFalse(backend.products("M1").contains("P12"));
		// The row and the backend both lose the offer: 9 rows remain on the first page and M1 has
		// 11 offers left.
		assertEquals(11, backend.productCount("M1"));
	}

	@Test
	public void merchantDetailThenMapThenDial() {
		StoreEventHistoryActivity history = openHistoryFromHome().get();
		offers(history);
		history.findViewById(R.id.staoe_intro_top).performClick();
		Intent toDetail = nextStarted(history);
		assertEquals(StoreDetailActivity.class.getName(), toDetail.getComponent().getClassName());
		assertEquals("M1", toDetail.getStringExtra("companyKey"));

		StoreDetailActivity detail;
		// Holding the lock keeps the detail request unanswered, so the location tap below happens
		// before any detail is loaded.
		synchronized (backend) {
			// the location tapped before the detail is in does nothing
			detail = start(StoreDetailActivity.class, toDetail);
			detail.findViewById(R.id.store_location).performClick();
			assertNull(shadowOf(detail).getNextStartedActivity());
		}
		TextView name = (TextView) detail.findViewById(R.id.store_name);
		waitUntil(() -> name.getText().length() > 0);
		assertEquals("老王火锅", name.getText().toString());
		assertEquals("杭州市下城区武林路100号", ((TextView) detail.findViewById(R.id.store_address)).getText().toString());
		assertEquals("0571-88880001", ((TextView) detail.findViewById(R.id.store_phone)).getText().toString());
		assertTrue(((TextView) detail.findViewById(R.id.store_content)).getText().toString().contains("正宗重庆火锅"));

		detail.findViewById(R.id.store_location).performClick();
		Intent toMap = nextStarted(detail);
		// The map screen receives the phone and logo URL as extras.
		assertEquals("0571-88880001", toMap.getStringExtra("storePhone"));
		assertEquals("http://shop-server.example/seedimg/logo-m1.png", toMap.getStringExtra("logoUrl"));
		MerchantAddressActivity map = start(MerchantAddressActivity.class, toMap);
		assertEquals("老王火锅", ((TextView) map.findViewById(R.id.text_store_name)).getText().toString());
		assertEquals("杭州市下城区武林路100号", ((TextView) map.findViewById(R.id.text_store_address)).getText().toString());
		TextView popPhone = (TextView) map.findViewById(R.id.text_merchant_phone);
		assertEquals("0571-88880001", popPhone.getText().toString());

		popPhone.performClick();
		Intent dial = nextStarted(map);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0571-88880001", dial.getDataString());
		// the popup itself dials too
		((View) popPhone.getParent().getParent()).performClick();
		assertEquals("tel:0571-88880001", nextStarted(map).getDataString());
	}

	@Test
	public void shopSearchFindsOneShopThenAnother() {
		Intent toShops = new Intent(RuntimeEnvironment.getApplication(), StoreSearchActivity.class);
		StoreSearchActivity shops = start(StoreSearchActivity.class, toShops.putExtra("businessAreaKey", "A0"));
		ListView list = (ListView) shops.findViewById(R.id.search_listview);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals(3, list.getAdapter().getCount());
		for (String shop : new String[] { "湖滨衣舍", "黄龙影城" }) {
			((TextView) shops.findViewById(R.id.autoCompleteTextView1)).setText(shop);
			shops.findViewById(R.id.search_button).performClick();
			assertEquals(1, list.getAdapter().getCount());
			assertEquals(shop, ((StoreDetail) list.getAdapter().getItem(0)).getName());
		}
		list.performItemClick(null, 0, 0);
		assertEquals("M3", nextStarted(shops).getStringExtra("storeKey"));
	}

	@Test
	public void withoutTheServerTheShopScreensShowNothingAndStay() throws Exception {
		// The controller's intent is the one the feed sent, reused after the server is made
		// unreachable.
		Intent toHistory = openHistoryFromHome().getIntent();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] crash = new Throwable[1];
		// Uncaught exceptions from any thread are recorded instead of ending the run, so a crash
		// in a background load appears in crash[0]; the previous handler is restored before the
		// check.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e); // a device ends the app
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}

		// Only the header row: no offers arrived.
		assertEquals(1, offers(start(StoreEventHistoryActivity.class, toHistory)).getAdapter().getCount());
		Intent toShops = new Intent(RuntimeEnvironment.getApplication(), StoreSearchActivity.class);
		ListView shops = (ListView) start(StoreSearchActivity.class, toShops.putExtra("businessAreaKey", "A0"))
				.findViewById(R.id.search_listview);
		waitUntil(() -> shops.getAdapter() != null);
		assertEquals(0, shops.getAdapter().getCount());
		Intent toDetail = new Intent(RuntimeEnvironment.getApplication(), StoreDetailActivity.class);
		StoreDetailActivity detail = start(StoreDetailActivity.class, toDetail.putExtra("companyKey", "M1"));
		// The wait ends on whichever comes first, a recorded crash or text in the content field,
		// and the assertion then requires that no crash happened.
		waitUntil(() -> crash[0] != null || ((TextView) detail.findViewById(R.id.store_content)).getText().length() > 0);
		Thread.setDefaultUncaughtExceptionHandler(previous);
		assertNull(crash[0]);
	}
}
