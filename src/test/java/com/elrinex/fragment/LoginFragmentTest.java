/*
 * Tests logging in through LoginFragment against the stub backend: from the me tab (thread_pager)
 * and from the consult tab, while the screen is recreated during a pending login, and with refused
 * credentials. Success is judged by the toasts and by the values written to the app's preferences,
 * such as userid, admin, province, password hash and token. The recreation case reuses the
 * silent-socket approach: a request hangs until the socket closes, the fragment's threads are
 * awaited, and the main looper is idled so their callbacks run against the replaced screen.
 */
package com.elrinex.fragment;

import static com.elrinex.Flow.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;

import com.elrinex.Flow;
import com.elrinex.school.LoadingActivity;
import com.elrinex.school.MainActivity2;
import com.elrinex.util.Utils;
import com.king.school.R;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

	@Test
	public void logInFromTheMeTab() throws Exception {
		// Account 13900000002 logs in as user "2" with admin "0". The province is stored under the
		// user id as a prefix, as in "2userprovince".
		final MainActivity2 main = Flow.startLoggedIn("13900000002", "123456");
		assertTrue(ShadowToast.showedToast("登陆成功"));
		String uid = Utils.getString(main, "userid", "");
		assertEquals("2", uid);
		assertEquals("0", Utils.getString(main, "admin", ""));
		assertEquals("北京", Utils.getString(main, uid + "userprovince", ""));
		// kept for the change-password check as the hash the app sends, not as typed
		assertEquals(Flow.hash("123456"), Utils.getString(main, "psw", ""));
		// The me screen's view may not exist yet right after login, so it is polled before its
		// texts are read.
		Flow.waitUntil("the me screen's view", () -> shown(main).getView() != null);
		String texts = Flow.texts(shown(main).getView());
		assertTrue(texts, texts.contains("手机号：13900000002") && texts.contains("姓名：李华"));
	}

	@Test
	public void logInFromTheConsultTab() throws Exception {
		// Account 13900000001 is an admin. Its teacher level is stored under the key
		// "1teacherlevel", with the user id as prefix.
		final MainActivity2 main = MyFragment2Test.consultAs("13900000001");
		assertEquals("1", Utils.getString(main, "admin", ""));
		assertEquals("3", Utils.getString(main, "1teacherlevel", ""));
		assertFalse(Utils.getString(main, "token", "").isEmpty());
	}

	/** The screen is made again (turned) while a login waits for its answer: the app goes on, and the new screen logs in. */
	@Test
	public void screenTurnedDuringALogin() throws Exception {
		// The activity is built with an ActivityController from the intent that LoadingActivity
		// started, so that the test can later call recreate on it.
		PortalServer.start();
		Flow.open(LoadingActivity.class, null);
		ActivityController<MainActivity2> screen = Robolectric.buildActivity(MainActivity2.class, Flow.started(MainActivity2.class)).setup();
		String mobile = Flow.freshStudent();
		String base = Utils.getString(screen.get(), "baseurl", "");
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) { // takes requests, never answers
			Utils.saveString(screen.get(), "baseurl", "http://127.0.0.1:" + silent.getLocalPort() + "/");
			// thread_pager, the me tab, shows the login form while the user is logged out.
			screen.get().findViewById(R.id.thread_pager).performClick();
			Flow.typeAndLogin(screen.get(), mobile, "123456");
			// A showing ProgressDialog marks the login request as sent and waiting on the silent
			// socket.
			Flow.waitUntil("the login under way", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
			// After recreate, screen.get() returns the new activity instance, and all later calls
			// go to it.
			screen.recreate();
		} // closed: the waiting login fails
		// Waits for LoginFragment's nested threads to end after the socket closes. Idling the main
		// looper then delivers the failed answer; the test fails if that throws.
		Flow.waitUntil("the login to end", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith(LoginFragment.class.getName() + "$")));
		shadowOf(Looper.getMainLooper()).idle();
		Utils.saveString(screen.get(), "baseurl", base);
		// A normal login on the new screen shows that the recreated screen still works after the
		// orphaned failure.
		Flow.logIn(screen.get(), mobile, "123456", false);
	}

	@Test
	public void refusedLoginsSayWhyAndSaveNothing() throws Exception {
		final MainActivity2 main = Flow.start();
		main.findViewById(R.id.thread_pager).performClick();
		// The same account with a wrong password gets "密码错误", and an unknown mobile gets "用户名不存在".
		// After both, nothing is logged in and the login form remains.
		Flow.typeAndLogin(main, "13900000002", "654321");
		Flow.waitUntil("the wrong password message", () -> ShadowToast.showedToast("密码错误"));
		Flow.typeAndLogin(main, "13000000000", "123456");
		Flow.waitUntil("the unknown user message", () -> ShadowToast.showedToast("用户名不存在"));
		assertFalse(Utils.haslogin(main));
		assertTrue(shown(main) instanceof LoginFragment);
	}
}
