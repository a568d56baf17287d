/*
 * Robolectric tests that drive the personal centre's favourites and mail screens against the
 * backend fixture inherited from AppTestCase, and check both the views and the fixture's stored
 * state. Each test logs in first, because the screens and the keep helper send the current
 * Constants.SESSION_ID. Screens are reached by clicking, then taking the started intent with
 * nextStarted and building the next activity from it with start. The helpers wait for a list's
 * adapter, draw rows on demand and watch a screen's private handler, so a test can check a list
 * before and after a queued message is handled.
 */
package com.galrera.industriesalliance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrera.industriesalliance.config.Constants;
import com.galrera.industriesalliance.https.HttpConnect;
import com.galrera.industriesalliance.model.EventInfo;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The personal centre's favourites and mail, and what an expired session does to them.
 */
public class MailAndFavoritesTest extends AppTestCase {

	/**
	 * The screens set their adapter only after their load finishes, so reading a count before this
	 * wait would fail on a null adapter.
	 */
	private static ListView listOf(Activity screen, int id) {
		ListView list = (ListView) screen.findViewById(id);
		waitUntil(() -> list.getAdapter() != null);
		return list;
	}

	/**
	 * Passing no convert view makes the adapter build a new row bound to position i; tests that
	 * check view reuse call getView themselves with an old row.
	 */
	private static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Waits, without running the main thread, until the screen's handler has a message of that kind. */
	private static void queued(Activity screen, int what) throws InterruptedException {
		// The field is read by reflection. Polling stops after 2000 tries of 10 ms, about 20
		// seconds, and returns without failing, so the caller's next assertion reports a message
		// that never came. The main looper is not run here, so the message stays queued while the
		// test checks the state before it.
		Handler handler = ReflectionHelpers.getField(screen, "handler");
		for (int i = 0; i < 2000 && !handler.hasMessages(what); i++) {
			Thread.sleep(10);
		}
	}

	/** Keeps an offer as the logged-in user's favourite, through the backend's HTTP API. */
	private static void keep(String productKey) {
		// The reply is ignored; the keep is checked only through what the favourites screen lists.
		Map<String, String> params = new HashMap<String, String>();
		params.put("productKey", productKey);
		params.put("sessionId", Constants.SESSION_ID);
		new HttpConnect().getResponseJSONArrayByPost("http://shop-service.example/api/mobile/setFavorites", params, "UTF-8");
	}

	@Test
	public void favouritesListLoadMoreOpenMerchantPicturesAndDelete() throws Exception {
		loginAs(SHOPPER, SHOPPER_PW);
		// Eleven offers are kept, one more than the first page of 10, so the eleventh appears only
		// after loading more.
		List<String> m1 = backend.products("M1");
		for (int i = 10; i >= 0; i--) {
			keep(m1.get(i)); // P02 .. P12, the last kept listed first
		}
		PersonalCenterActivity centre = start(PersonalCenterActivity.class);
		centre.findViewById(R.id.mycollect).performClick();
		MyFavoritesActivity favourites = start(MyFavoritesActivity.class, nextStarted(centre));
		ListView list = listOf(favourites, R.id.favorties_listview);
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("端午特供", text(row(list, 0), R.id.favorites_store_name));

		// Showing the last row and reporting an idle scroll is what makes the screen request the
		// next page; queued then waits until that page's message (kind 3) is posted.
		list.setSelection(9);
		waitUntil(() -> list.getLastVisiblePosition() == 9);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		queued(favourites, 3);
		assertEquals(10, list.getAdapter().getCount()); // the next page joins the list on the main thread only
		// Once the message is handled, the eleventh offer makes 10 + 1 = 11 rows.
		waitUntil(() -> list.getAdapter().getCount() == 11);
		assertEquals("毛肚特价", ((EventInfo) list.getAdapter().getItem(10)).getInfoName());

		// a short description drawn in a row that showed an empty one
		EventInfo offer = (EventInfo) list.getAdapter().getItem(1);
		// Item 1 is drawn with an empty description and the real one is put back, then its view is
		// reused for item 2, which must show its own text with a positive line limit whatever the
		// empty draw left in the view.
		String intro = offer.getInfoDescription();
		offer.setInfoDescription("");
		View reused = row(list, 1);
		offer.setInfoDescription(intro);
		TextView content = (TextView) list.getAdapter().getView(2, reused, list).findViewById(R.id.favorites_content);
		assertEquals("晚十点后串串半价。", content.getText().toString());
		assertTrue(content.getMaxLines() > 0);

		// Row 0 is P12, the last kept; its logo opens the shop's history with the shop's key, name
		// and logo URL.
		View first = row(list, 0);
		first.findViewById(R.id.favorites_user_img).performClick();
		Intent shop = nextStarted(favourites);
		assertEquals(StoreEventHistoryActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("M1", shop.getStringExtra("companyKey"));
		assertEquals("老王火锅", shop.getStringExtra("companyName"));
		assertEquals("http://shop-server.example/seedimg/logo-m1.png", shop.getStringExtra("shopLogoUrl"));

		GridView pictures = (GridView) first.findViewById(R.id.favorties_gridview);
		pictures.performItemClick(null, 0, 0);
		Intent pager = nextStarted(favourites);
		assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
		assertArrayEquals(new String[] { "http://shop-server.example/seedimg/p12.png" },
				pager.getStringArrayExtra(Constants.Extra.IMAGES));

		// One delete leaves the list at 10 because the eleventh row stays: 11 - 1 = 10, and only
		// P12 leaves the backend.
		first.findViewById(R.id.favorites_dele).performClick();
		waitUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(10, list.getAdapter().getCount());
		assertFalse(backend.isFavorite(SHOPPER, "P12"));
		assertTrue(backend.isFavorite(SHOPPER, "P11"));

		// two rows deleted in quick succession
		row(list, 0).findViewById(R.id.favorites_dele).performClick();
		// Both clicks happen before either reply; rows 0 and 1 are P11 and P10, so each click must
		// delete its own offer, leaving 10 - 2 = 8 rows headed by P09.
		row(list, 1).findViewById(R.id.favorites_dele).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 8);
		assertEquals("P09", ((EventInfo) list.getAdapter().getItem(0)).getInfoKey());
		assertFalse(backend.isFavorite(SHOPPER, "P11"));
		assertFalse(backend.isFavorite(SHOPPER, "P10"));
	}

	/** The seed's mail is in the shopper's mailbox; "my mail" is in the personal centre the home page opens. */
	@Test
	public void mailListDetailAndDelete() {
		loginAs(SHOPPER, SHOPPER_PW);
		HomePageActivity home = start(HomePageActivity.class);
		home.findViewById(R.id.imagebutton_person_img).performClick();
		PersonalCenterActivity centre = start(PersonalCenterActivity.class, nextStarted(home));
		centre.findViewById(R.id.mymail).performClick();
		MyMailListActivity mailbox = start(MyMailListActivity.class, nextStarted(centre));
		ListView list = listOf(mailbox, R.id.meil_listview);
		// The seed gives the shopper two mails, both unread, so row 0's unread mark shows.
		assertEquals(2, list.getAdapter().getCount());
		View mail = row(list, 0);
		assertEquals("欢迎入驻", text(mail, R.id.mail_title));
		assertEquals("系统管理员", text(mail, R.id.mail_addressor_name));
		assertEquals("欢迎入驻商户联盟，祝您生意兴隆！", text(mail, R.id.mail_content));
		assertEquals(View.VISIBLE, mail.findViewById(R.id.mail_is_read).getVisibility());
		row(list, 1); // a later row drawn: the first row's buttons still act on the first mail
		// The screen's mails list is changed directly, so redrawing row 1 shows the new content as
		// it is.
		mailbox.mails.get(1).setContent("四月账单已出。"); // a mail without markup
		assertEquals("四月账单已出。", text(row(list, 1), R.id.mail_content));

		// Opening the first mail sends its key S1; after the detail has loaded, a redraw of row 0
		// hides the unread mark.
		mail.findViewById(R.id.mail_content).performClick();
		Intent open = nextStarted(mailbox);
		assertEquals("S1", open.getStringExtra("mailKey"));
		MailDetailActivity detail = start(MailDetailActivity.class, open);
		View page = detail.getWindow().getDecorView();
		assertEquals("欢迎入驻", text(page, R.id.email_title));
		assertEquals("系统管理员", text(page, R.id.mail_addressor));
		assertEquals("小李", text(page, R.id.mail_addressee));
		assertEquals("2024-05-01", text(page, R.id.mail_receive_date));
		assertEquals("欢迎入驻商户联盟，祝您生意兴隆！", text(page, R.id.mail_content).trim());
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.mail_is_read).getVisibility());

		// The delete uses the view drawn before row 1, so it must remove the first mail; a new
		// screen then loads the remaining one from the backend.
		mail.findViewById(R.id.mail_dele).performClick();
		waitUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, backend.mailCount(SHOPPER));
		ListView again = listOf(start(MyMailListActivity.class), R.id.meil_listview);
		assertEquals("账单提醒", text(row(again, 0), R.id.mail_title));
	}

	@Test
	public void twoMailsDeletedInQuickSuccession() {
		loginAs(SHOPPER, SHOPPER_PW);
		ListView list = listOf(start(MyMailListActivity.class), R.id.meil_listview);
		// Both deletes are sent before either reply; the wait passes only when the list and the
		// backend both reach zero.
		row(list, 0).findViewById(R.id.mail_dele).performClick();
		row(list, 1).findViewById(R.id.mail_dele).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 0 && backend.mailCount(SHOPPER) == 0);
	}

	/** Back from the login an expired session led to, the mail list loads again. */
	@Test
	public void mailReloadedAfterLoginJoinsTheListOnTheMainThread() throws Exception {
		loginAs(SHOPPER, SHOPPER_PW);
		// The backend rejects this session, so the mail screen starts the login screen, whose
		// intent nextStarted takes off the queue.
		Constants.SESSION_ID = "expired";
		ActivityController<MyMailListActivity> mailbox = Robolectric.buildActivity(MyMailListActivity.class).setup();
		ListView list = listOf(mailbox.get(), R.id.meil_listview);
		nextStarted(mailbox.get());
		loginAs(SHOPPER, SHOPPER_PW);
		// Logging in again and pausing then resuming the screen reloads the mail; queued waits for
		// message kind 1, and the list stays empty until the main thread handles it and shows both
		// mails.
		mailbox.pause().resume();
		queued(mailbox.get(), 1);
		assertEquals(0, list.getAdapter().getCount());
		waitUntil(() -> list.getAdapter().getCount() == 2);
	}

	@Test
	public void withoutServerMailAndFavouritesListNothing() throws Exception {
		loginAs(SHOPPER, SHOPPER_PW);
		// The socket is closed when the try ends, so the proxy port points at a port where nothing
		// listens and every request the screens make fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		assertEquals(0, listOf(start(MyMailListActivity.class), R.id.meil_listview).getAdapter().getCount());
		assertEquals(0, listOf(start(MyFavoritesActivity.class), R.id.favorties_listview).getAdapter().getCount());
	}

	@Test
	public void anExpiredSessionSendsTheUserToLogin() {
		loginAs(MERCHANT, MERCHANT_PW);
		// The merchant's session is rejected, so each screen below sends the user to the login
		// screen.
		Constants.SESSION_ID = "expired";

		MyMailListActivity mailbox = start(MyMailListActivity.class);
		assertEquals(LoginActivity.class.getName(), nextStarted(mailbox).getComponent().getClassName());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

		MyFavoritesActivity favourites = start(MyFavoritesActivity.class);
		assertEquals(LoginActivity.class.getName(), nextStarted(favourites).getComponent().getClassName());

		GiftDispatchActivity gifts = start(GiftDispatchActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), GiftDispatchActivity.class).putExtra("consumeKey", "R2"));
		assertEquals(LoginActivity.class.getName(), nextStarted(gifts).getComponent().getClassName());

		MerchantCenterActivity centre = start(MerchantCenterActivity.class);
		centre.findViewById(R.id.merchant_my_publish).performClick();
		StoreEventHistoryActivity mine = start(StoreEventHistoryActivity.class, nextStarted(centre));
		ListView offers = listOf(mine, R.id.store_detail_item);
		row(offers, 1).findViewById(R.id.image_delete).performClick(); // row 0 is the header
		assertEquals(LoginActivity.class.getName(), nextStarted(mine).getComponent().getClassName());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		// The delete did not reach the shop: M1 still has all 12 offers.
		assertEquals(12, backend.productCount("M1"));
	}
}
