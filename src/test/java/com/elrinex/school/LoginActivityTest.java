/*
 * A guest opens a school's detail screen with the extras the admissions list would pass, taps
 * follow, accepts the login prompt and logs in, then checks the success toast and what the phone
 * now stores: the user id, the display name, the login flag and the password hash.
 */
package com.elrinex.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.elrinex.Flow;
import com.elrinex.util.Utils;
import com.king.school.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void logInFromSchoolDetail() throws Exception {
		MainActivity2 main = Flow.start();
		// a school as the admissions list opens it (ZhaoShengListAdapter: extras id, name, logo)
		Intent open = new Intent(main, SchoolDetailInfoActivity.class).putExtra("id", "32").putExtra("name", "清华大学")
				.putExtra("logo", "");
		// The logo extra is empty, so this test leaves the picture loading out of the path it
		// checks.
		SchoolDetailInfoActivity detail = Flow.open(SchoolDetailInfoActivity.class, open);
		// following a school asks a guest to log in first
		detail.findViewById(R.id.school_detail_info_care).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button is expected to start the login screen, which the next line picks up.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final LoginActivity login = Flow.openStarted(LoginActivity.class);
		Flow.typeAndLogin(login.getWindow().getDecorView(), "13900000002", "123456");
		// The reads below run only after the login screen has begun finishing, so they see the
		// values stored by the login.
		Flow.waitUntil("the login screen to close", () -> login.isFinishing());
		assertTrue(ShadowToast.showedToast("登陆成功"));
		assertEquals("2", Utils.getString(main, "userid", ""));
		// The name key is the user id followed by username, so user id 2 reads 2username.
		assertEquals("李华", Utils.getString(main, "2username", ""));
		assertTrue(Utils.haslogin(main));
		// kept for the change-password check as the hash the app sends, not as typed
		assertEquals(Flow.hash("123456"), Utils.getString(main, "psw", ""));
	}
}
