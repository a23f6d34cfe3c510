/*
 * Robolectric tests that walk MainActivity2's bottom bar into the guide, serve and home screens
 * and check their column tabs, pager, articles, back stack and behaviour when offline. The helpers
 * startHome, showing and tabs all poll through Flow.waitUntil because lists and menus arrive from
 * network work that runs off the main thread. Offline cases point the shared "baseurl" preference
 * at a loopback address with no working server and put the saved value back afterwards, so later
 * steps and tests reach the backend again.
 */
package com.elrinex.fragment;

import static com.elrinex.school.StartTest.clickText;
import static com.elrinex.school.StartTest.waitForList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrinex.Flow;
import com.elrinex.comui.MyListView;
import com.elrinex.school.InfoActivity;
import com.elrinex.school.MainActivity2;
import com.elrinex.school.StartTest;
import com.elrinex.util.Utils;
import com.king.school.R;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GuideServeTabsTest {

	/**
	 * Touch mode is set before the activity starts. The method returns only once the home list
	 * shows a known headline, so callers click on a loaded screen.
	 */
	static MainActivity2 startHome() throws Exception {
		StartTest.touchMode();
		MainActivity2 main = Flow.start();
		waitForList(main.getWindow().getDecorView(), "我校举行2025届毕业典礼");
		return main;
	}

	/**
	 * Polls until the fragment in main_container is an instance of the given class, so a subclass
	 * also counts. The label given to waitUntil carries the class's simple name.
	 */
	static void showing(final MainActivity2 main, final Class<?> fragment) {
		Flow.waitUntil(fragment.getSimpleName() + " shown", new Callable<Boolean>() {
			public Boolean call() {
				return fragment.isInstance(main.fManager.findFragmentById(R.id.main_container));
			}
		});
	}

	/**
	 * Polls until the texts of the topswich_ll strip, as Flow.texts joins them, equal expected
	 * exactly. For three tabs that is "报考指南\n专业介绍\n录取查询\n", with each tab followed by a newline. A
	 * strip not yet inflated counts as not ready. Returning expected lets a caller use the value
	 * inline.
	 */
	static String tabs(final MainActivity2 main, final String expected) {
		Flow.waitUntil("the tabs " + expected, new Callable<Boolean>() {
			public Boolean call() {
				View strip = main.findViewById(R.id.topswich_ll);
				return strip != null && Flow.texts(strip).equals(expected);
			}
		});
		return expected;
	}

	/** Guide tab (menu 3) and serve tab (menu 4) from the bottom bar: column tabs, arrows and swipes, articles. */
	@Test
	public void guideAndServeTabs() throws Exception {
		MainActivity2 main = startHome();
		View screen = main.getWindow().getDecorView();

		// forth_pager opens the guide. showing runs before tabs, so the strip being checked
		// belongs to the guide and not to the home screen.
		main.findViewById(R.id.forth_pager).performClick();
		showing(main, GuideFragment2.class);
		tabs(main, "报考指南\n专业介绍\n录取查询\n");
		waitForList(screen, "高考志愿填报常见问题解答");
		// The pager's current item indexes the columns from 0, and each arrow moves it by one.
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// the right arrow moves one column on, the strip follows
		main.findViewById(R.id.btn_mainhead_right).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(selected(main), "专业介绍");
		ListView majors = waitForList(screen, "临床医学专业介绍");
		// a swipe to the last column, then the right arrow stays there and the left one comes back
		pager.setCurrentItem(2);
		assertEquals(selected(main), "录取查询");
		// At index 2, the last of the three columns, the right arrow leaves the item at 2 and does
		// not wrap around to 0.
		main.findViewById(R.id.btn_mainhead_right).performClick();
		assertEquals(2, pager.getCurrentItem());
		main.findViewById(R.id.btn_mainhead_left).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(selected(main), "专业介绍");
		clickText(majors, "临床医学专业介绍");
		// The click starts InfoActivity; the "service" extra is "4" for a guide article, against
		// "5" for a serve article below.
		Intent open = Flow.started(InfoActivity.class);
		assertEquals("4", open.getStringExtra("service"));
		// Opens InfoActivity with the captured intent and reads the URL its WebView last loaded
		// through the Robolectric shadow.
		String url = shadowOf((WebView) Flow.open(InfoActivity.class, open).findViewById(R.id.wv)).getLastLoadedUrl();
		// The surrounding '&' characters make the match cover whole parameters, so for example
		// cid=50060 would not pass.
		assertTrue(url, url.contains("&school=2&cid=5006&"));

		// serve: menu 4, its articles asked and opened without a school
		main.findViewById(R.id.fifth_pager).performClick();
		showing(main, ServeFragment2.class);
		tabs(main, "办事指南\n生活服务\n");
		clickText(waitForList(screen, "学生证补办流程"), "学生证补办流程");
		open = Flow.started(InfoActivity.class);
		assertEquals("5", open.getStringExtra("service"));
		url = shadowOf((WebView) Flow.open(InfoActivity.class, open).findViewById(R.id.wv)).getLastLoadedUrl();
		// Serve URLs begin their query with device, and the next assertion checks that no school
		// parameter appears anywhere.
		assertTrue(url, url.contains("?device=") && url.contains("&cid=6010&"));
		assertFalse(url, url.contains("school="));
		// The page that StartTest.page gives for that URL must carry the article title as its h3
		// heading.
		assertTrue(StartTest.page(url).contains("<h3>学生证补办流程</h3>"));
	}

	/** The text of the highlighted column tab. */
	static String selected(MainActivity2 main) {
		// Casts every child of the strip to TextView and compares its current colour with
		// main_menu_textcolor_pre. The assertEquals inside the loop fails as soon as a second tab
		// matches, so at most one tab may be lit. The method returns null when none is lit.
		ViewGroup strip = (ViewGroup) main.findViewById(R.id.topswich_ll);
		String found = null;
		for (int i = 0; i < strip.getChildCount(); i++) {
			TextView tv = (TextView) strip.getChildAt(i);
			if (tv.getCurrentTextColor() == main.getResources().getColor(R.color.main_menu_textcolor_pre)) {
				assertEquals("one tab highlighted", null, found);
				found = tv.getText().toString();
			}
		}
		return found;
	}

	/** Offline: the guide menu can't be had, so the tab asks to check the network ("已联网" asks again); a refresh fails. */
	@Test
	public void offlineMenuAndRefresh() throws Exception {
		MainActivity2 main = startHome();
		// The real base URL is kept so that both the retry and the end of the test can put it
		// back.
		String base = Utils.getString(main, "baseurl", "");
		Utils.saveString(main, "baseurl", "http://127.0.0.1:1/");
		main.findViewById(R.id.forth_pager).performClick();
		// A one-element array lets the anonymous Callable store the dialog it finds, because it
		// can only capture final locals.
		final AlertDialog[] dialog = new AlertDialog[1];
		Flow.waitUntil("the retry dialog", new Callable<Boolean>() {
			public Boolean call() {
				dialog[0] = (AlertDialog) ShadowDialog.getLatestDialog();
				return dialog[0] != null && dialog[0].isShowing();
			}
		});
		assertEquals("请检查网络", shadowOf(dialog[0]).getTitle().toString());
		// While the menu request has failed, no column tabs are built.
		assertEquals("", Flow.texts(main.findViewById(R.id.topswich_ll)));
		// Restored before pressing the positive button so that the retry reaches the server and
		// the tabs appear.
		Utils.saveString(main, "baseurl", base);
		dialog[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tabs(main, "报考指南\n专业介绍\n录取查询\n");

		// a column's pull-to-refresh drops its paging cursor ("lastid"+column) even when the refresh fails
		ListView guide = waitForList(main.getWindow().getDecorView(), "高考志愿填报常见问题解答");
		// After the first page loads, key "lastid31" holds "5008". The key is "lastid" followed by
		// the column.
		assertEquals("5008", Utils.getString(main, "lastid31", ""));
		Utils.saveString(main, "baseurl", "http://127.0.0.1:1/");
		StartTest.refreshed((MyListView) guide);
		// The cursor is cleared even though the refresh failed, and the list's message view offers
		// the retry text.
		assertEquals("", Utils.getString(main, "lastid31", ""));
		assertEquals("暂无数据,点此重试", ((TextView) main.findViewById(R.id.frag_list_message)).getText().toString());
		Utils.saveString(main, "baseurl", base);
	}

	/** The guide tab is left before its menu request fails: no "请检查网络" over the home screen; the guide asks again when shown again. */
	@Test
	public void menuFailingAfterTheTabIsLeft() throws Exception {
		final MainActivity2 main = startHome();
		String base = Utils.getString(main, "baseurl", "");
		// Port 0 lets the system pick a free port, with a backlog of 50, bound to loopback.
		// Connections are accepted but never read, so the guide's request waits until
		// try-with-resources closes the socket.
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) { // takes requests, never answers
			Utils.saveString(main, "baseurl", "http://127.0.0.1:" + silent.getLocalPort() + "/");
			main.findViewById(R.id.forth_pager).performClick();
			showing(main, GuideFragment2.class);
			// The home tab is entered while the request is still waiting, so its failure arrives
			// after the guide has been left.
			main.findViewById(R.id.first_pager).performClick();
			showing(main, HomeFragment.class);
		} // closed: the guide's waiting request fails
		// Waits until no live thread has a class whose name starts with GuideFragment2's name plus
		// "$", which covers its nested thread classes. Idling the main looper next runs whatever
		// the failed request posted, before the dialogs are checked.
		Flow.waitUntil("the guide's request to end", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith(GuideFragment2.class.getName() + "$")));
		shadowOf(Looper.getMainLooper()).idle();
		// Checks every dialog shown so far and not just the latest, because any showing "请检查网络"
		// would fail the test.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse("请检查网络 over the home screen", d instanceof AlertDialog && d.isShowing()
					&& "请检查网络".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())));
		}
		Utils.saveString(main, "baseurl", base);
		// With the base URL restored, entering the guide again requests the menu anew and builds
		// its tabs.
		main.findViewById(R.id.forth_pager).performClick();
		tabs(main, "报考指南\n专业介绍\n录取查询\n");
	}

	/**
	 * Back follows MainActivity2's own stack: home -> admissions -> back is home again (the cached HomeFragment,
	 * shown anew, as it is after another tab); back at the root asks to exit and "是" closes the app.
	 */
	@Test
	public void backStackAndExit() throws Exception {
		final MainActivity2 main = startHome();
		((ViewGroup) main.findViewById(R.id.topswich_ll)).getChildAt(2).performClick();
		waitForList(main.getWindow().getDecorView(), "强基计划报名开始");
		main.findViewById(R.id.forth_pager).performClick();
		tabs(main, "报考指南\n专业介绍\n录取查询\n");
		main.findViewById(R.id.first_pager).performClick();
		showing(main, HomeFragment.class);
		tabs(main, "学校要闻\n通知公告\n招生动态\n校园风采\n");
		// the column left open is the one shown and lit
		assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("招生动态", selected(main));
		// and the columns still move on
		((ViewGroup) main.findViewById(R.id.topswich_ll)).getChildAt(3).performClick();
		waitForList(main.getWindow().getDecorView(), "未名湖畔的春天");

		// btn_main_right opens ZhaoshengFragment2. Its content is polled for "高职" so that back is
		// pressed on a loaded screen.
		main.findViewById(R.id.btn_main_right).performClick();
		showing(main, ZhaoshengFragment2.class);
		Flow.waitUntil("the admission levels", new Callable<Boolean>() {
			public Boolean call() {
				return Flow.texts(main.findViewById(R.id.main_container)).contains("高职");
			}
		});
		main.onBackPressed();
		showing(main, HomeFragment.class);
		tabs(main, "学校要闻\n通知公告\n招生动态\n校园风采\n");
		waitForList(main.getWindow().getDecorView(), "未名湖畔的春天");
		// the bottom bar is back, and the home screen ends above it again (its footer not hidden under the bar)
		Flow.waitUntil("home to end above the bottom bar", new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(R.id.main_bottomtitle).isShown()
						&& main.findViewById(R.id.main_container).getBottom() == main.findViewById(R.id.main_bottomtitle).getTop();
			}
		});

		// Back on the root screen shows the exit dialog, which is taken as the latest dialog.
		main.onBackPressed();
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("是否退出应用程序！", shadowOf(exit).getTitle().toString());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Flow.waitUntil("the app to close", new Callable<Boolean>() {
			public Boolean call() {
				return main.isFinishing();
			}
		});
	}
}
