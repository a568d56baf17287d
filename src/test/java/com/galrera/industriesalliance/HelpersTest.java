package com.galrera.industriesalliance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import com.galrera.industriesalliance.config.Constants;
import com.galrera.industriesalliance.https.CheckInternet;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
		assertEquals("今天 00:05", Constants.dateFormate(today.getTime()));

		Calendar yesterday = (Calendar) today.clone();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		String expected = yesterday.get(Calendar.MONTH) == today.get(Calendar.MONTH) ? "昨天 00:05"
				: new SimpleDateFormat("MM-dd").format(yesterday.getTime());
		assertEquals(expected, Constants.dateFormate(yesterday.getTime()));

		assertEquals("03-14", Constants.dateFormate(new GregorianCalendar(2020, 2, 14, 9, 5).getTime()));
	}

	@Test
	public void convertImageUrlStripsOneQuoteAtEachEnd() {
		String[] urls = { "\"a.jpg\"", "b.jpg", "\"\"c.jpg\"" };
		assertArrayEquals(new String[] { "a.jpg", "b.jpg", "\"c.jpg" }, Constants.convertImageUrl(urls));
	}

	@Test
	public void networkChecksFollowTheDevice() {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		assertTrue(CheckInternet.checkHttp(context, manager));

		AppTestCase.goOffline();
		assertFalse(CheckInternet.checkHttp(context, manager));
		assertFalse(CheckInternet.checkHttp2(manager));
	}
}
