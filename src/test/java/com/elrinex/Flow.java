package com.elrinex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrinex.school.LoadingActivity;
import com.elrinex.school.MainActivity2;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.PortalServer;

/** Drives the app as its host does: the backend replacement up, LoadingActivity first, each started screen built in turn. */
public final class Flow {
	private Flow() {
	}

	/** Runs the main looper (paused under Robolectric), its clock keeping pace, until the condition holds, for at most 15 s. */
	public static void waitUntil(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
			try {
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				Thread.sleep(30);
			} catch (Exception e) {
				throw new AssertionError(what, e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** The next screen the app starts that is of the given class (others started on the way are passed over). */
	public static Intent started(final Class<? extends Activity> cls) {
		final Intent[] found = new Intent[1];
		waitUntil(cls.getSimpleName() + " to be started", new Callable<Boolean>() {
			public Boolean call() {
				for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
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
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Opens the screen the app starts next, of the given class. */
	public static <T extends Activity> T openStarted(Class<T> cls) {
		return open(cls, started(cls));
	}

	/** The app's start: the backend replacement up, LoadingActivity through the gate and the home menu to MainActivity2. */
	public static MainActivity2 start() throws Exception {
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
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/**
	 * The app's start, then a login as a person does it: the me tab, mobile and password typed into the app's own
	 * LoginFragment, 登录 tapped; returns once the login is saved (userid, token, admin, profile prefs) and the me screen shows.
	 */
	public static MainActivity2 startLoggedIn(String mobile, String password) throws Exception {
		final MainActivity2 main = start();
		main.findViewById(com.king.school.R.id.thread_pager).performClick();
		waitUntil("the login screen", new Callable<Boolean>() {
			public Boolean call() {
				android.support.v4.app.Fragment f = main.fManager.findFragmentById(com.king.school.R.id.main_container);
				return f instanceof com.elrinex.fragment.LoginFragment && f.getView() != null;
			}
		});
		View login = main.fManager.findFragmentById(com.king.school.R.id.main_container).getView();
		((TextView) login.findViewById(com.king.school.R.id.login_phoneNum)).setText(mobile);
		((TextView) login.findViewById(com.king.school.R.id.login_pwNum)).setText(password);
		login.findViewById(com.king.school.R.id.login_btn_login).performClick();
		waitUntil("the login to be done", new Callable<Boolean>() {
			public Boolean call() {
				return com.elrinex.util.Utils.haslogin(main) && main.fManager.findFragmentById(
						com.king.school.R.id.main_container) instanceof com.elrinex.fragment.MeInfoFragment;
			}
		});
		return main;
	}
}
