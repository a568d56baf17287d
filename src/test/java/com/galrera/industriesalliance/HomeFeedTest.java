/*
 * Exercises the home feed through HomePageActivity against the seeded BackendServer. home() starts
 * the page, keeps its ListView in the list field, and waits for the feed adapter. row() then
 * builds a fresh row from the current adapter, so it shows the data as it is after each like,
 * unlike or reload. Clicks that go to the server are followed by waiting for their toast. Screens
 * the feed opens are checked through the intent they start, and some are then started themselves.
 */
package com.galrera.industriesalliance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrera.industriesalliance.config.Constants;
import com.galrera.industriesalliance.widget.adapter.HomeInfoAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The home feed: like / unlike / keep, the screens its rows and buttons open, the area filter and
 * the offer detail.
 */
public class HomeFeedTest extends AppTestCase {

	/**
	 * Set by home(); row() and the area test read it.
	 */
	private ListView list;

	private HomePageActivity home() {
		HomePageActivity home = start(HomePageActivity.class);
		list = (ListView) home.findViewById(R.id.homepage_listview);
		waitUntil(() -> list.getAdapter() != null);
		return home;
	}

	/** The row the feed shows at that position now. */
	private View row(int position) {
		// A null convert view builds a new row every time, so a row fetched before a click does
		// not show the change and must be fetched again.
		return list.getAdapter().getView(position, null, list);
	}

	private void clickAndWaitFor(View row, int button, String toast) {
		row.findViewById(button).performClick();
		waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String likeText(View row) {
		return ((TextView) row.findViewById(R.id.home_list_like)).getText().toString();
	}

	private static int likeIcon(View row) {
		// The resource id the background was made from tells the liked icon from the plain one.
		return shadowOf(row.findViewById(R.id.home_item_like).getBackground()).getCreatedFromResId();
	}

	private static void assertStarted(Class<? extends Activity> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void shopperLikesUnlikesAndKeepsAnOffer() {
		// Logged in before the page loads, so likes and keeps are allowed.
		loginAs(SHOPPER, SHOPPER_PW);
		home();
		// row 0 is P15, liked by the merchant 王老板
		assertEquals("王老板1人觉得很赞！", likeText(row(0)));
		assertEquals(R.drawable.ic_home_itme_favour, likeIcon(row(0)));

		// The new liker is appended after the existing one, and the count follows the names.
		clickAndWaitFor(row(0), R.id.home_item_like, "点赞成功");
		assertEquals("王老板, 小李2人觉得很赞！", likeText(row(0)));
		assertEquals(R.drawable.ic_home_itme_favour_yes, likeIcon(row(0)));
		assertEquals(Arrays.asList(MERCHANT, SHOPPER), backend.likers("P15"));

		// A second click on the same button undoes the like on the server too.
		clickAndWaitFor(row(0), R.id.home_item_like, "已取消赞");
		assertEquals("王老板1人觉得很赞！", likeText(row(0)));
		assertEquals(R.drawable.ic_home_itme_favour, likeIcon(row(0)));
		assertEquals(Arrays.asList(MERCHANT), backend.likers("P15"));

		clickAndWaitFor(row(0), R.id.home_item_collect, "收藏成功");
		assertTrue(backend.isFavorite(SHOPPER, "P15"));
	}

	@Test
	public void rowOpensTheMerchantsHistoryAndThePictures() {
		HomePageActivity home = home();
		View row = row(0);
		// The head portrait opens the merchant's history with its key, name and logo url; the
		// default of true makes sure canDelete really arrives as false.
		row.findViewById(R.id.img_head_portrait).performClick();
		Intent history = nextStarted(home);
		assertStarted(StoreEventHistoryActivity.class, history);
		assertEquals("M3", history.getStringExtra("companyKey"));
		assertEquals("黄龙影城", history.getStringExtra("companyName"));
		assertEquals("http://shop-server.example/seedimg/logo-m3.png", history.getStringExtra("shopLogoUrl"));
		assertFalse(history.getBooleanExtra("canDelete", true));

		AdapterView<?> grid = (AdapterView<?>) row.findViewById(R.id.home_item_gridview);
		// Tapping the first picture opens ImagePagerActivity with the row's url list and the
		// tapped position.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent pictures = nextStarted(home);
		assertStarted(ImagePagerActivity.class, pictures);
		String[] urls = { "http://shop-server.example/seedimg/p15.png" };
		assertArrayEquals(urls, pictures.getStringArrayExtra(Constants.Extra.IMAGES));
		assertEquals(0, pictures.getIntExtra(Constants.Extra.IMAGE_POSITION, -1));

		// The pager's Gallery starts on the position it was given.
		Gallery pager = (Gallery) start(ImagePagerActivity.class, pictures).findViewById(R.id.pager);
		assertEquals(urls[0], pager.getSelectedItem());
		// the picture itself, not the loading placeholder (seed pictures are 16 px wide)
		waitUntil(() -> {
			Drawable shown = ((ImageView) pager.getSelectedView().findViewById(R.id.image)).getDrawable();
			// A drawable made from a resource reports that resource's id, while a loaded bitmap
			// reports -1.
			return shown instanceof BitmapDrawable && shadowOf(shown).getCreatedFromResId() == -1
					&& ((BitmapDrawable) shown).getBitmap().getWidth() == 16;
		});
	}

	@Test
	public void loginIsAskedForWhenNotLoggedInOrTheSessionExpired() {
		HomePageActivity home = home();
		// Logged out, the like is refused before reaching the server: a toast, LoginActivity
		// opens, and the likers stay as seeded.
		row(0).findViewById(R.id.home_item_like).performClick();
		assertEquals("请先登录~", ShadowToast.getTextOfLatestToast());
		assertStarted(LoginActivity.class, nextStarted(home));
		assertEquals(Arrays.asList(MERCHANT), backend.likers("P15"));

		// A session the server does not know gets the request answered with a login prompt, which
		// again opens LoginActivity.
		Constants.SESSION_ID = "expired";
		clickAndWaitFor(row(0), R.id.home_item_collect, "请先登录");
		assertStarted(LoginActivity.class, nextStarted(home));
	}

	@Test
	public void areaFilterReloadsTheFeedWithThatAreasOffers() {
		HomePageActivity home = home();
		// Kept so the reload can be detected as a new adapter instance.
		Object all = list.getAdapter();
		home.findViewById(R.id.imagebutton_filtrate).performClick();
		Intent pick = nextStarted(home);
		assertStarted(BusinessAreaSelectActivity.class, pick);

		BusinessAreaSelectActivity areas = start(BusinessAreaSelectActivity.class, pick);
		AdapterView<?> grid = (AdapterView<?>) areas.findViewById(R.id.business_area_select_gridview);
		waitUntil(() -> grid.getAdapter() != null);
		// The seed has three areas, and the second is picked below.
		assertEquals(3, grid.getAdapter().getCount());
		View hubin = grid.getAdapter().getView(1, null, grid);
		assertEquals("湖滨商圈", ((TextView) hubin.findViewById(R.id.item_busin_gridview)).getText().toString());
		// Picking an area toasts its name and finishes with RESULT_OK.
		grid.performItemClick(hubin, 1, 1);
		assertEquals("湖滨商圈", ShadowToast.getTextOfLatestToast());
		assertTrue(areas.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(areas).getResultCode());

		// Hands the picked area back to the home page, as the system would on return.
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, shadowOf(areas).getResultIntent());
		// Waits for a new adapter rather than a count, since the old adapter keeps its items until
		// the reload returns.
		waitUntil(() -> list.getAdapter() != all);
		assertEquals(2, list.getAdapter().getCount());
		// Only that area's two offers remain, P14 before P13, checked through the items' toString.
		assertTrue(list.getAdapter().getItem(0).toString().contains("infoKey=P14, infoName=换季清仓, shopKey=M2"));
		assertTrue(list.getAdapter().getItem(1).toString().contains("infoKey=P13, infoName=夏装上新, shopKey=M2"));
	}

	@Test
	public void offerDetailShowsTheOfferAndOpensItsMerchant() throws Exception {
		HomePageActivity home = home();
		// The item click at position 3 carries the offer's key in eventKey.
		list.performItemClick(row(3), 3, 3);
		Intent next = nextStarted(home);
		assertStarted(EventDetailActivity.class, next);
		assertEquals("P12", next.getStringExtra("eventKey"));

		EventDetailActivity detail = start(EventDetailActivity.class, next);
		TextView name = (TextView) detail.findViewById(R.id.text_shop_name);
		// The detail loads in the background, so the test waits for the name to appear.
		waitUntil(() -> name.getText().length() > 0);
		assertEquals("端午特供", name.getText().toString());
		// The expected text is built with dateFormate itself, so the check holds whatever day the
		// test runs.
		String date = Constants.dateFormate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-12 10:00:00"));
		assertEquals(date, ((TextView) detail.findViewById(R.id.text_info_date)).getText().toString());
		assertEquals("端午期间送粽子。", ((TextView) detail.findViewById(R.id.text_sinfo_description)).getText().toString());
		AdapterView<?> grid = (AdapterView<?>) detail.findViewById(R.id.home_item_gridview);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("http://shop-server.example/seedimg/p12.png", grid.getAdapter().getItem(0));

		// The merchant image opens StoreDetailActivity for the offer's shop.
		detail.findViewById(R.id.storedetail_user_img).performClick();
		Intent shop = nextStarted(detail);
		assertStarted(StoreDetailActivity.class, shop);
		assertEquals("M1", shop.getStringExtra("companyKey"));
	}

	@Test
	public void personAndNotificationButtonsOpenTheirScreens() {
		HomePageActivity home = home();
		View person = home.findViewById(R.id.imagebutton_person_img);
		// The button picks its screen from the login state at click time: LoginActivity when
		// logged out, the personal centre for a shopper, the merchant centre for a merchant.
		person.performClick();
		assertStarted(LoginActivity.class, nextStarted(home));
		loginAs(SHOPPER, SHOPPER_PW);
		person.performClick();
		assertStarted(PersonalCenterActivity.class, nextStarted(home));
		loginAs(MERCHANT, MERCHANT_PW);
		person.performClick();
		assertStarted(MerchantCenterActivity.class, nextStarted(home));
		home.findViewById(R.id.imagebutton_noti_img).performClick();
		assertStarted(NotificationListAct.class, nextStarted(home));
	}

	@Test
	public void likeTextNamesUpToFourLikersThenTheCount() {
		home();
		// The adapter's list is changed directly and rows are rebuilt, so no server round trip is
		// involved.
		HomeInfoAdapter adapter = (HomeInfoAdapter) list.getAdapter();
		String[][] likers = { { "甲" }, { "甲", "乙" }, { "甲", "乙", "丙", "丁", "戊" } };
		for (int i = 0; i < likers.length; i++) {
			adapter.mEventList.get(i).setLikeList(new ArrayList<String>(Arrays.asList(likers[i])));
		}
		assertEquals("甲1人觉得很赞！", likeText(row(0)));
		assertEquals("甲, 乙2人觉得很赞！", likeText(row(1)));
		TextView five = (TextView) row(2).findViewById(R.id.home_list_like);
		// Past four likers, the first four names are followed by an ellipsis and the total count.
		assertEquals("甲, 乙, 丙, 丁...等5人觉得很赞！", five.getText().toString());
		// the commas are drawn black
		Spanned text = (Spanned) five.getText();
		// Every colour span starts on a comma, and the four names shown give exactly three of
		// them.
		for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
			assertEquals(',', text.charAt(text.getSpanStart(span)));
		}
		assertEquals(3, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);
		// no likers: the like line is hidden
		assertEquals(View.GONE, row(3).findViewById(R.id.layout_likes).getVisibility());
	}
}
