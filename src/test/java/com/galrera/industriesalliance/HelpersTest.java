/*
 * Unit-tests the static helpers in Constants and CheckInternet, plus StoreDetailAdapter, under
 * Robolectric without a server. The date checks build their expectations from the day the test
 * runs, because dateFormate's output depends on today. The network checks change the shadow
 * ConnectivityManager, either through AppTestCase.goOffline or by hand. The image test serves a
 * PNG from a local socket to show the head image loads in the background.
 */
package com.galrera.industriesalliance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galrera.industriesalliance.config.Constants;
import com.galrera.industriesalliance.https.CheckInternet;
import com.galrera.industriesalliance.model.EventInfo;
import com.galrera.industriesalliance.widget.adapter.StoreDetailAdapter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The shared helpers the screens rest on: dates, image urls, the network checks.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void dateFormateSaysTodayYesterdayOrTheDay() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 5);
		// Any time earlier today gives the today label with the hour and minute.
		assertEquals("今天 00:05", Constants.dateFormate(today.getTime()));

		Calendar yesterday = (Calendar) today.clone();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		// Yesterday only gets its label within the same month; across a month boundary dateFormate
		// prints month-day, so the expected value follows the calendar of the run day.
		String expected = yesterday.get(Calendar.MONTH) == today.get(Calendar.MONTH) ? "昨天 00:05"
				: new SimpleDateFormat("MM-dd").format(yesterday.getTime());
		assertEquals(expected, Constants.dateFormate(yesterday.getTime()));

		// An older day shows only month-day; GregorianCalendar months start at 0, so 2 is the
		// third month.
		assertEquals("03-14", Constants.dateFormate(new GregorianCalendar(2020, 2, 14, 9, 5).getTime()));
	}

	@Test
	public void convertImageUrlStripsOneQuoteAtEachEnd() {
		String[] urls = { "\"a.jpg\"", "b.jpg", "\"\"c.jpg\"" };
		// One quote is removed from each end: the third value keeps its second leading quote, and
		// a value with no quotes comes back as it was.
		assertArrayEquals(new String[] { "a.jpg", "b.jpg", "\"c.jpg" }, Constants.convertImageUrl(urls));
	}

	@Test
	public void networkChecksFollowTheDevice() {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The default Robolectric device starts online.
		assertTrue(CheckInternet.checkHttp(context, manager));

		AppTestCase.goOffline();
		assertFalse(CheckInternet.checkHttp(context, manager));
		assertFalse(CheckInternet.checkHttp2(manager));
	}

	@Test
	public void offlineCheckSaysSoOnceWhateverTheChecksBeforeIt() {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// the device lists its networks, all disconnected
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			// Unlike goOffline, this leaves the default active network in place, so the checks
			// below report offline from the per-type states alone.
			shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		assertFalse(CheckInternet.checkHttp2(manager));
		// Every offline checkHttp call adds exactly one toast: after call i the count is i, even
		// after the checkHttp2 call.
		for (int i = 1; i <= 2; i++) {
			assertFalse(CheckInternet.checkHttp(context, manager));
			assertEquals("网络连接不可用,请您稍候再试~", ShadowToast.getTextOfLatestToast());
			assertEquals(i, ShadowToast.shownToastCount());
		}
	}

	@Test
	public void headImageIsSetWithoutHoldingTheMainThread() throws Exception {
		ImageView head = new ImageView(RuntimeEnvironment.getApplication());
		// Loopback, a free port and a backlog of 1; the connection is accepted only after
		// setHeadImags has returned, so a call that downloaded on the calling thread would hang
		// the test.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// the picture's server answers only once the call has come back
			Constants.setHeadImags("http://127.0.0.1:" + server.getLocalPort() + "/logo.png", head);
			// An HTTP/1.0 status, a Content-Length and the body, then the socket is closed; that
			// is the whole reply.
			try (Socket client = server.accept()) {
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				// An 8 by 8 RGB PNG built with ImageIO on the JVM.
				ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
				client.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + png.size() + "\r\n\r\n").getBytes());
				png.writeTo(client.getOutputStream());
			}
		}
		// The drawable arrives from the background download once the main looper is idled.
		AppTestCase.waitUntil(() -> head.getDrawable() != null);
	}

	@Test
	public void storeDetailAdapterOpensTheEntrysMerchant() {
		// A plain Activity is enough to host the adapter's rows and record the screens they start.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		EventInfo offer = new EventInfo();
		offer.setInfoName("开业大酬宾");
		offer.setShopKey("M1");
		offer.setInfoDescription("全场八折");
		offer.setInfoDate(new Date());
		// Two picture urls for the first entry; the second entry has none.
		offer.setInfoImage(new String[] { "http://shop-server.example/seedimg/p01a.png", "http://shop-server.example/seedimg/p01b.png" });
		EventInfo plain = new EventInfo();
		plain.setInfoDate(new Date());
		// The adapter's rows use the Universal Image Loader singleton, so it is initialised before
		// getView.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(
				com.nostra13.universalimageloader.core.ImageLoaderConfiguration.createDefault(screen));
		StoreDetailAdapter adapter = new StoreDetailAdapter(screen, Arrays.asList(offer, plain));
		FrameLayout parent = new FrameLayout(screen);
		android.view.View row = adapter.getView(0, null, parent);
		// The head portrait opens StoreDetailActivity with the entry's shop key.
		row.findViewById(R.id.img_head_portrait).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(StoreDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("M1", next.getStringExtra("companyKey"));

		// a reused row shows only its own entry's pictures
		android.view.ViewGroup strip = (android.view.ViewGroup) row.findViewById(R.id.img_layout);
		// Rebinding the same row to the picture-less entry must empty the strip, and rebinding
		// back gives exactly two, not four.
		adapter.getView(1, row, parent);
		assertEquals(0, strip.getChildCount());
		adapter.getView(0, row, parent);
		assertEquals(2, strip.getChildCount());
	}
}
