/*
 * Drives the password-recovery screen through Robolectric from both of its entry points: the login
 * fragment's forgot-password link and the settings screen. The `submit` helper fills the phone and
 * email fields and clicks submit. Three outcomes are then checked through toasts: a mismatched
 * pair keeps the screen open, and a broken "baseurl" preference gives a network error with the
 * dialog closed. A matching pair finishes the activity. The "baseurl" preference is shared app
 * state, so it is restored before the last submit.
 */
package com.elrinex.school;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.elrinex.Flow;
import com.elrinex.fragment.LoginFragment;
import com.elrinex.util.Utils;
import com.king.school.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FindPassWordActivityTest {

	/**
	 * Puts the mobile into find_phone_input and the email into find_password_input, then clicks
	 * the submit container; the activity must already be created so these views exist.
	 */
	static void submit(FindPassWordActivity a, String mobile, String email) {
		((EditText) a.findViewById(R.id.find_phone_input)).setText(mobile);
		((EditText) a.findViewById(R.id.find_password_input)).setText(email);
		a.findViewById(R.id.find_password_submit_rl).performClick();
	}

	@Test
	public void findPasswordFromTheLoginScreenAndSettings() throws Exception {
		final MainActivity2 main = Flow.start();
		main.findViewById(R.id.thread_pager).performClick();
		// Clicking the tab swaps the fragment in main_container later, so without this wait the
		// lookup below could find another fragment or one with no view yet.
		Flow.waitUntil("the login screen", () -> {
			Fragment f = main.fManager.findFragmentById(R.id.main_container);
			return f instanceof LoginFragment && f.getView() != null;
		});
		main.fManager.findFragmentById(R.id.main_container).getView().findViewById(R.id.forgotpw).performClick();
		final FindPassWordActivity find = Flow.openStarted(FindPassWordActivity.class);
		submit(find, "13900000002", "wangming@example.com");
		Flow.waitUntil("the mismatch message", () -> ShadowToast.showedToast("你输入的邮箱、手机号不匹配，请你重新核对"));
		assertFalse(find.isFinishing());
		// a server answering with an error status: the wait ends with the error shown
		String base = Utils.getString(main, "baseurl", "");
		// Appending "gone/" sends the next request to a path under the same base, which this test
		// expects to come back with an error status.
		Utils.saveString(main, "baseurl", base + "gone/");
		submit(find, "13900000002", "lihua@example.com");
		Flow.waitUntil("the error message", () -> ShadowToast.showedToast("网络错误"));
		// getLatestDialog assumes the submit showed a dialog; the error path must have dismissed
		// it.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The preference persists, so without restoring it the final submit would fail the same
		// way.
		Utils.saveString(main, "baseurl", base);
		submit(find, "13900000002", "lihua@example.com");
		Flow.waitUntil("the request to be taken", () -> find.isFinishing());
		assertTrue(ShadowToast.showedToast("你的请求已经成功提交，请注意查收邮件"));

		main.findViewById(R.id.first_pager).performClick();
		Flow.waitUntil("the home screen", () -> main.fManager.findFragmentById(R.id.main_container).getView() != null
				&& main.fManager.findFragmentById(R.id.main_container).getView().findViewById(R.id.btn_main_left) != null);
		main.fManager.findFragmentById(R.id.main_container).getView().findViewById(R.id.btn_main_left).performClick();
		// The second entry point: the home screen's left button opens settings, whose
		// find-password row must start the same activity.
		Flow.openStarted(MySettingActivity.class).findViewById(R.id.me_setting_findpassword).performClick();
		Flow.started(FindPassWordActivity.class);
	}
}
