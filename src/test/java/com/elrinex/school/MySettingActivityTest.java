/*
 * Covers the settings screen opened from the home title bar: the password change with its three
 * checks and a fresh login, the update check, the about page, the feedback entry, and an update
 * offered when the stub reports a newer version. The newer version is set through the stub.version
 * system property. It is set only around Flow.start, since the tests expect the version to be read
 * then.
 */
package com.elrinex.school;

import static com.elrinex.Flow.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.elrinex.Flow;
import com.elrinex.fragment.HomeFragment;
import com.elrinex.fragment.MeInfoFragment;
import com.elrinex.util.Utils;
import com.king.school.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MySettingActivityTest {

	/** The home tab, then the settings button of its title bar. */
	static MySettingActivity openFromHome(final MainActivity2 main) {
		main.findViewById(R.id.first_pager).performClick();
		Flow.waitUntil("the home screen", () -> shown(main) instanceof HomeFragment && shown(main).getView() != null);
		shown(main).getView().findViewById(R.id.btn_main_left).performClick();
		return Flow.openStarted(MySettingActivity.class);
	}

	/**
	 * The first tab and then the third are selected before typing, so the login form on the me tab
	 * is the one that gets filled in.
	 */
	static void login(final MainActivity2 main, String mobile, String password) {
		main.findViewById(R.id.first_pager).performClick();
		main.findViewById(R.id.thread_pager).performClick();
		Flow.typeAndLogin(main, mobile, password);
	}

	/**
	 * The three fields are filled and submitted in one call, so each check below sees a complete
	 * form.
	 */
	static void type(UpdatePassWordActivity a, String old, String pass, String again) {
		((EditText) a.findViewById(R.id.me_info_input_oldpass_tv)).setText(old);
		((EditText) a.findViewById(R.id.me_info_input_newpass_tv)).setText(pass);
		((EditText) a.findViewById(R.id.me_info_input_againpass_tv)).setText(again);
		a.findViewById(R.id.update_password).performClick();
	}

	@Test
	public void changePasswordThenOnlyTheNewOneLogsIn() throws Exception {
		final MainActivity2 main = Flow.start();
		// The registered password is pw followed by the mobile number, as the stored hash check
		// shows.
		String mobile = RegisterTest.register(main, false);
		// the password is kept as the hash the app sends, which the change screen checks the typed old one against
		assertEquals(Flow.hash("pw" + mobile), Utils.getString(main, "psw", ""));
		MySettingActivity settings = openFromHome(main);
		settings.findViewById(R.id.me_setting_update_password).performClick();
		UpdatePassWordActivity update = Flow.openStarted(UpdatePassWordActivity.class);
		// A wrong old password is refused by comparing its hash with the stored one.
		type(update, "wrong", "new" + mobile, "new" + mobile);
		assertTrue(ShadowToast.showedToast("输入的密码不正确"));
		// new1 has only 4 characters, below the minimum of 5.
		type(update, "pw" + mobile, "new1", "new1");
		assertTrue(ShadowToast.showedToast("输入的密码长度小于5"));
		type(update, "pw" + mobile, "new" + mobile, "new" + mobile + "x");
		assertTrue(ShadowToast.showedToast("两次输入的密码不一致"));
		type(update, "pw" + mobile, "new" + mobile, "new" + mobile);
		Flow.waitUntil("the change", () -> ShadowToast.showedToast("修改成功,请重新登陆"));
		// A successful change logs the phone out.
		assertFalse(Utils.haslogin(main));

		login(main, mobile, "pw" + mobile);
		Flow.waitUntil("the old password refused", () -> ShadowToast.showedToast("密码错误"));
		assertFalse(Utils.haslogin(main));
		login(main, mobile, "new" + mobile);
		Flow.waitUntil("the new password to log in", () -> shown(main) instanceof MeInfoFragment && Utils.haslogin(main));
	}

	@Test
	public void updateAboutAndFeedback() throws Exception {
		MainActivity2 main = Flow.start();
		MySettingActivity settings = openFromHome(main);
		// For a guest on the current version, the red dot and the logout button are both hidden.
		assertEquals(View.GONE, settings.findViewById(R.id.me_setting_ivred).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.btn_logout).getVisibility());
		settings.findViewById(R.id.me_setting_update).performClick();
		// At the default stub version the update check finds nothing new.
		assertTrue(ShadowToast.showedToast("没有更新"));

		settings.findViewById(R.id.me_setting_about_our).performClick();
		Intent about = Flow.started(WebActivity.class);
		WebActivity web = Flow.open(WebActivity.class, about);
		String url = about.getStringExtra("url");
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		// The URL is opened directly, to check that it serves markup and not just that the web
		// view was pointed at it.
		try (InputStream in = new URL(url).openStream()) {
			String page = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
			assertTrue(page, page.contains("<"));
		}

		settings.findViewById(R.id.me_setting_feedback).performClick();
		Flow.started(FeedBackActivity.class);

		// a newer version at the gate: the red dot shows and update offers the download
		String was = System.getProperty("stub.version");
		// The previous value is restored in the finally block, so later tests see the stub at its
		// usual version.
		System.setProperty("stub.version", "2");
		try {
			main = Flow.start();
		} finally {
			if (was == null) {
				System.clearProperty("stub.version");
			} else {
				System.setProperty("stub.version", was);
			}
		}
		settings = openFromHome(main);
		// With the newer version, the red dot is expected to show on the settings screen.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.me_setting_ivred).getVisibility());
		settings.findViewById(R.id.me_setting_update).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final MySettingActivity shownSettings = settings;
		// A one-element array holds the found intent, because the lambda can only capture
		// effectively final locals.
		final Intent[] download = new Intent[1];
		Flow.waitUntil("the download to open", () -> (download[0] = shadowOf(shownSettings).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, download[0].getAction());
		// The default ? cannot equal a real link, so a missing stored download value fails this
		// check.
		assertEquals(Utils.getString(main, "download", "?"), download[0].getDataString());
		assertFalse(download[0].getDataString().isEmpty());
	}
}
