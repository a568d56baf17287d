/*
 * Robolectric tests of shop M1's merchant centre, run against the backend fixture inherited from
 * AppTestCase: publishing offers with pictures, editing the shop's data, giving or declining gifts
 * for customers' receipts, and listing the gifts given. Before each test, real spinner selection
 * is turned on, the merchant logs in and the centre is started; screens are then opened by click
 * and nextStarted, or started directly with a hand-made intent. Results are checked in the views,
 * in toasts and in the fixture's stored records. Holding the backend's monitor makes requests wait
 * so a test can act before a load finishes, and pointing the HTTP proxy port at a closed port
 * makes every request fail.
 */
package com.galrera.industriesalliance;

import static com.galrera.industriesalliance.ReceiptTest.pickPictures;
import static com.galrera.industriesalliance.ReceiptTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The merchant centre of shop M1: publish an offer, edit the shop's data, the customers' receipts
 * with a gift given or declined, the gifts given.
 */
public class MerchantTest extends AppTestCase {

	/**
	 * Started afresh before each test; tests that reach a screen by clicking use it, the others
	 * start screens directly.
	 */
	private MerchantCenterActivity centre;

	@Before
	public void openMerchantCentre() {
		// Robolectric's own spinner selection tells the listener of no selected view
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// The property is set before any screen is created, so the spinners built afterwards use
		// real selection.
		loginAs(MERCHANT, MERCHANT_PW);
		centre = start(MerchantCenterActivity.class);
	}

	@After
	public void spinnersAsBefore() {
		// Cleared so tests run afterwards in the same JVM get Robolectric's default again.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void merchantPublishesAnOfferWithAPicture() throws Exception {
		centre.findViewById(R.id.merchant_will_publish).performClick();
		AddProductActivity add = start(AddProductActivity.class, nextStarted(centre));
		// The picked file is kept so its bytes can be compared with what the backend stored.
		File picture = pickPictures(add, R.id.upload_add_imgs, 1)[0];
		((EditText) add.findViewById(R.id.my_product_content)).setText("酸梅汤免费续杯");
		add.findViewById(R.id.upload_commit_button).performClick();
		waitUntil(add::isFinishing);
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

		// The new offer comes first in M1's list; the record is read by position, with the picture
		// URL at index 1 of the first entry in the picture list at index 10.
		JSONArray offer = backend.product(backend.products("M1").get(0));
		assertEquals("王老板", offer.getString(1));
		assertEquals("酸梅汤免费续杯", offer.getString(5));
		String url = offer.getJSONArray(10).getJSONArray(0).getString(1);
		assertArrayEquals(Files.readAllBytes(picture.toPath()), backend.uploaded(url));
	}

	@Test
	public void merchantEditsTheShopsData() throws Exception {
		centre.findViewById(R.id.merchant_modify_information).performClick();
		MerchantInfoUpdateActivity edit = start(MerchantInfoUpdateActivity.class, nextStarted(centre));
		Spinner industry = (Spinner) edit.findViewById(R.id.store_modify_type);
		// The shop's details and the industry list load separately, so the test waits for both
		// before checking the fields.
		waitUntil(() -> industry.getAdapter() != null && text(edit, R.id.store_modify_name).equals("老王火锅"));
		assertEquals(4, industry.getAdapter().getCount());
		assertEquals("王先生", text(edit, R.id.store_modify_phone));
		assertEquals("0571-88880001", text(edit, R.id.store_modify_number));

		// Spinner position 2 is stored as industry I3 below.
		industry.setSelection(2);
		fill(edit, R.id.store_modify_name, "王记火锅");
		fill(edit, R.id.store_modify_adds, "杭州市下城区武林路200号");
		fill(edit, R.id.store_modify_phone, "王经理");
		fill(edit, R.id.store_modify_number, "0571-88889999");
		fill(edit, R.id.store_modify_description, "麻辣鲜香");
		edit.findViewById(R.id.imagebutton_submit).performClick();
		// A valid submit starts the merchant centre, shows a toast and finishes the edit screen.
		assertEquals(MerchantCenterActivity.class.getName(), nextStarted(edit).getComponent().getClassName());
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());

		JSONArray shop = backend.company("M1");
		assertEquals("王记火锅", shop.getString(1));
		assertEquals("I3", shop.getString(4));
		// No new logo was picked, so the stored logo URL is unchanged.
		assertEquals("http://shop-server.example/seedimg/logo-m1.png", shop.getString(7));
		assertEquals("杭州市下城区武林路200号", shop.getString(8));
		assertEquals("麻辣鲜香", shop.getString(9));
		assertEquals("王经理", shop.getString(10));
		assertEquals("0571-88889999", shop.getString(11));
	}

	@Test
	public void customersReceiptsGetAGiftOrAreDeclinedAndTheGiftIsListed() {
		centre.findViewById(R.id.merchant_expense_calendar).performClick();
		MerchantConsumeLogActivity log = start(MerchantConsumeLogActivity.class, nextStarted(centre));
		ListView receipts = (ListView) log.findViewById(R.id.consume_log_listview);
		waitUntil(() -> receipts.getAdapter() != null);
		// The seed has two receipts for M1; row 0 belongs to the shopper, whose phone is the login
		// name.
		assertEquals(2, receipts.getAdapter().getCount());
		View row = receipts.getAdapter().getView(0, null, receipts);
		assertEquals("小李", text(row, R.id.consume_person_name));
		assertEquals(SHOPPER, text(row, R.id.user_phone));

		// give a gift for R2
		row.findViewById(R.id.consume_button).performClick();
		// openDetail checks that the detail was opened for R2 with gifts allowed and waits until
		// it shows the receipt.
		ConsumeEventDetailActivity detail = openDetail(log, "R2", "朋友聚会");
		detail.findViewById(R.id.consume_gift).performClick();
		Intent toGifts = nextStarted(detail);
		assertEquals("R2", toGifts.getStringExtra("consumeKey"));
		GiftDispatchActivity dispatch = start(GiftDispatchActivity.class, toGifts);
		ListView gifts = (ListView) dispatch.findViewById(R.id.gift_listview);
		waitUntil(() -> gifts.getAdapter() != null);
		assertEquals(2, gifts.getAdapter().getCount());
		View fruit = gifts.getAdapter().getView(1, null, gifts);
		assertEquals("果盘", text(fruit, R.id.gift_name));
		// Only the second gift, G2, is ticked, so afterwards only G2's count drops, to 9, G1 stays
		// at 50, and R2's status is 3.
		fruit.findViewById(R.id.gift_checkbox).performClick();
		dispatch.findViewById(R.id.gift_giveout).performClick();
		waitUntil(dispatch::isFinishing);
		assertEquals("赠送成功", ShadowToast.getTextOfLatestToast());
		assertEquals(3, backend.consumeStatus("R2"));
		assertEquals(9, backend.giftCount("G2"));
		assertEquals(50, backend.giftCount("G1"));

		// decline R1: the detail returns 2 and the list drops the row
		receipts.getAdapter().getView(1, null, receipts).findViewById(R.id.consume_button).performClick();
		// Peeking leaves the intent queued for openDetail to take, while keeping it so the result
		// can be sent back later.
		Intent toDetail = shadowOf(log).peekNextStartedActivity();
		detail = openDetail(log, "R1", "四人聚餐");
		detail.findViewById(R.id.ignore_gift).performClick();
		waitUntil(detail::isFinishing);
		assertEquals("已拒绝赠送", ShadowToast.getTextOfLatestToast());
		assertEquals(2, shadowOf(detail).getResultCode());
		assertEquals(2, backend.consumeStatus("R1"));
		// Robolectric does not send the detail's result to the list by itself; handing code 2 to
		// it makes the list drop the declined row, 2 - 1 = 1.
		shadowOf(log).receiveResult(toDetail, 2, shadowOf(detail).getResultIntent());
		assertEquals(1, receipts.getAdapter().getCount());

		// gifts given: the new one first
		centre.findViewById(R.id.merchant_publish_record).performClick();
		// The gift just given is listed first, ahead of the one already in the seed.
		GiftGivenLogActivity given = start(GiftGivenLogActivity.class, nextStarted(centre));
		ListView list = (ListView) given.findViewById(R.id.gift_given_log_listview);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		row = list.getAdapter().getView(0, null, list);
		assertEquals("果盘", text(row, R.id.gift_name));
		assertEquals("小李", text(row, R.id.consume_person_name));
	}

	@Test
	public void publishingChecksContentAndPictureCount() throws Exception {
		AddProductActivity add = start(AddProductActivity.class);
		// With empty content the publish is refused: the toast shows, the screen stays and M1
		// keeps its 12 offers.
		add.findViewById(R.id.upload_commit_button).performClick();
		waitUntil(() -> "发布内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(add.isFinishing());
		assertEquals(12, backend.products("M1").size());

		// Ten picks set off the nine-picture toast, and the grid's adapter then holds 10 entries.
		pickPictures(add, R.id.upload_add_imgs, 10);
		assertEquals("最多上传9张图片", ShadowToast.getTextOfLatestToast());
		assertEquals(10, ((AdapterView<?>) add.findViewById(R.id.upload_add_imgs)).getAdapter().getCount());
	}

	@Test
	public void editingTheShopNeedsAName() throws Exception {
		MerchantInfoUpdateActivity edit = start(MerchantInfoUpdateActivity.class);
		Spinner industry = (Spinner) edit.findViewById(R.id.store_modify_type);
		waitUntil(() -> industry.getAdapter() != null && text(edit, R.id.store_modify_name).equals("老王火锅"));
		// A name of one space counts as empty: no screen is started, the edit screen stays and the
		// stored name is unchanged.
		fill(edit, R.id.store_modify_name, " ");
		edit.findViewById(R.id.imagebutton_submit).performClick();
		waitUntil(() -> "商家名称不能为空".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(edit).getNextStartedActivity());
		assertFalse(edit.isFinishing());
		assertEquals("老王火锅", backend.company("M1").getString(1));
	}

	@Test
	public void aHandledReceiptGetsNoGiftAndCannotBeDeclined() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GiftDispatchActivity.class)
				.putExtra("consumeKey", "R3");
		// R3 has status 3 in the seed, so giving is refused with a toast, the screen stays and G1
		// stays at 50.
		GiftDispatchActivity dispatch = start(GiftDispatchActivity.class, intent);
		ListView gifts = (ListView) dispatch.findViewById(R.id.gift_listview);
		waitUntil(() -> gifts.getAdapter() != null);
		gifts.getAdapter().getView(0, null, gifts).findViewById(R.id.gift_checkbox).performClick();
		dispatch.findViewById(R.id.gift_giveout).performClick();
		waitUntil(() -> "该记录已处理".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(dispatch.isFinishing());
		assertEquals(50, backend.giftCount("G1"));

		intent = new Intent(RuntimeEnvironment.getApplication(), ConsumeEventDetailActivity.class)
				.putExtra("key", "R3").putExtra("isGift", true);
		ConsumeEventDetailActivity detail = start(ConsumeEventDetailActivity.class, intent);
		waitUntil(() -> text(detail, R.id.consume_event_context).equals("家庭聚餐"));
		// Declining R3 is refused the same way, and its status stays 3.
		detail.findViewById(R.id.ignore_gift).performClick();
		waitUntil(() -> "该记录已处理".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(detail.isFinishing());
		assertEquals(3, backend.consumeStatus("R3"));
	}

	@Test
	public void onlyTheTickedGiftIsGiven() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GiftDispatchActivity.class)
				.putExtra("consumeKey", "R2");
		GiftDispatchActivity dispatch;
		// Holding the fixture's monitor makes the gift list request wait, so the first give-out
		// click runs with nothing loaded and must neither give nor crash.
		synchronized (backend) { // the list request waits: give before the list has loaded
			dispatch = start(GiftDispatchActivity.class, intent);
			dispatch.findViewById(R.id.gift_giveout).performClick();
		}
		ListView gifts = (ListView) dispatch.findViewById(R.id.gift_listview);
		waitUntil(() -> gifts.getAdapter() != null);
		dispatch.findViewById(R.id.gift_giveout).performClick(); // nothing ticked

		// a tap on each row ticks each; a row's view reused for another gift shows and ticks that gift
		View row = gifts.getAdapter().getView(0, null, gifts);
		row.findViewById(R.id.select_linear).performClick();
		row = gifts.getAdapter().getView(1, row, gifts);
		CheckBox box = (CheckBox) row.findViewById(R.id.gift_checkbox);
		assertFalse(box.isChecked());
		row.findViewById(R.id.select_linear).performClick();
		assertTrue(box.isChecked());
		row = gifts.getAdapter().getView(0, gifts.getAdapter().getView(1, null, gifts), gifts);
		box = (CheckBox) row.findViewById(R.id.gift_checkbox);
		assertTrue(box.isChecked());
		box.performClick(); // the first gift unticked again
		// Only gift 1 is still ticked, so only G2 drops to 9 while G1 stays at 50.
		dispatch.findViewById(R.id.gift_giveout).performClick();
		waitUntil(dispatch::isFinishing);
		assertEquals(50, backend.giftCount("G1"));
		assertEquals(9, backend.giftCount("G2"));
	}

	@Test
	public void theShopsMapAndSubmitWaitForTheShopsDataAndIndustries() throws Exception {
		MerchantInfoUpdateActivity edit;
		// While the monitor is held the shop's details and industries have not loaded, so the map
		// click starts nothing and the submit is refused for having no industry, leaving the
		// stored name unchanged.
		synchronized (backend) { // the detail and industry requests wait
			edit = start(MerchantInfoUpdateActivity.class);
			edit.findViewById(R.id.img_show_location).performClick();
			fill(edit, R.id.store_modify_name, "王记火锅");
			edit.findViewById(R.id.imagebutton_submit).performClick();
		}
		waitUntil(() -> "请选择行业".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(edit).getNextStartedActivity());
		assertFalse(edit.isFinishing());
		assertEquals("老王火锅", backend.company("M1").getString(1));

		// Once the details load, the map opens and receives the shop's stored name, not the one
		// typed before loading.
		waitUntil(() -> text(edit, R.id.store_modify_name).equals("老王火锅"));
		edit.findViewById(R.id.img_show_location).performClick();
		Intent toMap = nextStarted(edit);
		assertEquals(MerchantAddressActivity.class.getName(), toMap.getComponent().getClassName());
		assertEquals("老王火锅", toMap.getStringExtra("storeName"));
	}

	@Test
	public void aPictureThatFailsToUploadIsNeitherPublishedNorSaved() throws Exception {
		AddProductActivity add = start(AddProductActivity.class);
		// The picked picture is deleted before the commit, so its upload fails and the offer is
		// neither published nor finishing.
		pickPictures(add, R.id.upload_add_imgs, 1)[0].delete();
		((EditText) add.findViewById(R.id.my_product_content)).setText("酸梅汤免费续杯");
		add.findViewById(R.id.upload_commit_button).performClick();
		waitUntil(() -> "图片上传失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(add.isFinishing());
		assertEquals(12, backend.products("M1").size());

		MerchantInfoUpdateActivity edit = start(MerchantInfoUpdateActivity.class);
		Spinner industry = (Spinner) edit.findViewById(R.id.store_modify_type);
		waitUntil(() -> industry.getAdapter() != null && text(edit, R.id.store_modify_name).equals("老王火锅"));
		// The image is registered in the media store and an 8 by 8 PNG is written at the matching
		// path under external storage, so the screen can read the URI it is handed.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "logo.png");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
		Uri logo = edit.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		camera.mkdirs();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(camera, "logo.png"));
		edit.findViewById(R.id.store_modify_img).performClick();
		// The dialog's second item starts an activity; its result is handed back with the new URI
		// as if a picture had been chosen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(edit).receiveResult(nextStarted(edit), Activity.RESULT_OK, new Intent().setData(logo));
		for (File f : camera.listFiles()) {
			f.delete(); // the logo is gone before it is uploaded
		}
		fill(edit, R.id.store_modify_name, "王记火锅");
		edit.findViewById(R.id.imagebutton_submit).performClick();
		waitUntil(() -> "图片上传失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(edit.isFinishing());
		assertEquals("老王火锅", backend.company("M1").getString(1));
	}

	@Test
	public void withoutTheServerTheScreensShowNothingAndStay() throws Exception {
		// Exceptions no thread catches are caught and kept here instead of ending the run; the old
		// handler is put back before asserting that none occurred.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] crash = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e); // a device ends the app
		MerchantInfoUpdateActivity edit = start(MerchantInfoUpdateActivity.class);
		Spinner industry = (Spinner) edit.findViewById(R.id.store_modify_type);
		waitUntil(() -> industry.getAdapter() != null && text(edit, R.id.store_modify_name).equals("老王火锅"));
		AddProductActivity add = start(AddProductActivity.class);
		((EditText) add.findViewById(R.id.my_product_content)).setText("酸梅汤免费续杯");
		GiftDispatchActivity dispatch = start(GiftDispatchActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), GiftDispatchActivity.class).putExtra("consumeKey", "R2"));
		ListView gifts = (ListView) dispatch.findViewById(R.id.gift_listview);
		waitUntil(() -> gifts.getAdapter() != null);
		gifts.getAdapter().getView(1, null, gifts).findViewById(R.id.gift_checkbox).performClick();
		// All three screens loaded while the server answered; from here every request fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}

		// Each failed submit must close its progress dialog and leave the screen open.
		edit.findViewById(R.id.imagebutton_submit).performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(edit.isFinishing());
		add.findViewById(R.id.upload_commit_button).performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(add.isFinishing());
		// The toast count before the click lets the wait notice any new toast, whatever its text.
		int toasts = ShadowToast.shownToastCount();
		dispatch.findViewById(R.id.gift_giveout).performClick();
		waitUntil(() -> ShadowToast.shownToastCount() > toasts);
		assertFalse(dispatch.isFinishing());

		// Screens opened while the server is unreachable show nothing: empty lists, a parse-error
		// toast, no industries and an empty shop name.
		ListView given = (ListView) start(GiftGivenLogActivity.class).findViewById(R.id.gift_given_log_listview);
		waitUntil(() -> given.getAdapter() != null);
		assertEquals(0, given.getAdapter().getCount());
		assertEquals("解析数据错误", ShadowToast.getTextOfLatestToast());
		ListView receipts = (ListView) start(MerchantConsumeLogActivity.class).findViewById(R.id.consume_log_listview);
		waitUntil(() -> receipts.getAdapter() != null);
		assertEquals(0, receipts.getAdapter().getCount());
		// Started without a consumeKey extra, the gift screen still sets an empty adapter.
		GiftDispatchActivity noGifts = start(GiftDispatchActivity.class);
		ListView none = (ListView) noGifts.findViewById(R.id.gift_listview);
		waitUntil(() -> none.getAdapter() != null);
		assertEquals(0, none.getAdapter().getCount());
		MerchantInfoUpdateActivity empty = start(MerchantInfoUpdateActivity.class);
		Spinner noIndustry = (Spinner) empty.findViewById(R.id.store_modify_type);
		waitUntil(() -> noIndustry.getAdapter() != null);
		assertEquals(0, noIndustry.getAdapter().getCount());
		assertEquals("", text(empty, R.id.store_modify_name));
		Thread.setDefaultUncaughtExceptionHandler(previous);
		assertNull(crash[0]);
	}

	/** The receipt detail the list opened, once it shows the receipt, with its gift buttons. */
	private static ConsumeEventDetailActivity openDetail(Activity log, String key, String remark) {
		// Takes the intent the receipt list started, checks it names the receipt with gifts
		// allowed, and waits for the remark, since the detail fills in only after its request
		// answers.
		Intent toDetail = nextStarted(log);
		assertEquals(key, toDetail.getStringExtra("key"));
		assertTrue(toDetail.getBooleanExtra("isGift", false));
		ConsumeEventDetailActivity detail = start(ConsumeEventDetailActivity.class, toDetail);
		waitUntil(() -> text(detail, R.id.consume_event_context).equals(remark));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.consume_gift).getVisibility());
		return detail;
	}

	private static void fill(Activity screen, int id, String value) {
		((EditText) screen.findViewById(id)).setText(value);
	}
}
