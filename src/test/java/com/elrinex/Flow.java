/*
 * Drives the app under Robolectric from the tests. It starts the stub PortalServer, opens
 * LoadingActivity, and then builds each screen the app starts, picking the started intents by
 * class. waitUntil is what makes anything happen: it runs the paused main looper and its clock,
 * and it lets real time pass for background HTTP threads. The HTTP helpers post forms straight to
 * the stub server, through register, callAs and send, to create users and messages as another
 * phone would. The login helpers type into the app's own views, then wait until the login is saved
 * and shown.
 */
package com.elrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrinex.fragment.LoginFragment;
import com.elrinex.fragment.MeInfoFragment;
import com.elrinex.school.LoadingActivity;
import com.elrinex.school.MainActivity2;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;
import com.king.school.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.PortalServer;

/** Drives the app as its host does: the backend replacement up, LoadingActivity first, each started screen built in turn. */
public final class Flow {
	private Flow() {
	}

	/** Runs the main looper (paused under Robolectric), its clock keeping pace, until the condition holds, for at most 15 s. */
	public static void waitUntil(String what, Callable<Boolean> condition) {
		// The limit is real time, not looper time, so slow background requests get 15 s however
		// far the looper clock has run.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// Advancing the shadow clock 30 ms per pass lets postDelayed work and timer-driven
			// posts come due, not only work that is already queued.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
			try {
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				// The real sleep gives background threads, such as HTTP loaders, time to finish
				// before the next check.
				Thread.sleep(30);
			} catch (Exception e) {
				// An exception from the condition fails the test at once, named by what, instead
				// of being retried.
				throw new AssertionError(what, e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** The next screen the app starts that is of the given class (others started on the way are passed over). */
	public static Intent started(final Class<? extends Activity> cls) {
		// A one-element array because the anonymous Callable can only capture final locals.
		final Intent[] found = new Intent[1];
		waitUntil(cls.getSimpleName() + " to be started", new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity takes each intent off the queue, so intents of other
				// classes met here are dropped and a later started() call cannot find them.
				for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
					// Intents without a component (implicit ones) never match.
					if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
						found[0] = i;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup runs create, start, resume and makes the window visible, so views exist when this
		// returns.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Opens the screen the app starts next, of the given class. */
	public static <T extends Activity> T openStarted(Class<T> cls) {
		return open(cls, started(cls));
	}

	/** The app's start: the backend replacement up, LoadingActivity through the gate and the home menu to MainActivity2. */
	public static MainActivity2 start() throws Exception {
		// The server must be up before LoadingActivity makes its first requests.
		PortalServer.start();
		open(LoadingActivity.class, null);
		return openStarted(MainActivity2.class);
	}

	/** The texts of the shown TextViews under a view, in layout order, one per line. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// GONE and INVISIBLE views are skipped together with all their children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and edit fields are TextViews too, and empty ones add no line, so "" means no
		// shown text at all.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** The hash the app sends for a typed password (MD5 of the secret and the password, its middle 16 chars). */
	public static String hash(String password) {
		// Characters 8 to 23 of the 32 hex characters, 16 in all.
		return MD5Calculator.calculateMD5(Const.pswsecret + password).substring(8, 24);
	}

	/** Posts a form (names and values, UTF-8) to a page of the backend replacement, as from another phone; returns the answer. */
	public static JSONObject call(String page, String... namesAndValues) throws Exception {
		PortalServer.start();
		StringBuilder form = new StringBuilder();
		// Even indices are names and odd ones values; only values are URL-encoded, and an odd
		// count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(PortalServer.BASE + page).openConnection();
		// setDoOutput makes the request a POST with the form as its body.
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			// The "\A" delimiter makes the whole body one token; an empty body throws
			// NoSuchElementException.
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}

	/** A call as someone registered or logged in over HTTP (his user and token added). */
	public static JSONObject callAs(JSONObject who, String page, String... namesAndValues) throws Exception {
		// Four extra slots put the user and token pairs ahead of the caller's pairs.
		String[] all = new String[namesAndValues.length + 4];
		all[0] = "user";
		all[1] = who.getString("user");
		all[2] = "token";
		all[3] = who.getString("token");
		System.arraycopy(namesAndValues, 0, all, 4, namesAndValues.length);
		return call(page, all);
	}

	/**
	 * Sends a text (post.php) as the user: isuser "1" to a user, "0" to a group, "2"/"3"/"4" a notice to a province, a city,
	 * all. Returns the stored message.
	 */
	public static JSONObject send(JSONObject from, String isuser, String id, String text) throws Exception {
		// type "-1" is sent as is; the answer must carry status "1" and the stored message under
		// "msg".
		JSONObject r = callAs(from, "post.php", "isuser", isuser, "id", id, "type", "-1", "mbody", text);
		assertEquals(r.toString(), "1", r.getString("status"));
		return r.getJSONObject("msg");
	}

	/**
	 * Registers a fresh user through register.php (password 123456, middle school 北京市第一中学): type "1" student, "3" teacher;
	 * login null: "学生" + the mobile; province and city ids (e.g. "11" 北京, "110108" 海淀区). Returns the answer (user, token)
	 * with mobile and login added.
	 */
	public static JSONObject register(String type, String login, String name, String province, String city) throws Exception {
		// nanoTime % 100000000 padded to 8 digits gives, for example, 123 as "13900000123": 11
		// digits beginning with 1, as isMobileNO requires, and a different number on each call in
		// practice.
		String mobile = "139" + String.format("%08d", System.nanoTime() % 100000000L);
		login = login == null ? "学生" + mobile : login;
		// The password goes out hashed exactly as the app hashes a typed one, so this user can
		// later log in through the app with 123456.
		JSONObject r = call("register.php", "mobile", mobile, "password", hash("123456"), "login", login, "name", name,
				"type", type, "province", province, "city", city, "middle", "北京市第一中学");
		assertEquals(r.toString(), "1", r.getString("status"));
		// put returns the same JSONObject, so the answer is extended in place.
		return r.put("mobile", mobile).put("login", login);
	}

	/** Registers someone in 北京 海淀区 whose name is his login. */
	public static JSONObject register(String type, String login) throws Exception {
		return register(type, login, login, "11", "110108");
	}

	/** A newly registered student 张三 in 北京 海淀区 (login "学生" + mobile, password 123456); returns the mobile. */
	public static String freshStudent() throws Exception {
		return register("1", null, "张三", "11", "110108").getString("mobile");
	}

	/** The fragment MainActivity2 shows now. */
	public static Fragment shown(MainActivity2 main) {
		// Reads MainActivity2's fragment manager field directly.
		return main.fManager.findFragmentById(R.id.main_container);
	}

	/** Types mobile and password into a login screen (LoginFragment's view, LoginActivity's window) and taps 登录. */
	public static void typeAndLogin(View screen, String mobile, String password) {
		((TextView) screen.findViewById(R.id.login_phoneNum)).setText(mobile);
		((TextView) screen.findViewById(R.id.login_pwNum)).setText(password);
		// performClick runs the click handler synchronously; whatever it starts in the background
		// still needs waitUntil.
		screen.findViewById(R.id.login_btn_login).performClick();
	}

	/** Waits for the app's own LoginFragment in the main screen (a tab showed it), types mobile and password and taps 登录. */
	public static void typeAndLogin(final MainActivity2 main, String mobile, String password) {
		// getView() is non-null only once the fragment has built its view, so typing before that
		// would find no fields.
		waitUntil("the login screen", () -> shown(main) instanceof LoginFragment && shown(main).getView() != null);
		typeAndLogin(shown(main).getView(), mobile, password);
	}

	/**
	 * A login as a person does it: the me tab, mobile and password typed into the app's own LoginFragment, 登录 tapped (another
	 * user than the last one: the warning 更改用户清除原有用户数据 confirmed); returns once the login is saved (userid, token, admin,
	 * profile prefs) and the me screen shows its completeness.
	 */
	public static MeInfoFragment logIn(final MainActivity2 main, String mobile, String password, boolean otherUser) {
		main.findViewById(R.id.thread_pager).performClick();
		typeAndLogin(main, mobile, password);
		if (otherUser) {
			// The dialog's message is checked before its positive button is pressed.
			AlertDialog warn = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("更改用户清除原有用户数据", shadowOf(warn).getMessage().toString());
			warn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// Three conditions: the prefs say logged in, the container now holds MeInfoFragment with
		// its view, and the completeness text has been filled in.
		waitUntil("the login to be done", () -> Utils.haslogin(main) && shown(main) instanceof MeInfoFragment
				&& shown(main).getView() != null
				&& ((TextView) shown(main).getView().findViewById(R.id.me_show_data)).getText().toString().endsWith("%"));
		return (MeInfoFragment) shown(main);
	}

	/** The app's start, then a login from the me tab ({@link #logIn}). */
	public static MainActivity2 startLoggedIn(String mobile, String password) throws Exception {
		MainActivity2 main = start();
		// false: no change-user warning is expected at this first login after start.
		logIn(main, mobile, password, false);
		return main;
	}
}
