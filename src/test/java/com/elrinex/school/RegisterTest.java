/*
 * Walks the app's registration screens under Robolectric as a user would, then checks what the app
 * stored through Utils preferences and the server. Small static helpers type into fields, pick
 * rows from the province and city list screens and hand the result back to the caller, and fill
 * each numbered step. register chains the steps so other tests can sign up an account in one call.
 * Each step screen is reached through Flow.openStarted, so the click that starts it must come
 * first. The tests cover going back between steps, a province picked twice, the one-screen form
 * reopened at its last step while its server fails, and refused input.
 */
package com.elrinex.school;

import static com.elrinex.Flow.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elrinex.Flow;
import com.elrinex.bean.Prov;
import com.elrinex.fragment.LoginFragment;
import com.elrinex.fragment.MeInfoFragment;
import com.elrinex.util.Utils;
import com.king.school.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	/**
	 * Replaces the field's whole text through setText, so whatever the field held before is gone.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Taps the button that opens the list screen, picks the row named name and hands its result back. */
	static void pick(Activity from, int button, Class<? extends Activity> list, String name) {
		// The click must come first, because Flow.started reads the intent that click launched.
		// The same request object is later passed to receiveResult, which matches the result to
		// that launch.
		from.findViewById(button).performClick();
		Intent request = Flow.started(list);
		Activity a = Flow.open(list, request);
		final ListView lv = (ListView) a.findViewById(R.id.prolist);
		// The rows arrive asynchronously, so this waits for a non-empty adapter before searching
		// it.
		Flow.waitUntil(list.getSimpleName() + " rows", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		int pos = 0;
		// Linear search by Prov name. A name the list does not hold walks pos past the last row
		// and getItem fails, so callers must pass a listed name.
		while (!((Prov) lv.getAdapter().getItem(pos)).getName().equals(name)) {
			pos++;
		}
		// performItemClick gets the row's own view and position, as a tap would. The list screen
		// is then expected to set its result and finish, which the next line checks.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		assertTrue(a.isFinishing());
		// Delivers the finished screen's result code and intent to the opener, as the system
		// would, so the opener's province or city field takes the pick.
		shadowOf(from).receiveResult(request, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}

	/** The app's start, the me tab, 注册 on the login screen. */
	static RegisterActivityOne openRegister(final MainActivity2 main) {
		// Without a login, thread_pager shows LoginFragment. Its view can appear only after the
		// fragment transaction runs, hence the wait before its view is used.
		main.findViewById(R.id.thread_pager).performClick();
		Flow.waitUntil("the login screen", () -> shown(main) instanceof LoginFragment && shown(main).getView() != null);
		shown(main).getView().findViewById(R.id.login_toptitle).performClick();
		return Flow.openStarted(RegisterActivityOne.class);
	}

	/**
	 * Picks the province before the city, because the city is chosen from the picked province's
	 * list. The email is built from the mobile, so every field stays unique per run.
	 */
	static RegisterThreeActivity stepTwo(RegisterTwoActivity two, String mobile) {
		pick(two, R.id.regist_two_prove, ListProvActivity.class, "江苏");
		pick(two, R.id.regist_two_city, ListCityActivity.class, "苏州");
		type(two, R.id.et_regist_two_tel, mobile);
		type(two, R.id.et_regist_two_email, "r" + mobile + "@example.com");
		type(two, R.id.et_regist_two_middle, "苏州中学");
		two.findViewById(R.id.btn_regist_two_ok).performClick();
		return Flow.openStarted(RegisterThreeActivity.class);
	}

	/**
	 * Submits without waiting. Callers then open step four or look for a refusal toast themselves.
	 */
	static void stepThree(RegisterThreeActivity three, String nick) {
		type(three, R.id.et_regist_nike, nick);
		type(three, R.id.et_name, "张三");
		three.findViewById(R.id.btn_regist_3ok).performClick();
	}

	/**
	 * Builds an 11-digit mobile starting with 139 from the clock, so each run signs up an unused
	 * number. Adding 100000000 to nanoTime modulo 100000000 always gives nine digits with a
	 * leading 1, and substring(1) drops that 1 to leave eight zero-padded digits. Example: a
	 * remainder of 4321 gives 100004321, then 00004321, then 13900004321.
	 */
	static String fresh() {
		return "139" + String.valueOf(System.nanoTime() % 100000000L + 100000000L).substring(1);
	}

	/**
	 * Registers a fresh account through the app's four steps from the me tab (江苏 苏州, nick "n" + mobile, password
	 * "pw" + mobile); returns its mobile once the app holds the login.
	 */
	static String register(final MainActivity2 main, boolean teacher) {
		String mobile = fresh();
		// Step one only chooses the role, and its button starts step two.
		openRegister(main).findViewById(teacher ? R.id.regist_one_teacher : R.id.regist_one_student).performClick();
		stepThree(stepTwo(Flow.openStarted(RegisterTwoActivity.class), mobile), "n" + mobile);
		final RegisterFourActivity four = Flow.openStarted(RegisterFourActivity.class);
		type(four, R.id.et_regist_password1, "pw" + mobile);
		type(four, R.id.et_regist_password2, "pw" + mobile);
		four.findViewById(R.id.btn_regist_4ok).performClick();
		// Waits for both the screen finishing and the login being stored, so the returned mobile
		// belongs to an account the app is logged in as.
		Flow.waitUntil("the registration", () -> four.isFinishing() && Utils.haslogin(main));
		return mobile;
	}

	@Test
	public void registerInFourStepsGoingBackKeepsTheData() throws Exception {
		final MainActivity2 main = Flow.start();
		String mobile = fresh();
		// The teacher role chosen here is checked at the end through "admin" after a fresh login.
		openRegister(main).findViewById(R.id.regist_one_teacher).performClick();
		RegisterThreeActivity three = stepTwo(Flow.openStarted(RegisterTwoActivity.class), mobile);
		// Back from step three leads to a new step-two screen, which stepTwo fills again with the
		// same values.
		three.findViewById(R.id.regist_one_back).performClick();
		three = stepTwo(Flow.openStarted(RegisterTwoActivity.class), mobile);
		stepThree(three, "n" + mobile);
		RegisterFourActivity four = Flow.openStarted(RegisterFourActivity.class);
		// Back from step four returns to step three in the same way, and the nick is typed again.
		four.findViewById(R.id.regist_4_back).performClick();
		stepThree(Flow.openStarted(RegisterThreeActivity.class), "n" + mobile);
		four = Flow.openStarted(RegisterFourActivity.class);
		type(four, R.id.et_regist_password1, "pw" + mobile);
		type(four, R.id.et_regist_password2, "pw" + mobile);
		four.findViewById(R.id.btn_regist_4ok).performClick();
		final RegisterFourActivity done = four;
		// Only the finish is awaited here. The login is asserted separately below.
		Flow.waitUntil("the registration", () -> done.isFinishing());
		assertTrue(ShadowToast.showedToast("注册成功"));
		// Per-user values are stored under keys prefixed with the userid, for example uid +
		// "usercity".
		String uid = Utils.getString(main, "userid", "");
		assertTrue(Utils.haslogin(main));
		assertEquals("苏州", Utils.getString(main, uid + "usercity", ""));
		assertEquals("n" + mobile, Utils.getString(main, uid + "userlogin", ""));

		// log out in the settings, then log in again with the registered password
		main.findViewById(R.id.thread_pager).performClick();
		Flow.waitUntil("the me screen", () -> shown(main) instanceof MeInfoFragment && shown(main).getView() != null);
		// On the me tab, me_info_school_rl5 opens the settings screen that holds the logout
		// button.
		shown(main).getView().findViewById(R.id.me_info_school_rl5).performClick();
		MySettingActivity settings = Flow.openStarted(MySettingActivity.class);
		settings.findViewById(R.id.btn_logout).performClick();
		assertFalse(Utils.haslogin(main));
		main.findViewById(R.id.first_pager).performClick();
		Flow.logIn(main, mobile, "pw" + mobile, false);
		// The same userid after logging in again shows the login found the registered account.
		assertEquals(uid, Utils.getString(main, "userid", ""));
		// the teacher role chosen in step one survived going back
		assertEquals("1", Utils.getString(main, "admin", ""));
		// Read after a logout and a new login, these values show step two's province and school
		// reached the account.
		assertEquals("江苏", Utils.getString(main, uid + "userprovince", ""));
		assertEquals("苏州中学", Utils.getString(main, uid + "usermschool", ""));
	}

	/** A province picked again drops the city of the old one; a nick holding "&" is checked whole (小李 alone is taken). */
	@Test
	public void provincePickedAgainAndANickWithAnAmpersand() throws Exception {
		final MainActivity2 main = Flow.start();
		String mobile = fresh();
		openRegister(main).findViewById(R.id.regist_one_student).performClick();
		RegisterTwoActivity two = Flow.openStarted(RegisterTwoActivity.class);
		pick(two, R.id.regist_two_prove, ListProvActivity.class, "江苏");
		pick(two, R.id.regist_two_city, ListCityActivity.class, "苏州");
		// Picking a second province drops the city picked for the first, so the submit below is
		// refused with 地区不能为空 and step two stays open.
		pick(two, R.id.regist_two_prove, ListProvActivity.class, "北京");
		type(two, R.id.et_regist_two_tel, mobile);
		type(two, R.id.et_regist_two_email, "r" + mobile + "@example.com");
		type(two, R.id.et_regist_two_middle, "北京市第一中学");
		two.findViewById(R.id.btn_regist_two_ok).performClick();
		assertTrue(ShadowToast.showedToast("地区不能为空"));
		// The city is now picked from the second province's list.
		pick(two, R.id.regist_two_city, ListCityActivity.class, "海淀区");
		two.findViewById(R.id.btn_regist_two_ok).performClick();
		// Reaching step four shows the nick check did not refuse this nick.
		stepThree(Flow.openStarted(RegisterThreeActivity.class), "小李&" + mobile);
		final RegisterFourActivity four = Flow.openStarted(RegisterFourActivity.class);
		type(four, R.id.et_regist_password1, "pw" + mobile);
		type(four, R.id.et_regist_password2, "pw" + mobile);
		four.findViewById(R.id.btn_regist_4ok).performClick();
		Flow.waitUntil("the registration", () -> four.isFinishing() && Utils.haslogin(main));
		String uid = Utils.getString(main, "userid", "");
		// Province and city are joined with a space so one assert checks both.
		assertEquals("北京 海淀区", Utils.getString(main, uid + "userprovince", "") + " " + Utils.getString(main, uid + "usercity", ""));
		assertEquals("小李&" + mobile, Utils.getString(main, uid + "userlogin", ""));
	}

	/**
	 * The older one-screen form (RegistActivity), left at its last step and opened again: the number, password, nick (with an
	 * "&") and name of the earlier steps are what is registered and kept; a server error at the end is shown, not waited on.
	 */
	@Test
	public void oneScreenFormOpenedAgainAtItsLastStep() throws Exception {
		MainActivity2 main = Flow.start();
		String mobile = fresh();
		// Opened directly with a null intent, not from the me tab.
		RegistActivity form = Flow.open(RegistActivity.class, null);
		pick(form, R.id.regist_prove, ListProvActivity.class, "北京");
		pick(form, R.id.regist_city, ListCityActivity.class, "海淀区");
		type(form, R.id.et_regist_tel, mobile);
		form.findViewById(R.id.btn_regist_1ok).performClick();
		final View step2 = form.findViewById(R.id.ll_step_2);
		// Step two's section becomes visible only after step one's request returns, hence the
		// wait.
		Flow.waitUntil("step two", () -> step2.getVisibility() == View.VISIBLE);
		type(form, R.id.et_regist_psw, "pw" + mobile);
		type(form, R.id.et_regist_repsw, "pw" + mobile);
		form.findViewById(R.id.btn_regist_2k).performClick();
		type(form, R.id.et_regist_nike, "小李&" + mobile);
		type(form, R.id.et_name, "张三");
		// Makes the step-three button fail once against a broken server. The real click follows on
		// the next line.
		serverDown(form, R.id.btn_regist_3ok);
		form.findViewById(R.id.btn_regist_3ok).performClick();
		final View step4 = form.findViewById(R.id.ll_step_4);
		Flow.waitUntil("step four", () -> step4.getVisibility() == View.VISIBLE);

		// A new instance shows step four at once, so the form's progress outlives the activity
		// instance.
		final RegistActivity again = Flow.open(RegistActivity.class, null);
		assertEquals(View.VISIBLE, again.findViewById(R.id.ll_step_4).getVisibility());
		serverDown(again, R.id.btn_regist_4ok);
		again.findViewById(R.id.btn_regist_4ok).performClick();
		Flow.waitUntil("the registration", () -> again.isFinishing());
		assertEquals(mobile, Utils.getString(main, "tel", ""));
		// The stored password is Flow.hash of the typed one, not the plain text.
		assertEquals(Flow.hash("pw" + mobile), Utils.getString(main, "psw", ""));
		String uid = Utils.getString(main, "userid", "");
		assertEquals("张三 小李&" + mobile, Utils.getString(main, uid + "username", "") + " " + Utils.getString(main, uid + "userlogin", ""));
		// A direct login.php call with the hashed password answering status "1" shows the account
		// exists on the server.
		assertEquals("1", Flow.call("login.php", "mobile", mobile, "password", Flow.hash("pw" + mobile)).getString("status"));
	}

	/** Taps the button of the one-screen form while its server answers errors only: the wait ends with 网络异常. */
	static void serverDown(RegistActivity form, int button) {
		// Appends "gone/" so requests go to a path the server answers only with errors. The saved
		// base is put back at the end so later steps reach the server again.
		String base = Utils.getString(form, "baseurl", "");
		Utils.saveString(form, "baseurl", base + "gone/");
		// The toast count is taken before the click, so the wait below reacts only to a new toast.
		final int shown = ShadowToast.shownToastCount();
		form.findViewById(button).performClick();
		Flow.waitUntil("the error message", () -> ShadowToast.shownToastCount() > shown);
		assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
		// The loading dialog must be closed after the error, leaving the form usable.
		assertFalse(form.Loaddialog.isShowing());
		Utils.saveString(form, "baseurl", base);
	}

	@Test
	public void refusedRegistrationsSayWhy() throws Exception {
		final MainActivity2 main = Flow.start();
		String mobile = fresh();
		openRegister(main).findViewById(R.id.regist_one_student).performClick();
		RegisterTwoActivity two = Flow.openStarted(RegisterTwoActivity.class);
		// Seven digits are refused before any request, so the toast is asserted without waiting.
		type(two, R.id.et_regist_two_tel, "1390000");
		pick(two, R.id.regist_two_prove, ListProvActivity.class, "江苏");
		pick(two, R.id.regist_two_city, ListCityActivity.class, "苏州");
		two.findViewById(R.id.btn_regist_two_ok).performClick();
		assertTrue(ShadowToast.showedToast("手机号格式不正确"));
		// a taken nick is refused at step three, a taken mobile at the end
		RegisterThreeActivity three = stepTwo(two, "13900000002");
		stepThree(three, "小李");
		Flow.waitUntil("the taken nick message", () -> ShadowToast.showedToast("昵称重复"));
		// The same step-three screen stays open after the refusal and is submitted again with a
		// fresh nick.
		stepThree(three, "n" + mobile);
		final RegisterFourActivity four = Flow.openStarted(RegisterFourActivity.class);
		type(four, R.id.et_regist_password1, "pw" + mobile);
		// The mismatch is caught locally, so its toast is asserted at once.
		type(four, R.id.et_regist_password2, "pw" + mobile + "x");
		four.findViewById(R.id.btn_regist_4ok).performClick();
		assertTrue(ShadowToast.showedToast("两次输入的密码不匹配"));
		type(four, R.id.et_regist_password2, "pw" + mobile);
		four.findViewById(R.id.btn_regist_4ok).performClick();
		Flow.waitUntil("the taken mobile message", () -> ShadowToast.showedToast("重复注册"));
		// After 重复注册, step four stays open and nothing is logged in.
		assertFalse(four.isFinishing());
		assertFalse(Utils.haslogin(main));
	}
}
