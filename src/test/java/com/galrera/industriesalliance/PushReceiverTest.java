/*
 * Checks the app's push broadcast receiver through broadcasts sent on the Robolectric application.
 * The first test starts the welcome screen and expects the id stored as jpushregistrationid in the
 * info preferences to become Constants.CLIENTID. The second sends the notification-opened
 * broadcast through tap twice: first with no task running, when the welcome screen is started, and
 * then with a task list set on the ActivityManager shadow, when the app's launch intent is started
 * instead.
 */
package com.galrera.industriesalliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import com.galrera.industriesalliance.config.Constants;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The push receiver: the registration id reaches Constants.CLIENTID at start; a tapped
 * notification opens the app, or brings its task forward. READ_PHONE_STATE (getDeviceId) is granted
 * from the manifest.
 */
public class PushReceiverTest extends AppTestCase {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void registrationIdSentAtStartBecomesTheClientId() {
		WelcomeActivity welcome = start(WelcomeActivity.class);
		assertEquals(HomePageActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
		String stored = app.getSharedPreferences("info", Context.MODE_PRIVATE).getString("jpushregistrationid", "");
		// The empty default means that a missing value and an empty value both fail here.
		assertFalse(stored.isEmpty());
		assertEquals(stored, Constants.CLIENTID);
	}

	@Test
	public void tappedNotificationOpensTheAppOrBringsItsTaskForward() {
		tap();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), opened.getComponent().getClassName());
		// The mask checks only that flag; a receiver starts activities from a non-activity
		// context, which needs a new task.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		// The broadcast's message id is handed on to the welcome screen under the same extra.
		assertEquals("m1", opened.getStringExtra(JPushInterface.EXTRA_MSG_ID));
		WelcomeActivity welcome = start(WelcomeActivity.class, opened);
		assertEquals(HomePageActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());

		// a task of the app (even in the background): the tap brings it forward as the launcher
		// does, and is reported as opened
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(app, WelcomeActivity.class);
		task.topActivity = new ComponentName(app, HomePageActivity.class);
		// The faked task has the welcome screen as its base and the home page on top, both of this
		// app.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// Cleared so that entry 0 below is the line logged by this tap alone.
		ShadowLog.clear();
		tap();
		Intent front = shadowOf(app).getNextStartedActivity();
		// filterEquals compares action, data, type, component and categories but not flags or
		// extras, so the new-task bit is checked separately.
		assertTrue(front.filterEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, front.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		assertEquals("notification opened: m1", ShadowLog.getLogsForTag("JPushInterface").get(0).msg);
	}

	/** The broadcast the push client sends when its notification is tapped. */
	private void tap() {
		Intent intent = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra(JPushInterface.EXTRA_MSG_ID, "m1");
		// Delivery is only queued here; idling the main looper runs the receiver before the
		// caller's assertions.
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
