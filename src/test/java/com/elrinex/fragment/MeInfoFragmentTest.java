package com.elrinex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elrinex.Flow;
import com.elrinex.school.MainActivity2;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;
import com.king.school.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class MeInfoFragmentTest {

	public static Fragment shown(MainActivity2 main) {
		return main.fManager.findFragmentById(R.id.main_container);
	}

	/** Posts a form to the backend as the app would and returns the answer. */
	public static JSONObject post(String page, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(PortalServer.BASE + page).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes("UTF-8"));
		InputStream in = c.getInputStream();
		JSONObject jo = new JSONObject(new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next());
		in.close();
		return jo;
	}

	/** Registers a fresh user (张三, 北京 海淀区, password 123456; type "1" student, "3" teacher) through register.php;
	 *  returns the answer (user, token) with the mobile added. */
	public static JSONObject register(String type) throws Exception {
		String mobile = "139" + String.format("%08d", System.nanoTime() % 100000000L);
		String form = "mobile=" + mobile + "&password=" + MD5Calculator.calculateMD5(Const.pswsecret + "123456").substring(8, 24)
				+ "&login=" + URLEncoder.encode("学生" + mobile, "UTF-8") + "&name=" + URLEncoder.encode("张三", "UTF-8")
				+ "&province=11&city=110108&type=" + type + "&middle=" + URLEncoder.encode("北京市第一中学", "UTF-8");
		PortalServer.start();
		JSONObject jo = post("register.php", form);
		assertEquals("1", jo.getString("status"));
		return jo.put("mobile", mobile);
	}

	public static String freshStudent() throws Exception {
		return register("1").getString("mobile");
	}

	/** Taps the me tab, logs in there with password 123456 and waits for the me screen's completeness. */
	public static MeInfoFragment logIn(final MainActivity2 main, String mobile) {
		main.findViewById(R.id.thread_pager).performClick();
		Flow.waitUntil("the login screen", () -> shown(main) instanceof LoginFragment && shown(main).getView() != null);
		View v = shown(main).getView();
		((EditText) v.findViewById(R.id.login_phoneNum)).setText(mobile);
		((EditText) v.findViewById(R.id.login_pwNum)).setText("123456");
		v.findViewById(R.id.login_btn_login).performClick();
		Flow.waitUntil("the me screen's completeness", () -> shown(main) instanceof MeInfoFragment && shown(main).getView() != null
				&& ((TextView) shown(main).getView().findViewById(R.id.me_show_data)).getText().toString().endsWith("%"));
		return (MeInfoFragment) shown(main);
	}

	/** The showing "log in again" question, or null. */
	static AlertDialog expiryQuestion() {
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
		String mobile = freshStudent();
		View me = logIn(main, mobile).getView();
		String texts = Flow.texts(me);
		assertTrue(texts, texts.contains("姓名：张三"));
		assertTrue(texts, texts.contains("手机号：" + mobile));
		// login, name, mobile, middle school, province and city: 6 of the 18 profile fields
		final TextView completeness = (TextView) me.findViewById(R.id.me_show_data);
		Flow.waitUntil("the completeness 33%", () -> "33%".equals(completeness.getText().toString()));
		// the me tab tapped before logging in asks for the login, not whether to log in "again"
		assertNull(expiryQuestion());
	}

	@Test
	public void aStaleTokenLeadsToLogInAgain() throws Exception {
		final MainActivity2 main = Flow.start();
		logIn(main, freshStudent());
		Utils.saveString(main, "token", "stale");
		main.findViewById(R.id.first_pager).performClick();
		main.findViewById(R.id.thread_pager).performClick();
		Flow.waitUntil("the expiry question", () -> expiryQuestion() != null);
		expiryQuestion().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Flow.waitUntil("the login screen", () -> shown(main) instanceof LoginFragment);
		assertEquals("", Utils.getString(main, "token", ""));
	}
}
