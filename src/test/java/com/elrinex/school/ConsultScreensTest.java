/*
 * Robolectric tests of the consult tab's search lists, profiles and group pages against the stub
 * server. Users are registered with a fresh numeric suffix so that one run's keyword matches only
 * its own users; the test then logs in through the consult tab and drives the screens by clicks.
 * Lists are read through StartTest's row and footer helpers, and paging is driven by tapping the
 * footer and waiting for the row count to grow. notChangedBehindTheList and pageTo check the order
 * in which the background loads and the UI thread touch a list.
 */
package com.elrinex.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elrinex.Flow;
import com.elrinex.comui.MyListView;
import com.elrinex.fragment.MyFragment2;
import com.king.school.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The consult tab's lists, profiles and group pages: searches, paging, phone rows, failed answers. */
@RunWith(RobolectricTestRunner.class)
public class ConsultScreensTest {
	/**
	 * Returns the last eight digits of System.nanoTime() as a name suffix, so one run's users and
	 * keywords differ from another's.
	 */
	static String fresh() {
		String n = String.valueOf(System.nanoTime());
		return n.substring(n.length() - 8);
	}

	/** The app's start, then a login from the consult tab, back on the consult screen; returns its view. */
	static View consultAs(String mobile) throws Exception {
		final MainActivity2 main = Flow.start();
		// The consult tab asks for a login first. Flow.typeAndLogin fills and submits it, and the
		// wait below holds until MyFragment2 is shown again with its view.
		main.findViewById(R.id.second_pager).performClick();
		Flow.typeAndLogin(main, mobile, "123456");
		Flow.waitUntil("the consult screen", () -> Flow.shown(main) instanceof MyFragment2 && Flow.shown(main).getView() != null);
		return Flow.shown(main).getView();
	}

	/**
	 * Returns the first adapter position whose rendered row contains the text, or -1 when none
	 * does. Header rows count as positions too, so the index matches what performItemClick
	 * expects.
	 */
	static int position(ListView lv, String text) {
		ListAdapter a = lv.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			if (Flow.texts(a.getView(i, null, lv)).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	static void click(ListView lv, String text) {
		int i = position(lv, text);
		// The adapter index is passed as both the position and the id.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
	}

	/**
	 * Waits (the main looper left alone, so nothing the workers posted has run yet) until the screen's load threads have
	 * ended: the list's adapter must still count what the list was last told of, else the list's next layout throws
	 * "The content of the adapter has changed but ListView did not receive a notification".
	 */
	static void notChangedBehindTheList(ListView lv, Class<?> screen) throws Exception {
		// Polls every 20 ms, for up to 15 s, for any live thread whose class name starts with the
		// screen's name plus "$", that is, a nested or anonymous class of the screen. The main
		// looper is never run here, so the results those threads post stay queued.
		long end = System.currentTimeMillis() + 15000;
		for (boolean running = true; running && System.currentTimeMillis() < end;) {
			running = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				running |= t.isAlive() && t.getClass().getName().startsWith(screen.getName() + "$");
			}
			Thread.sleep(20);
		}
		// ListView.getCount is the count the list last took from its adapter, while the adapter's
		// getCount is live. The two differ only if the data changed without the list being
		// notified.
		assertEquals("the adapter's list changed off the UI thread", lv.getCount(), lv.getAdapter().getCount());
	}

	/** Opens a phone row's popup, closes it with Back, opens the other row's: it offers that row's number. */
	static void phoneRows(View empty, View mobileRow, String mobile) {
		// The row passed as empty opens a popup whose call button is gone.
		empty.performClick();
		PopupWindow first = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertEquals(View.GONE, first.getContentView().findViewById(R.id.token_photo_popwindow_button2).getVisibility());
		// Drains the main looper's queue before Back is dispatched to the popup's root view.
		shadowOf(Looper.getMainLooper()).idle();
		View decor = first.getContentView().getRootView();
		// Down and up together make one Back press, and both go to the popup's root view; the
		// popup must close on them.
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(first.isShowing());
		mobileRow.performClick();
		View call = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.token_photo_popwindow_button2);
		assertEquals(View.VISIBLE, call.getVisibility());
		call.performClick();
		Intent dial = null;
		// Drains every started activity and keeps the last ACTION_CALL intent, so other intents
		// started along the way do not hide it.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			dial = Intent.ACTION_CALL.equals(i.getAction()) ? i : dial;
		}
		// String.valueOf turns a missing call into "null", so a failure message shows what was
		// dialled or that nothing was.
		assertEquals("tel:" + mobile, String.valueOf(dial == null ? null : dial.getData()));
	}

	/** Everyone here is registered in 南京, so that the 海淀区 lists other tests page through keep their first pages. */
	@Test
	public void studentsFoundByAKeywordPageOnAndTheirPhoneRowsDialTheirOwn() throws Exception {
		String n = fresh();
		JSONObject viewer = Flow.register("3", "v" + n, "v" + n, "32", "320100");
		// Twenty-one matches against a first page of 20 leave exactly one row for the footer's
		// second page.
		for (int i = 1; i <= 21; i++) {
			Flow.register("1", "C++" + n + "_" + i, "C++" + n + "_" + i, "32", "320100");
		}
		View v = consultAs(viewer.getString("mobile"));
		v.findViewById(R.id.btn_stu).performClick();
		((TextView) v.findViewById(R.id.et_keyword)).setText("C++" + n);
		v.findViewById(R.id.sousou_ll).performClick();
		StuListActivity sl = Flow.openStarted(StuListActivity.class);
		final ListView lv = (ListView) sl.findViewById(R.id.lv);
		Flow.waitUntil("the first 20 found", () -> StartTest.rows(lv) == 20);
		StartTest.footer(lv).performClick();
		// The check runs while the second page's results still wait on the main looper. The wait
		// that follows is what lets them in.
		notChangedBehindTheList(lv, StuListActivity.class);
		// The dialog check makes sure the page's load has finished, not just that its rows were
		// added.
		Flow.waitUntil("the 21st found", () -> StartTest.rows(lv) == 21 && !sl.Loaddialog.isShowing());

		click(lv, "C++" + n + "_5");
		final StuInfoActivity2 info = Flow.openStarted(StuInfoActivity2.class);
		Flow.waitUntil("the profile", () -> Flow.texts(info.getWindow().getDecorView()).contains("C++" + n + "_5"));
		String mobile = ((TextView) info.findViewById(R.id.zhuce_phone_student)).getText().toString();
		assertTrue(mobile, mobile.startsWith("139"));
		phoneRows(info.findViewById(R.id.rrrrl_student), info.findViewById(R.id.rrrr22_student), mobile);
	}

	@Test
	public void teachersFoundByAKeywordPageOnDialTheirOwnAndAnExpiredLoginIsShown() throws Exception {
		String n = fresh();
		JSONObject viewer = Flow.register("3", "v" + n, "v" + n, "32", "320100");
		JSONObject student = Flow.register("1", "s" + n, "s" + n, "32", "320100");
		// Eleven teachers against a first page of 10 leave one for the second page.
		for (int i = 1; i <= 11; i++) {
			Flow.register("3", "C++" + n + "_" + i, "C++" + n + "_" + i, "32", "320100");
		}
		View v = consultAs(viewer.getString("mobile"));
		v.findViewById(R.id.btn_tea).performClick();
		((TextView) v.findViewById(R.id.et_keyword)).setText("C++" + n);
		v.findViewById(R.id.sousou_ll).performClick();
		TeachListActivity tl = Flow.openStarted(TeachListActivity.class);
		final ListView lv = (ListView) tl.findViewById(R.id.lv);
		Flow.waitUntil("the first 10 found", () -> StartTest.rows(lv) == 10);
		StartTest.footer(lv).performClick();
		notChangedBehindTheList(lv, TeachListActivity.class);
		Flow.waitUntil("the 11th found", () -> StartTest.rows(lv) == 11 && !tl.Loaddialog.isShowing());

		click(lv, "C++" + n + "_2");
		final TeacherInfoActivity2 info = Flow.openStarted(TeacherInfoActivity2.class);
		Flow.waitUntil("the profile", () -> Flow.texts(info.getWindow().getDecorView()).contains("C++" + n + "_2"));
		String mobile = ((TextView) info.findViewById(R.id.zhuce_phone)).getText().toString();
		assertTrue(mobile, mobile.startsWith("139"));
		phoneRows(info.findViewById(R.id.rrrrl), info.findViewById(R.id.rrrr22), mobile);

		// logged in elsewhere: adding a friend and opening a profile end in a failure shown, not a dialog left up
		final UserinfoActivity user = Flow.open(UserinfoActivity.class,
				new Intent().putExtra("userid", student.getString("user")).putExtra("isuser", "0"));
		final TextView add = (TextView) user.findViewById(R.id.btn_sendmsg);
		Flow.waitUntil("the user's profile", () -> "添加好友".equals(add.getText().toString()) && !user.Loaddialog.isShowing());
		// Logging the viewer in again, straight to the server, replaces the app's login, so the
		// app's next calls are refused.
		Flow.call("login.php", "mobile", viewer.getString("mobile"), "password", Flow.hash("123456"));
		add.performClick();
		Flow.waitUntil("the add refused", () -> ShadowToast.showedToast("添加失败") && !user.Loaddialog.isShowing());
		// The teacher list from before is still there to tap, and the next profile it opens is
		// refused too.
		click(lv, "C++" + n + "_3");
		final TeacherInfoActivity2 again = Flow.openStarted(TeacherInfoActivity2.class);
		Flow.waitUntil("the profile refused", () -> ShadowToast.showedToast("没有数据1") && !again.Loaddialog.isShowing());
	}

	/**
	 * Counts every group of a level as the given user sees them. It fetches pages of 10, starting
	 * with an empty last and passing the final gid of each page as the next last, until an answer
	 * carries no list array for the level.
	 */
	static int groups(JSONObject who, String level) throws Exception {
		int count = 0;
		String last = "";
		for (JSONObject r; (r = Flow.callAs(who, "grouplist.php", "level", level, "last", last, "size", "10"))
				.optJSONArray("group" + level + "list") != null;) {
			count += r.getJSONArray("group" + level + "list").length();
			last = r.getJSONArray("group" + level + "list").getJSONObject(r.getJSONArray("group" + level + "list").length() - 1)
					.getString("gid");
		}
		return count;
	}

	static void addGroups(JSONObject teacher, String prefix, int count) throws Exception {
		for (int i = 1; i <= count; i++) {
			// Creates count groups at level "4", named prefix plus 1 to count, as the teacher
			// through mgroup.php.
			Flow.callAs(teacher, "mgroup.php", "act", "add", "name", prefix + i, "level", "4");
		}
	}

	/** The footer under a group list, shown and offering more. */
	static boolean offersMore(ListView l) {
		// More is offered only when the list has exactly one footer, the footer is visible, its
		// text is 点击加载更多 and its progress bar is gone. A footer in the middle of a load fails the
		// last check.
		return l.getFooterViewsCount() == 1 && StartTest.footer(l).getVisibility() == View.VISIBLE
				&& "点击加载更多".equals(((TextView) StartTest.footer(l).findViewById(R.id.footer_tipsTextView)).getText().toString())
				&& StartTest.footer(l).findViewById(R.id.fooder_progressBar).getVisibility() == View.GONE;
	}

	/** Taps the footer until it stops offering more (a short page) or the list holds that many groups. */
	static void pageTo(final ListView l, final int rows) {
		// Each round taps the footer once and waits until the rows grow and either more is offered
		// again or the target count is reached. A short page hides the footer, which ends the
		// loop, and the assert then checks the count.
		while (StartTest.rows(l) < rows && offersMore(l)) {
			final int before = StartTest.rows(l);
			StartTest.footer(l).performClick();
			Flow.waitUntil("the next page", () -> StartTest.rows(l) > before && (offersMore(l) || StartTest.rows(l) == rows));
		}
		assertEquals(rows, StartTest.rows(l));
	}

	@Test
	public void groupsOfALevelEndWithTheFooterBackAndARefreshPagesOnAgain() throws Exception {
		StartTest.touchMode();
		String n = fresh();
		JSONObject teacher = Flow.register("3", "t" + n, "t" + n, "32", "320100");
		JSONObject student = Flow.register("1", "s" + n, "s" + n, "32", "320100");
		int total = groups(student, "4");
		// Tops the level up to a multiple of ten while always adding at least ten. For a total of
		// 23, (10 - 3) % 10 = 7, so 17 are added and 40 remain; for a total of 30 the inner term
		// is 0, so 10 are added. A multiple of ten means the last page is full.
		addGroups(teacher, "自由" + n + "_", 10 + (10 - total % 10) % 10);
		total = groups(student, "4");
		assertEquals(0, total % 10);

		final ListView list = (ListView) consultAs(student.getString("mobile")).findViewById(R.id.list_student_consultation);
		// Scans the rendered rows for one of this run's groups whose loading_more control is
		// visible. It clicks that control inside the wait, as soon as such a row exists.
		Flow.waitUntil("a group of the level with more", () -> {
			ListAdapter a = list.getAdapter();
			for (int i = 0; a != null && i < a.getCount(); i++) {
				View row = a.getView(i, null, list);
				if (Flow.texts(row).contains("自由" + n) && row.findViewById(R.id.loading_more).getVisibility() == View.VISIBLE) {
					row.findViewById(R.id.loading_more).performClick();
					return true;
				}
			}
			return false;
		});
		ConsultationQZActivity qz = Flow.openStarted(ConsultationQZActivity.class);
		final MyListView l = (MyListView) qz.findViewById(R.id.consul_qz_list);
		Flow.waitUntil("the first page", () -> StartTest.rows(l) == 10);
		pageTo(l, total);
		// all shown: one more tap finds none left, and the footer says so instead of loading on
		StartTest.footer(l).performClick();
		Flow.waitUntil("the footer back after none left", () -> offersMore(l));
		assertEquals(total, StartTest.rows(l));

		// five new groups: a refresh starts over, paging on ends at the short last page, which hides the footer
		addGroups(teacher, "新" + n + "_", 5);
		StartTest.refreshed(l);
		Flow.waitUntil("the refreshed first page", () -> StartTest.rows(l) == 10);
		// Five more groups make the total no longer a multiple of ten, so the last page is short.
		pageTo(l, total + 5);
		assertFalse(offersMore(l));
		// ten more: a refresh brings the footer back, and it reaches the older groups
		addGroups(teacher, "再" + n + "_", 10);
		StartTest.refreshed(l);
		// After a refresh the newest groups come first, so 再_1 is on the first page.
		Flow.waitUntil("the refreshed first page", () -> StartTest.rows(l) == 10 && position(l, "再" + n + "_1") >= 0);
		assertTrue(offersMore(l));
		StartTest.footer(l).performClick();
		// The next page runs on into the 新 groups added before.
		Flow.waitUntil("the older groups", () -> position(l, "新" + n + "_5") >= 0);
	}
}
