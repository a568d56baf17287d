/*
 * Walks the receipt flows across screens: personal centre, business area grid, shop search, upload
 * form and album picker, then the receipt list and detail, checking the backend's records
 * afterwards. Each screen is started from the intent the previous one launched, taken with
 * nextStarted, so the extras passed between screens are tested as well. pickPictures writes real
 * PNG files through MediaStore, drives the album screen and feeds its result back to the calling
 * screen. The two text helpers read a TextView by id from a screen or from a list row.
 */
package com.galrera.industriesalliance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrera.industriesalliance.config.Constants;
import com.galrera.industriesalliance.model.ConsumeInfo;
import com.galrera.industriesalliance.model.StoreDetail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The shopper's receipts: upload one (area, merchant, a picture from the album, remark), list them,
 * open one.
 */
public class ReceiptTest extends AppTestCase {

	@Test
	public void shopperUploadsAReceiptWithAPictureFromTheAlbum() throws Exception {
		loginAs(SHOPPER, SHOPPER_PW);
		PersonalCenterActivity centre = start(PersonalCenterActivity.class);
		centre.findViewById(R.id.uploading_expense).performClick();
		Intent toAreas = nextStarted(centre);
		// The upload entry opens area selection with operationType 1; the default 0 would show
		// that the extra was missing.
		assertEquals(1, toAreas.getIntExtra("operationType", 0));

		BusinessAreaSelectActivity areas = start(BusinessAreaSelectActivity.class, toAreas);
		GridView areaGrid = (GridView) areas.findViewById(R.id.business_area_select_gridview);
		waitUntil(() -> areaGrid.getAdapter() != null);
		// The seed has three business areas; tapping the first hands its key, A1, to the shop
		// search.
		assertEquals(3, areaGrid.getAdapter().getCount());
		areaGrid.performItemClick(null, 0, 0);
		Intent toShops = nextStarted(areas);
		assertEquals("A1", toShops.getStringExtra("businessAreaKey"));

		StoreSearchActivity shops = start(StoreSearchActivity.class, toShops);
		ListView shopList = (ListView) shops.findViewById(R.id.search_listview);
		waitUntil(() -> shopList.getAdapter() != null);
		assertEquals(1, shopList.getAdapter().getCount());
		assertEquals("老王火锅", ((StoreDetail) shopList.getAdapter().getItem(0)).getName());
		shopList.performItemClick(null, 0, 0);

		ConsumeEventUploadActivity upload = start(ConsumeEventUploadActivity.class, nextStarted(shops));
		assertEquals("老王火锅", text(upload, R.id.upload_store_name));
		// The returned file is kept so that the uploaded bytes can be compared with it.
		File picture = pickPictures(upload, R.id.upload_add_img, 1)[0];
		((EditText) upload.findViewById(R.id.upload_remarks)).setText("两人午餐");
		upload.findViewById(R.id.upload_submit).performClick();
		// The form finishes itself only after the upload succeeds, so isFinishing marks the end of
		// the whole submission.
		waitUntil(upload::isFinishing);
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());

		String url = backend.uploads().get(0);
		// The first upload URL holds exactly the bytes of the picked file.
		assertArrayEquals(Files.readAllBytes(picture.toPath()), backend.uploaded(url));
		// The backend keeps the receipt as a JSON array: index 1 is the merchant name, 3 the
		// remark and 5 the array of picture URLs.
		JSONArray receipt = backend.receipt(backend.receipts(SHOPPER).get(0));
		assertEquals("老王火锅", receipt.getString(1));
		assertEquals("两人午餐", receipt.getString(3));
		assertEquals(url, receipt.getJSONArray(5).getString(0));
	}

	@Test
	public void myReceiptsOpenOneReceipt() {
		loginAs(SHOPPER, SHOPPER_PW);
		PersonalCenterActivity centre = start(PersonalCenterActivity.class);
		centre.findViewById(R.id.expense).performClick();
		MyConsumeLogActivity log = start(MyConsumeLogActivity.class, nextStarted(centre));
		ListView list = (ListView) log.findViewById(R.id.consume_listview);
		waitUntil(() -> list.getAdapter() != null);
		// Three seeded receipts; position 2 is the one keyed R1.
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("老王火锅", text(row, R.id.consumel_user_name));
		assertEquals("四人聚餐", text(row, R.id.consumel_user_content));
		assertEquals("05-20", text(row, R.id.consumel_date));
		// a receipt of a merchant without a logo, drawn in a row that showed another merchant's logo
		((ConsumeInfo) list.getAdapter().getItem(1)).setMerchantLogoUrl("");
		// The row built for position 0 is passed back as convertView for position 1, whose
		// merchant logo URL is now empty, so the image must be cleared rather than left showing
		// the first row's logo.
		View reused = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
		assertNull(((ImageView) reused.findViewById(R.id.consumel_user_img)).getDrawable());

		list.performItemClick(row, 2, 2);
		Intent toDetail = nextStarted(log);
		assertEquals("R1", toDetail.getStringExtra("key"));
		ConsumeEventDetailActivity detail = start(ConsumeEventDetailActivity.class, toDetail);
		// The detail fills in asynchronously, so the remark text is what the test waits for before
		// reading the other fields.
		waitUntil(() -> text(detail, R.id.consume_event_context).equals("四人聚餐"));
		assertEquals("老王火锅", text(detail, R.id.consume_event_name));
		assertEquals("05-20", text(detail, R.id.consume_event_date));
		assertEquals(1, ((AdapterView<?>) detail.findViewById(R.id.consume_event_gridview)).getAdapter().getCount());
		assertEquals(View.GONE, detail.findViewById(R.id.consume_gift).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.ignore_gift).getVisibility());
	}

	@Test
	public void withoutServerOrSessionReceiptsShowNothingAndAskToLogin() throws Exception {
		// server unreachable: my receipts lists nothing and stays
		loginAs(SHOPPER, SHOPPER_PW);
		// Port 0 picks a free port and closing the socket leaves nothing listening there, so
		// connections made through http.proxyPort are refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		MyConsumeLogActivity offline = start(MyConsumeLogActivity.class);
		ListView list = (ListView) offline.findViewById(R.id.consume_listview);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals(0, list.getAdapter().getCount());
		// A network failure leaves the list empty and starts no login screen.
		assertNull(shadowOf(offline).getNextStartedActivity());
		GridView areaGrid = (GridView) start(BusinessAreaSelectActivity.class).findViewById(R.id.business_area_select_gridview);
		waitUntil(() -> areaGrid.getAdapter() != null);
		assertEquals(0, areaGrid.getAdapter().getCount());
		ConsumeEventUploadActivity unsent = start(ConsumeEventUploadActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ConsumeEventUploadActivity.class).putExtra("storeKey", "M1"));
		unsent.findViewById(R.id.upload_submit).performClick();
		// The progress dialog is dismissed and the form stays open, with nothing sent.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(unsent.isFinishing());
		ConsumeEventDetailActivity detail = start(ConsumeEventDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ConsumeEventDetailActivity.class).putExtra("key", "R1"));
		// The detail screen closes itself when its load fails.
		waitUntil(detail::isFinishing);

		// an expired session: 请先登录 and the login screen, on the list and on submitting a receipt
		backend.pointAppHere();
		Constants.SESSION_ID = "expired";
		MyConsumeLogActivity log = start(MyConsumeLogActivity.class);
		assertEquals(LoginActivity.class.getName(), nextStarted(log).getComponent().getClassName());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConsumeEventUploadActivity.class)
				.putExtra("storeKey", "M1").putExtra("storeName", "老王火锅");
		ConsumeEventUploadActivity upload = start(ConsumeEventUploadActivity.class, intent);
		((EditText) upload.findViewById(R.id.upload_remarks)).setText("两人午餐");
		upload.findViewById(R.id.upload_submit).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(upload).getComponent().getClassName());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertFalse(upload.isFinishing());
		// Still the three seeded receipts: the rejected submit stored nothing.
		assertEquals(3, backend.receipts(SHOPPER).size());
	}

	@Test
	public void aPictureThatFailsToUploadKeepsTheReceiptUnsent() throws Exception {
		loginAs(SHOPPER, SHOPPER_PW);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConsumeEventUploadActivity.class)
				.putExtra("storeKey", "M1").putExtra("storeName", "老王火锅");
		ConsumeEventUploadActivity upload = start(ConsumeEventUploadActivity.class, intent);
		// Deleting the picked file before submit makes the picture upload fail.
		pickPictures(upload, R.id.upload_add_img, 1)[0].delete(); // the picture is gone before it is sent
		upload.findViewById(R.id.upload_submit).performClick();
		waitUntil(() -> "图片上传失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(upload.isFinishing());
		// No receipt is created when its picture fails, so the count stays at the seeded 3.
		assertEquals(3, backend.receipts(SHOPPER).size());
	}

	/**
	 * Adds pictures as the user does: n new pictures in the device's album (DCIM/Camera), the add
	 * cell, 手机里选择, the album, each picture ticked, 发送, the result fed back to the screen.
	 */
	static File[] pickPictures(Activity screen, int grid, int n) throws Exception {
		// Each picture is inserted as a MediaStore row first; the path in its DATA column is where
		// the PNG is then written.
		ContentResolver resolver = screen.getContentResolver();
		File[] files = new File[n];
		for (int i = 0; i < n; i++) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, "p" + i + ".png");
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
			values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
			Cursor cursor = resolver.query(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values),
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			cursor.moveToFirst();
			files[i] = new File(cursor.getString(0));
			cursor.close();
			files[i].getParentFile().mkdirs();
			// Each image is 4 px wide and 4 + i px tall, for example 4 by 5 for i = 1, so no two
			// picked files have the same bytes.
			ImageIO.write(new BufferedImage(4, 4 + i, BufferedImage.TYPE_INT_RGB), "png", files[i]);
		}
		AdapterView<?> cells = (AdapterView<?>) screen.findViewById(grid);
		// The add cell is the grid's last cell, so its position is the count minus one.
		cells.performItemClick(null, cells.getAdapter().getCount() - 1, 0);
		// Item 1 of the dialog is the pick-from-phone choice, which opens the album screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent toAlbum = nextStarted(screen);
		AccessImgActivity album = start(AccessImgActivity.class, toAlbum);
		GridView albumGrid = (GridView) album.findViewById(R.id.gridview);
		// The first album cell opens the DCIM folder, and the same grid then lists its pictures,
		// ticked as cells 0 to n - 1.
		albumGrid.performItemClick(null, 0, 0);
		assertEquals("DCIM", text(album, R.id.title));
		for (int i = 0; i < n; i++) {
			albumGrid.performItemClick(null, i, i);
		}
		album.findViewById(R.id.activity_selectimg_send).performClick();
		assertEquals(4, shadowOf(album).getResultCode());
		// The album finishes with result code 4, which is fed back to the caller together with its
		// original request intent and the album's result intent.
		shadowOf(screen).receiveResult(toAlbum, 4, shadowOf(album).getResultIntent());
		return files;
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
