/*
 * Tests certification codes end to end: a teacher account makes codes on the code screen or
 * through code.php, and a student enters one on the certification screen. Results are checked on
 * screen, in toasts and in PortalServer.users. Helpers read view text, log in and open the
 * certification row, and reach the code list's adapter behind its header and footer wrapper.
 * Accounts are made directly with Flow.register, so the tests skip the registration screens.
 */
package com.elrinex.school;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrinex.Flow;
import com.elrinex.adapter.RenZhengListAdapter;
import com.elrinex.comui.MyListView;
import com.elrinex.fragment.MeInfoFragmentTest;
import com.elrinex.util.Utils;
import com.king.school.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class RenZhengActivityTest {

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the window's decor view, so any view in the activity's window can be read by id.
	 */
	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Logs in on the me tab and taps the certification row. */
	static void certificationFromMeTab(MainActivity2 main, String mobile) {
		// Every account here uses the password 123456. The fragment Flow.logIn returns holds the
		// certification row.
		Flow.logIn(main, mobile, "123456", false).getView().findViewById(R.id.me_info_yzschool_rl).performClick();
	}

	/** The rows RenZhengListActivity shows (its adapter behind the list's header and footer). */
	static RenZhengListAdapter rows(RenZhengListActivity list) {
		// The list carries a header and a footer, so its adapter is a HeaderViewListAdapter.
		// Unwrapping it means counts and positions cover only code rows.
		return (RenZhengListAdapter) ((HeaderViewListAdapter) ((ListView) list.findViewById(R.id.my_renzheng_listview))
				.getAdapter()).getWrappedAdapter();
	}

	/** The "load more" footer of a paged list. */
	static View footer(ListView lv) {
		// The footer is the last item of the header-view adapter, so it sits at count - 1. This
		// holds only while a footer is added.
		return lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
	}

	/** Makes a code through code.php with the given user's token. */
	static JSONObject code(JSONObject user, int level, int count) throws Exception {
		// code.php takes the level as whichone and the number of uses as count, both sent as
		// strings.
		return Flow.callAs(user, "code.php", "whichone", String.valueOf(level), "count", String.valueOf(count));
	}

	@Test
	public void aCodeMadeByATeacherCertifiesAStudent() throws Exception {
		final MainActivity2 main = Flow.start();
		String teacher = Flow.register("3", null, "张三", "11", "110108").getString("mobile");
		String student = Flow.freshStudent();

		certificationFromMeTab(main, teacher);
		RenZhengListActivity list = Flow.openStarted(RenZhengListActivity.class);
		list.findViewById(R.id.renzhenglist_code).performClick();
		final MyRenZhengActivity make = Flow.openStarted(MyRenZhengActivity.class);
		make.findViewById(R.id.renzheng_teach).performClick();
		((EditText) make.findViewById(R.id.renzheng_popNum)).setText("2");
		make.findViewById(R.id.renzheng_get).performClick();
		Flow.waitUntil("the new code", () -> make.findViewById(R.id.renzheng_code).getVisibility() == View.VISIBLE);
		String code = text(make, R.id.renzheng_code);
		// Finishing lets the next click open a new instance rather than reuse this one.
		make.finish();
		// opened again, the screen makes the type its hint names (普通用户), not the one chosen last time
		list.findViewById(R.id.renzhenglist_code).performClick();
		final MyRenZhengActivity again = Flow.openStarted(MyRenZhengActivity.class);
		again.findViewById(R.id.renzheng_get).performClick();
		Flow.waitUntil("the second code", () -> again.findViewById(R.id.renzheng_code).getVisibility() == View.VISIBLE);
		again.finish();
		list.finish();
		// Opening the row again from the me tab gives a list loaded after both codes exist.
		Flow.shown(main).getView().findViewById(R.id.me_info_yzschool_rl).performClick();
		final RenZhengListActivity mine = Flow.openStarted(RenZhengListActivity.class);
		// Newest first: row 0 is the second code made and row 1 is the teacher code, with none of
		// its two uses spent.
		Flow.waitUntil("my codes", () -> rows(mine).getCount() == 2);
		assertEquals("用于认证：普通用户", text(rows(mine).getView(0, null, null), R.id.RZtowho));
		View row = rows(mine).getView(1, null, null);
		assertEquals(code, text(row, R.id.renzheng_code));
		assertEquals("用于认证：中学教师", text(row, R.id.RZtowho));
		assertEquals("已使用0/总次数2", text(row, R.id.RZCount));

		// Removing userid and token logs the teacher out locally without the settings screen, so
		// the student can log in next.
		Utils.removeString(main, "userid");
		Utils.removeString(main, "token");
		main.findViewById(R.id.first_pager).performClick();
		certificationFromMeTab(main, student);
		final RenZhengActivity rz = Flow.openStarted(RenZhengActivity.class);
		assertEquals("请输入老师给你的认证码", text(rz, R.id.tishi_textview));
		((EditText) rz.findViewById(R.id.renzheng_popNum)).setText(code);
		rz.findViewById(R.id.ren_zheng_get).performClick();
		// Waits for both the toast and the hint changing to the new role, since they can update
		// separately.
		Flow.waitUntil("认证成功", () -> ShadowToast.showedToast("认证成功") && text(rz, R.id.tishi_textview).equals("中学老师"));
		assertEquals(View.VISIBLE, rz.findViewById(R.id.ren_zheng_listcode).getVisibility());
		// Checks the server's record of the student, not just the screen.
		assertEquals("2", PortalServer.users.get(Utils.getString(main, "userid", "")).getString("assure"));
	}

	@Test
	public void unknownAndUsedUpCodesAreRefused() throws Exception {
		MainActivity2 main = Flow.start();
		JSONObject teacher = Flow.register("3", null, "张三", "11", "110108");
		// A one-use code, spent through the API before the screen tries it.
		String once = code(teacher, 1, 1).getString("content");
		JSONObject first = Flow.register("1", null, "张三", "11", "110108");
		// validate.php redeems the code for the given user. The answer carries the user's new
		// assure value.
		assertEquals("1", Flow.callAs(first, "validate.php", "content", once).getString("assure"));
		// a certified ordinary user may not make codes
		assertEquals("0", code(first, 1, 1).getString("status"));

		certificationFromMeTab(main, Flow.freshStudent());
		final RenZhengActivity rz = Flow.openStarted(RenZhengActivity.class);
		((EditText) rz.findViewById(R.id.renzheng_popNum)).setText("00000000");
		rz.findViewById(R.id.ren_zheng_get).performClick();
		Flow.waitUntil("认证码无效", () -> ShadowToast.showedToast("认证码无效"));
		((EditText) rz.findViewById(R.id.renzheng_popNum)).setText(once);
		rz.findViewById(R.id.ren_zheng_get).performClick();
		Flow.waitUntil("认证码已用完", () -> ShadowToast.showedToast("认证码已用完"));
		// After both refusals, the hint and the student's server record are unchanged.
		assertEquals("请输入老师给你的认证码", text(rz, R.id.tishi_textview));
		assertEquals("0", PortalServer.users.get(Utils.getString(main, "userid", "")).getString("assure"));
	}

	@Test
	public void myCodesComeTenAPage() throws Exception {
		StartTest.touchMode();
		MainActivity2 main = Flow.start();
		JSONObject teacher = Flow.register("3", null, "张三", "11", "110108");
		for (int i = 0; i < 12; i++) {
			// Twelve codes with levels cycling 1, 2, 3 fill one page of ten and two rows of a
			// second page.
			code(teacher, 1 + i % 3, 1);
		}
		certificationFromMeTab(main, teacher.getString("mobile"));
		final RenZhengListActivity list = Flow.openStarted(RenZhengListActivity.class);
		Flow.waitUntil("the first page", () -> rows(list).getCount() == 10);
		// newest first: the 10th row is the 3rd code made (level 3)
		assertEquals("用于认证：中学管理员", text(rows(list).getView(9, null, null), R.id.RZtowho));
		final View footer = footer((ListView) list.findViewById(R.id.my_renzheng_listview));
		footer.performClick();
		Flow.waitUntil("the second page", () -> rows(list).getCount() == 12 && !list.Loaddialog.isShowing());
		// A second tap finds nothing more: the footer returns to its idle text and the count stays
		// 12.
		footer.performClick();
		Flow.waitUntil("the end", () -> text(footer, R.id.footer_tipsTextView).equals("点击加载更多") && !list.Loaddialog.isShowing());
		assertEquals(12, rows(list).getCount());
		// the login taken over on another phone: a pull is refused, and ends
		assertEquals("1", Flow.call("login.php", "mobile", teacher.getString("mobile"), "password", Flow.hash("123456")).getString("status"));
		// After the refused pull, the rows already loaded stay.
		StartTest.refreshed((MyListView) list.findViewById(R.id.my_renzheng_listview));
		assertEquals(12, rows(list).getCount());
	}
}
