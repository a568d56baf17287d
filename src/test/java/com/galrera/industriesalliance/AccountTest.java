/*
 * Drives the account screens end to end under Robolectric against the BackendServer from
 * AppTestCase. It checks what the screens show, and also what the server, the static Constants and
 * the "info" preferences end up holding. The sign-up and reset tests walk Register1Act to
 * Register4Act by clicking the real buttons and feeding each started intent into the next screen.
 * The error tests repeat one screen's action with bad input and then offline. The askCode,
 * enterCode, setPassword and passwords helpers read the r1, r2 and r3 fields, so the screen each
 * one uses must already be started.
 */
package com.galrera.industriesalliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galrera.industriesalliance.config.Constants;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign up, password reset, login, auto-login at start and logout, then the mistakes those screens
 * catch.
 */
public class AccountTest extends AppTestCase {

	private Register1Act r1;
	private Register2Act r2;
	private Register3Act r3;

	@Test
	public void signUpWithTheSmsCodeAPasswordAndAName() {
		String phone = "13900000009";
		// fromLogin clicks the sign-up link on a fresh LoginActivity and returns the intent it
		// fired, so Register1Act gets exactly the extras the login screen sends.
		r1 = start(Register1Act.class, fromLogin(R.id.tv_login_register));
		assertEquals("注册账号", text(r1, R.id.tv_act_register1_title));
		Intent to2 = askCode(phone);
		r2 = start(Register2Act.class, to2);
		// The prompt masks the number, keeping its first three and last four digits.
		assertEquals("已经向您的手机139****0009发送验证码", text(r2, R.id.tv_act_register2_phonenum));

		// the resend button comes back after the 60 s countdown and sends a new code (AsyncTasks run
		// one at a time: the code check below waits for the resend's new session)
		String first = backend.smsCode(phone);
		// idleFor advances the paused main looper's clock, so the countdown's delayed messages all
		// run at once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("重新获取", text(r2, R.id.bt_act_register2_get));
		r2.findViewById(R.id.bt_act_register2_get).performClick();
		// A changed code on the server proves the resend reached it; enterCode below then types
		// this newer code.
		waitUntil(() -> !first.equals(backend.smsCode(phone)));
		// Each helper returns the intent that opens the next screen; to3 carries the phone number,
		// and saving the password also logs the new account in, as the checks below show.
		Intent to3 = enterCode(phone), to4 = setPassword(to3, "654321", "654321");

		assertEquals("654321", backend.password(phone));
		assertEquals(phone, Constants.USER_ACCOUNT);
		// A single space is the logged-out session value AppTestCase sets.
		assertFalse(Constants.SESSION_ID.equals(" "));
		// A new account gets type 0, while the merchant login further down gets 1.
		assertEquals(0, Constants.USER_TYPE);
		Register4Act r4 = start(Register4Act.class, to4);
		((EditText) r4.findViewById(R.id.et_act_register4_name)).setText("小张");
		r4.findViewById(R.id.bt_act_register4_finish).performClick();
		// The upload runs off the main thread, so the test waits for the screen to finish before
		// reading the toast.
		waitUntil(r4::isFinishing);
		assertEquals("数据提交成功", ShadowToast.getTextOfLatestToast());
		assertEquals("小张", backend.nickName(phone));
		assertEquals("小张", Constants.USER_NICK_NAME);

		// the whole chain closes
		passBack(r4, r3, to4);
		// Each finished screen's result goes to its starter in reverse order, and passBack asserts
		// every starter finishes on it, so completing the last screen unwinds the chain back to
		// Register1Act.
		passBack(r3, r2, to3);
		passBack(r2, r1, to2);
		assertTrue(r1.isFinishing());
	}

	@Test
	public void forgottenPasswordIsReplacedAndLogsIn() {
		// The reset link opens the same Register1Act; the title shows the reset mode arrived
		// through the intent.
		r1 = start(Register1Act.class, fromLogin(R.id.forget_pwd));
		assertEquals("忘记密码", text(r1, R.id.tv_act_register1_title));
		r2 = start(Register2Act.class, askCode(SHOPPER));
		// The password holds &, + and a space, characters with special meaning in a URL-encoded
		// form, so the checks below show it reaches the server and the prefs unchanged.
		Intent to4 = setPassword(enterCode(SHOPPER), "ab&c+d e", "ab&c+d e");

		// A reset also ends on Register4Act.
		assertEquals(Register4Act.class.getName(), to4.getComponent().getClassName());
		assertEquals("ab&c+d e", backend.password(SHOPPER));
		// The existing account's nick name is now loaded, which shows the reset logged in.
		assertEquals("小李", Constants.USER_NICK_NAME);
		// The new password is kept under "pw" in the "info" prefs, the value the auto-login at
		// start reads.
		assertEquals("ab&c+d e", info().getString("pw", ""));
		// the saved password logs in again, as the auto-login at start does
		loginAs(SHOPPER, info().getString("pw", ""));
	}

	@Test
	public void loginFromTheHomePageThenLogoutFromTheMerchantCentre() {
		HomePageActivity home = home();
		home.findViewById(R.id.imagebutton_person_img).performClick();
		// While logged out, the person button opens LoginActivity.
		LoginActivity login = start(LoginActivity.class, nextStarted(home));
		loginWith(login, MERCHANT, MERCHANT_PW);
		waitUntil(login::isFinishing);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(2, shadowOf(login).getResultCode());
		// The merchant account logs in with type 1 and its shop key.
		assertEquals(1, Constants.USER_TYPE);
		assertEquals("M1", Constants.COMPANY_KEY);
		assertEquals(MERCHANT_PW, info().getString("pw", ""));

		// Now logged in as a merchant, the same button opens MerchantCenterActivity.
		home.findViewById(R.id.imagebutton_person_img).performClick();
		MerchantCenterActivity centre = start(MerchantCenterActivity.class, nextStarted(home));
		assertEquals("王老板", text(centre, R.id.merchantNick));
		centre.findViewById(R.id.merchant_publish_logout).performClick();
		confirmLogout(centre);
		assertEquals("", Constants.COMPANY_KEY);
	}

	@Test
	public void autoLoginAtStartThenLogoutFromThePersonalCentre() {
		// An account and password saved before WelcomeActivity starts are what make it log in by
		// itself.
		info().edit().putString("account", SHOPPER).putString("pw", SHOPPER_PW).commit();
		WelcomeActivity welcome = start(WelcomeActivity.class);
		// By the time the welcome screen moves on to the home page, the session is already set.
		assertEquals(HomePageActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
		assertEquals(SHOPPER, Constants.USER_ACCOUNT);
		assertFalse(Constants.SESSION_ID.equals(" "));

		HomePageActivity home = home();
		home.findViewById(R.id.imagebutton_person_img).performClick();
		PersonalCenterActivity centre = start(PersonalCenterActivity.class, nextStarted(home));
		assertEquals("小李", text(centre, R.id.userNick));
		centre.findViewById(R.id.logout).performClick();
		confirmLogout(centre);
		// Logout clears the saved password but keeps the account name.
		assertEquals(SHOPPER, info().getString("account", ""));

		// the next start no longer logs in
		nextStarted(start(WelcomeActivity.class));
		// With no saved password, the next start still moves on but leaves the session logged out.
		assertEquals(" ", Constants.SESSION_ID);
	}

	@Test
	public void phoneScreenRefusesBadPhonesAndNoNetwork() {
		r1 = start(Register1Act.class);
		// Each refused number must show its toast and start nothing; askCodeExpecting checks both.
		askCodeExpecting("", "获取验证码出错:手机号格式不正确");
		// The merchant's number already has an account, so signing up with it is refused.
		askCodeExpecting(MERCHANT, "获取验证码出错:该手机号已注册");
		// isregister false switches the screen to reset mode, which instead refuses a number with
		// no account.
		r1 = start(Register1Act.class, new Intent(app(), Register1Act.class).putExtra("isregister", false));
		askCodeExpecting("13900000009", "获取验证码出错:该手机号尚未注册");
		goOffline();
		// Offline, even a valid registered number only gets the network error.
		askCodeExpecting(SHOPPER, "网络错误");
		assertNull(shadowOf(r1).getNextStartedActivity());
	}

	@Test
	public void codeScreenRefusesAnEmptyOrWrongCodeAndNoNetwork() {
		r1 = start(Register1Act.class);
		r2 = start(Register2Act.class, askCode("13900000009"));
		// An empty code is refused at once on the main thread, so its toast is read directly,
		// while a wrong code needs the server and toast() waits for it.
		r2.findViewById(R.id.bt_act_register2_next).performClick();
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		((EditText) r2.findViewById(R.id.et_act_register2)).setText(backend.smsCode("13900000009") + "0");
		// Appending a digit makes the code wrong for certain.
		r2.findViewById(R.id.bt_act_register2_next).performClick();
		toast("验证失败，请重新验证:验证码错误");
		goOffline();
		r2.findViewById(R.id.bt_act_register2_next).performClick();
		assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
		// None of the failures moved on to the password screen.
		assertNull(shadowOf(r2).getNextStartedActivity());
	}

	@Test
	public void passwordScreenRefusesEmptyOrDifferingPasswordsAndNoNetwork() {
		r3 = start(Register3Act.class);
		EditText pw2 = (EditText) r3.findViewById(R.id.et_act_register3_pw2);
		passwords("123456", "");
		assertEquals("数据不完整", ShadowToast.getTextOfLatestToast());
		passwords("123456", "123457");
		assertEquals("两次密码不同，请重新输入", ShadowToast.getTextOfLatestToast());
		// A mismatch also clears the second field for retyping.
		assertEquals("", pw2.getText().toString());
		goOffline();
		passwords("123456", "123456");
		assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(r3).getNextStartedActivity());
	}

	@Test
	public void nameScreenRefusesAnEmptyNameAndNoNetwork() {
		Register4Act r4 = start(Register4Act.class);
		r4.findViewById(R.id.bt_act_register4_finish).performClick();
		assertEquals("请设置一个您的好友容易辨识的名字", ShadowToast.getTextOfLatestToast());
		goOffline();
		((EditText) r4.findViewById(R.id.et_act_register4_name)).setText("小张");
		r4.findViewById(R.id.bt_act_register4_finish).performClick();
		assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
		// The screen stays open when the upload cannot run.
		assertFalse(r4.isFinishing());
	}

	@Test
	public void loginRefusesEmptyFieldsAWrongPasswordAndNoNetwork() {
		LoginActivity login = start(LoginActivity.class);
		loginWith(login, SHOPPER, "");
		assertEquals("账号和密码不能为空", ShadowToast.getTextOfLatestToast());
		loginWith(login, SHOPPER, "654321");
		toast("账号或密码错误");
		goOffline();
		loginWith(login, SHOPPER, SHOPPER_PW);
		assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		// A failed login leaves the session at the logged-out value.
		assertEquals(" ", Constants.SESSION_ID);
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences info() {
		return app().getSharedPreferences("info", Context.MODE_PRIVATE);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Waits for that exact text rather than reading the latest toast at once, because the message
	 * may come back from a background request.
	 */
	private static void toast(String text) {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static Intent fromLogin(int id) {
		LoginActivity login = start(LoginActivity.class);
		login.findViewById(id).performClick();
		return nextStarted(login);
	}

	/** The home page, its feed loaded. */
	private static HomePageActivity home() {
		HomePageActivity home = start(HomePageActivity.class);
		// A list adapter being set is taken as the feed having loaded.
		waitUntil(() -> ((ListView) home.findViewById(R.id.homepage_listview)).getAdapter() != null);
		return home;
	}

	private static void loginWith(LoginActivity login, String account, String pw) {
		((EditText) login.findViewById(R.id.user_phoneNumber)).setText(account);
		((EditText) login.findViewById(R.id.password)).setText(pw);
		login.findViewById(R.id.imagebutton_login).performClick();
	}

	/**
	 * Needs r1 started; if the number is refused, nextStarted times out after 20 s.
	 */
	private Intent askCode(String phone) {
		((EditText) r1.findViewById(R.id.et_act_register1_phonenum)).setText(phone);
		r1.findViewById(R.id.bt_act_register1_getcode).performClick();
		return nextStarted(r1);
	}

	private void askCodeExpecting(String phone, String toast) {
		((EditText) r1.findViewById(R.id.et_act_register1_phonenum)).setText(phone);
		r1.findViewById(R.id.bt_act_register1_getcode).performClick();
		toast(toast);
		// Checks that nothing was started, so a refused number cannot slip through alongside its
		// toast.
		assertNull(shadowOf(r1).getNextStartedActivity());
	}

	/** Types the code the stand-in sent on r2, then returns the password screen's intent. */
	private Intent enterCode(String phone) {
		((EditText) r2.findViewById(R.id.et_act_register2)).setText(backend.smsCode(phone));
		// Reading the code from the server means the test never needs to know it in advance.
		r2.findViewById(R.id.bt_act_register2_next).performClick();
		Intent to3 = nextStarted(r2);
		// The password screen must receive the number in the "phonenum" extra.
		assertEquals(phone, to3.getStringExtra("phonenum"));
		return to3;
	}

	/**
	 * Starts r3 from to3, so to3 must come from enterCode; returns the intent Register3Act fires
	 * after the passwords are accepted.
	 */
	private Intent setPassword(Intent to3, String pw1, String pw2) {
		r3 = start(Register3Act.class, to3);
		passwords(pw1, pw2);
		return nextStarted(r3);
	}

	private void passwords(String pw1, String pw2) {
		((EditText) r3.findViewById(R.id.et_act_register3_pw1)).setText(pw1);
		((EditText) r3.findViewById(R.id.et_act_register3_pw2)).setText(pw2);
		r3.findViewById(R.id.bt_act_register3_next).performClick();
	}

	/** Feeds a finished screen's result to the screen that started it. */
	private static void passBack(Activity done, Activity starter, Intent started) {
		// Replays the result code and data the finished screen set, as the system would deliver
		// them.
		shadowOf(starter).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		assertTrue(starter.isFinishing());
	}

	/**
	 * Logout asks for confirmation in a dialog. Its positive button's work completes in one
	 * main-looper idle, after which the centre has finished and the session, account, nick name
	 * and saved password are all cleared.
	 */
	private static void confirmLogout(Activity centre) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出登录？", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("退出登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(centre.isFinishing());
		assertEquals(" ", Constants.SESSION_ID);
		assertEquals("", Constants.USER_ACCOUNT);
		assertEquals("", Constants.USER_NICK_NAME);
		// The default of "x" proves the key is still present but empty, rather than removed.
		assertEquals("", info().getString("pw", "x"));
	}
}
