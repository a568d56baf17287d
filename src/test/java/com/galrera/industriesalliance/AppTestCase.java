/*
 * Base for the Robolectric tests that need the server. Before each test it starts a BackendServer
 * on a free port, points the app's requests at it, and resets the static Constants to the
 * logged-out values the tests compare against. The static helpers let subclasses log in directly,
 * cut the network, start activities through their full lifecycle, and wait on work done on real
 * threads while the main looper stays paused.
 */
package com.galrera.industriesalliance;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import backend.BackendServer;

import com.galrera.industriesalliance.config.Constants;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Each test gets a fresh backend stand-in from the seed, with the app's HTTP pointed at it, and a
 * logged-out app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/** Seed accounts: a merchant (shop M1, 老王火锅) and a shopper. */
	protected static final String MERCHANT = "13800000001", MERCHANT_PW = "111111";
	protected static final String SHOPPER = "13900000001", SHOPPER_PW = "123456";

	protected BackendServer backend;

	@Before
	public void startBackend() throws Exception {
		// Port 0 lets the system choose a free port.
		backend = BackendServer.start(0);
		backend.pointAppHere();
		// These static fields are reset before every test so one test's login cannot leak into the
		// next; " " is the logged-out session value.
		Constants.SESSION_ID = " ";
		Constants.USER_TYPE = 0;
		Constants.USER_ACCOUNT = "";
		Constants.USER_NICK_NAME = "";
		Constants.ORG_KEY = "";
		Constants.COMPANY_KEY = "";
		Constants.MERCHANT_LOGO_URL = "";
		Constants.CLIENTID = "";
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** Logs in through the app's own login, as the login screen does. */
	protected static void loginAs(String account, String pw) {
		// Returns null on success and a message otherwise, which becomes the test failure.
		String failure = LoginActivity.login(RuntimeEnvironment.getApplication(), account, pw);
		if (failure != null) {
			fail("login failed: " + failure);
		}
	}

	/** Every network of the device disconnected. */
	protected static void goOffline() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both Wi-Fi and mobile are listed as disconnected and there is no active network, so
		// checks by network type and by active network both see no connection.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		shadowOf(manager).setActiveNetworkInfo(null);
	}

	protected static <T extends Activity> T start(Class<T> screen) {
		return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup() runs create, start, resume and makes the activity visible, so its views exist
		// and clicks work straight away.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Network work runs on real threads: runs the main looper until the condition holds. A condition
	 * that throws (a list half reloaded) is not met yet.
	 */
	protected static void waitUntil(Callable<Boolean> condition) {
		// Gives up after 20 s, attaching the last exception the condition threw as the cause.
		long end = System.currentTimeMillis() + 20000;
		Exception last = null;
		while (System.currentTimeMillis() < end) {
			// Idling the paused main looper delivers whatever background threads have posted back
			// before each check.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (condition.call()) {
					return;
				}
			} catch (Exception e) {
				last = e;
			}
			try {
				// The short sleep lets background threads make progress between polls.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out waiting", last);
	}

	/** Waits for the next screen the activity starts. */
	protected static Intent nextStarted(final Activity activity) {
		final Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent from the queue, so the lambda keeps what it
		// took; a second call would not see it.
		waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}
}
