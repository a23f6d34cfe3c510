/*
 * Tests the me screen after login: its texts and profile completeness, and what happens when the
 * saved token is no longer accepted. expiryQuestion scans the dialogs Robolectric has recorded for
 * the "log in again" question, which both tests use: one to prove it does not appear on a first
 * login, the other to answer it.
 */
package com.elrinex.fragment;

import static com.elrinex.Flow.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.elrinex.Flow;
import com.elrinex.school.MainActivity2;
import com.elrinex.util.Utils;
import com.king.school.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MeInfoFragmentTest {

	/** The showing "log in again" question, or null. */
	static AlertDialog expiryQuestion() {
		// String.valueOf turns a null title into "null", so an untitled dialog is skipped rather
		// than throwing.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()
					&& "登陆过期！请重新登陆。".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	@Test
	public void profileShowsWhatLoginSavedAndTheCompleteness() throws Exception {
		MainActivity2 main = Flow.start();
		String mobile = Flow.freshStudent();
		View me = Flow.logIn(main, mobile, "123456", false).getView();
		String texts = Flow.texts(me);
		assertTrue(texts, texts.contains("姓名：张三"));
		assertTrue(texts, texts.contains("手机号：" + mobile));
		// login, name, mobile, middle school, province and city: 6 of the 18 profile fields
		final TextView completeness = (TextView) me.findViewById(R.id.me_show_data);
		// 6 of 18 fields is 0.333, which the view shows as "33%". The view is polled because the
		// value appears after the profile loads.
		Flow.waitUntil("the completeness 33%", () -> "33%".equals(completeness.getText().toString()));
		// the me tab tapped before logging in asks for the login, not whether to log in "again"
		assertNull(expiryQuestion());
	}

	@Test
	public void aStaleTokenLeadsToLogInAgain() throws Exception {
		final MainActivity2 main = Flow.start();
		Flow.logIn(main, Flow.freshStudent(), "123456", false);
		// Overwrites the saved token with a value the backend does not accept.
		Utils.saveString(main, "token", "stale");
		// Going to home and back to the me tab makes the me screen load again, this time with the
		// stale token.
		main.findViewById(R.id.first_pager).performClick();
		main.findViewById(R.id.thread_pager).performClick();
		Flow.waitUntil("the expiry question", () -> expiryQuestion() != null);
		expiryQuestion().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Flow.waitUntil("the login screen", () -> shown(main) instanceof LoginFragment);
		// Confirming the question also clears the saved token to an empty string.
		assertEquals("", Utils.getString(main, "token", ""));
	}
}
