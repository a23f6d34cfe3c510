/*
 * Runs the app as school "3", whose column set gives the home screen a carousel and a column grid,
 * against the stub PortalServer. Const.APP and Const.schoolid are static and stay set between
 * tests in the same JVM, so they are set before each test and put back to "2" afterwards, with
 * IS_LUNBO_STYLE cleared. startCarousel returns only once HomeFragmentStyleTwo shows and its first
 * article is listed, so every test starts from a loaded home. The tests cover the grid and
 * carousel, the carousel's timer thread, paging to the end, a column and its article, back
 * navigation with admissions, and the paging cursor on refresh.
 */
package com.elrinex.fragment;

import static com.elrinex.school.StartTest.clickText;
import static com.elrinex.school.StartTest.footer;
import static com.elrinex.school.StartTest.pull;
import static com.elrinex.school.StartTest.rows;
import static com.elrinex.school.StartTest.waitForList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrinex.Flow;
import com.elrinex.comui.MyListView;
import com.elrinex.myview.MyViewPager;
import com.elrinex.school.HomeNextListActivity;
import com.elrinex.school.InfoActivity;
import com.elrinex.school.LoadingActivity;
import com.elrinex.school.MainActivity2;
import com.elrinex.school.StartTest;
import com.elrinex.util.Const;
import com.elrinex.util.Utils;
import com.king.school.R;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.PortalServer;

/** School "3" gets the carousel column set (first column name holds '#'), so the app starts on HomeFragmentStyleTwo. */
@RunWith(RobolectricTestRunner.class)
public class CarouselHomeTest {

	@Before
	public void carouselSchool() {
		Const.APP = "3";
		Const.schoolid = "3";
	}

	@After
	public void ownSchool() {
		Const.APP = "2";
		Const.schoolid = "2";
		// Also cleared, so no carousel flag left from this test reaches a later one.
		Const.IS_LUNBO_STYLE = false;
	}

	static MainActivity2 startCarousel() throws Exception {
		StartTest.touchMode();
		MainActivity2 main = Flow.start();
		// The home must be the carousel fragment before its list is looked for.
		GuideServeTabsTest.showing(main, HomeFragmentStyleTwo.class);
		// This title appearing means the first column's articles have arrived.
		waitForList(main.getWindow().getDecorView(), "学校召开年度工作会议");
		return main;
	}

	/** Carousel and column grid over the first column's articles; a grid cell opens that column's list, its rows the article. */
	@Test
	public void carouselHome() throws Exception {
		MainActivity2 main = startCarousel();
		final ListView list = (ListView) main.findViewById(R.id.home2fragment_mylv);
		// the grid holds every column by its label; the picture-only first row became the carousel
		assertEquals("首页\n新闻\n公告\n招生\n校园\n", Flow.texts(main.findViewById(R.id.grid)));
		final MyViewPager carousel = (MyViewPager) main.findViewById(R.id.vPager);
		// Three carousel pages and three dots in viewGroup, one dot per page.
		assertEquals(3, carousel.getAdapter().getCount());
		assertEquals(3, ((LinearLayout) main.findViewById(R.id.viewGroup)).getChildCount());
		// Four list rows remain once the picture-only first row has gone to the carousel.
		assertEquals(4, rows(list));
		// the timer turns the carousel on
		Flow.waitUntil("the carousel to turn", new Callable<Boolean>() {
			public Boolean call() {
				// Any page but the first means the timer has moved it; waitUntil advancing the
				// clock is what lets the timer's posts run.
				return carousel.getCurrentItem() != 0;
			}
		});
		// the column has no more: the footer goes
		footer(list).performClick();
		Flow.waitUntil("the end of the column", new Callable<Boolean>() {
			public Boolean call() {
				return "没有数据了".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(View.GONE, footer(list).getVisibility());

		// a grid cell opens HomeNextListActivity on that column
		GridView grid = (GridView) main.findViewById(R.id.grid);
		// Cell 1 is the second column, 新闻, whose id is "21".
		grid.getChildAt(1).performClick();
		Intent next = Flow.started(HomeNextListActivity.class);
		assertEquals("21", next.getStringExtra("url_id"));
		assertEquals("新闻", next.getStringExtra("homenext_title"));
		HomeNextListActivity column = Flow.open(HomeNextListActivity.class, next);
		assertEquals("新闻", ((TextView) column.findViewById(R.id.home_next_title)).getText().toString());
		ListView articles = waitForList(column.getWindow().getDecorView(), "我校新增两个本科专业");
		assertEquals(3, rows(articles));
		clickText(articles, "科研团队成果登上国际期刊");
		Intent info = Flow.started(InfoActivity.class);
		// The article's id reaches InfoActivity as "cid".
		assertEquals("7015", info.getStringExtra("cid"));
		assertTrue(StartTest.page(StartTest.articleUrl(info)).contains("<h3>科研团队成果登上国际期刊</h3>"));
	}

	/** Leaving the carousel home (the app closed) stops the carousel's timer. */
	@Test
	public void leavingTheCarouselHomeStopsItsTimer() throws Exception {
		// A snapshot before starting, so only this app's timer is counted.
		java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
		StartTest.touchMode();
		PortalServer.start();
		Flow.open(LoadingActivity.class, null);
		// The controller is kept rather than using Flow.openStarted, so the activity can be driven
		// through pause, stop and destroy.
		ActivityController<MainActivity2> app = Robolectric.buildActivity(MainActivity2.class, Flow.started(MainActivity2.class)).setup();
		GuideServeTabsTest.showing(app.get(), HomeFragmentStyleTwo.class);
		waitForList(app.get().getWindow().getDecorView(), "学校召开年度工作会议");
		final java.util.List<Thread> timers = new java.util.ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getName().startsWith("Timer-") && t.isAlive()) {
				timers.add(t);
			}
		}
		// The carousel home runs exactly one timer thread.
		assertEquals(1, timers.size());
		// Closing the activity through its whole lifecycle must end that thread.
		app.pause().stop().destroy();
		Flow.waitUntil("the carousel's timer to stop", () -> !timers.get(0).isAlive());
	}

	/**
	 * Between the home screen and admissions by the title bar, back and back again: a screen shown anew has its content
	 * again (the home rows, grid and carousel; the admission levels and schools).
	 */
	@Test
	public void backAndForthWithAdmissions() throws Exception {
		final MainActivity2 main = startCarousel();
		// The title bar's right button opens admissions.
		main.findViewById(R.id.btn2_main_right).performClick();
		ZhaoshengFragment2Test.admissions(main);
		// Back from admissions returns to the home screen, whose content must load again.
		main.onBackPressed();
		GuideServeTabsTest.showing(main, HomeFragmentStyleTwo.class);
		ListView list = waitForList(main.getWindow().getDecorView(), "学校召开年度工作会议");
		assertEquals(4, rows(list));
		assertEquals("首页\n新闻\n公告\n招生\n校园\n", Flow.texts(main.findViewById(R.id.grid)));
		assertEquals(3, ((MyViewPager) main.findViewById(R.id.vPager)).getAdapter().getCount());

		// admissions again, its own back button home, then back: the same admissions screen
		main.findViewById(R.id.btn2_main_right).performClick();
		// Admissions' own back button goes home; the system back after that must return to
		// admissions.
		ZhaoshengFragment2Test.admissions(main).getView().findViewById(R.id.zhaosheng_back_btn).performClick();
		waitForList(main.getWindow().getDecorView(), "学校召开年度工作会议");
		main.onBackPressed();
		ZhaoshengFragment2 z = ZhaoshengFragment2Test.admissions(main);
		// The tabs come back in their order, and the first tab lists schools again.
		assertEquals(Arrays.asList("首页", "985", "211", "普通", "高职"), ZhaoshengFragment2Test.tabs(z.getView()));
		assertFalse(ZhaoshengFragment2Test.rows(ZhaoshengFragment2Test.tabList(z, 0)).isEmpty());
	}

	/** Pull-to-refresh drops the paging cursor ("lastid"+column), even when the refresh then fails; a retry then lists the column once. */
	@Test
	public void refreshDropsTheCursor() throws Exception {
		MainActivity2 main = startCarousel();
		// Kept so the real server address can be put back after the failing refreshes.
		String base = Utils.getString(main, "baseurl", "");
		HomeNextListActivity column = Flow.open(HomeNextListActivity.class,
				new Intent(main, HomeNextListActivity.class).putExtra("url_id", "22").putExtra("homenext_title", "公告"));
		final ListView notices = waitForList(column.getWindow().getDecorView(), "体育馆维修期间暂停开放");
		// Each listed column stores the cursor for its next page under "lastid" plus its id:
		// "7012" for column 22, "7017" for the home column 20.
		assertEquals("7012", Utils.getString(main, "lastid22", ""));
		assertEquals("7017", Utils.getString(main, "lastid20", ""));

		// Nothing answers at this address, so both refreshes fail.
		Utils.saveString(main, "baseurl", "http://127.0.0.1:1/");
		StartTest.refreshed((MyListView) notices);
		// The cursor is gone even though the refresh failed.
		assertEquals("", Utils.getString(main, "lastid22", ""));
		StartTest.refreshed((MyListView) main.findViewById(R.id.home2fragment_mylv));
		assertEquals("", Utils.getString(main, "lastid20", ""));
		// Putting the address back lets the retry reach the stub; the check that base is non-empty
		// shows a real address was put back.
		Utils.saveString(main, "baseurl", base);
		assertFalse(base.isEmpty());

		// the column's retry after its failed refresh lists the column once, not its first page twice
		final int shown = rows(notices);
		// A new adapter on the list is the sign that the retry has listed the column.
		final ListAdapter before = notices.getAdapter();
		TextView retry = (TextView) column.findViewById(R.id.homenext_list_message);
		assertEquals("暂无数据,点此重试", retry.getText().toString());
		retry.performClick();
		Flow.waitUntil("the column listed again", () -> notices.getAdapter() != before);
		// The same row count shows the first page was not appended a second time.
		assertEquals(shown, rows(notices));
	}
}
