/*
 * Robolectric tests that drive the admissions screen from the home screen. The helpers reach it
 * through the title bar's right button, wait for its level tabs, and read a tab's school list out
 * of the child fragment the ViewPager made for that position. Every read polls with
 * Flow.waitUntil, because the tabs and lists fill from background loads after a click.
 * ZhaoshengFragment2.currentTab is static and outlives a test, so it is reset after each one.
 */
package com.elrinex.fragment;

import static com.elrinex.Flow.shown;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elrinex.Flow;
import com.elrinex.comui.HeaderTabWidgetButton;
import com.elrinex.school.MainActivity2;
import com.elrinex.util.Utils;
import com.king.school.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZhaoshengFragment2Test {

	/** From the home title bar's right button to the admissions screen, its level tabs loaded. */
	public static ZhaoshengFragment2 openAdmissions(final MainActivity2 main) {
		main.findViewById(R.id.btn_main_right).performClick();
		return admissions(main);
	}

	/** The admissions screen once it shows, its level tabs loaded. */
	public static ZhaoshengFragment2 admissions(final MainActivity2 main) {
		// The three conditions are checked in order: the shown fragment is the admissions screen,
		// its view exists, and the tab walk finds at least one label. The cast below relies on the
		// first of them.
		Flow.waitUntil("the level tabs", () -> shown(main) instanceof ZhaoshengFragment2 && shown(main).getView() != null
				&& !tabs(shown(main).getView()).isEmpty());
		return (ZhaoshengFragment2) shown(main);
	}

	/** The school list of one level tab, once it shows a school. */
	public static ListView tabList(final ZhaoshengFragment2 z, final int tab) {
		// The one-element array lets the lambda hand the found list out, since a lambda can only
		// capture effectively final locals.
		final ListView[] list = new ListView[1];
		Flow.waitUntil("the schools of tab " + tab, () -> {
			// "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives the
			// fragment it creates for a position. The fragment stays null until the pager has made
			// that page, and the wait then keeps polling.
			Fragment f = z.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.zhaoshengfrag_pager + ":" + tab);
			list[0] = f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.zsfrgelist);
			return list[0] != null && !rows(list[0]).isEmpty();
		});
		return list[0];
	}

	/** The labels of the level tabs. */
	static List<String> tabs(View v) {
		List<String> out = new ArrayList<String>();
		// This is a depth-first walk: a tab button adds its own label before any of its
		// children's, so labels come out in layout order.
		if (v instanceof HeaderTabWidgetButton) {
			out.add(((HeaderTabWidgetButton) v).getText().toString());
		}
		// The loop condition tests instanceof on every pass, so a plain View ends the walk without
		// a cast.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			out.addAll(tabs(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}

	/** The texts of a list's rows (headers and footers left out), one string per row. */
	public static List<String> rows(ListView list) {
		ListAdapter a = list.getAdapter();
		// Unwrapping the header/footer adapter leaves only the data rows, so a footer row is never
		// counted as a school.
		if (a instanceof HeaderViewListAdapter) {
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		}
		List<String> out = new ArrayList<String>();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			// Each row is rendered fresh with no recycled view, and all its texts are joined by
			// Flow.texts and trimmed to one string.
			out.add(Flow.texts(a.getView(i, null, list)).trim());
		}
		return out;
	}

	@After
	public void firstTab() {
		// Without this reset, the tab position one test leaves would carry into the next test's
		// screen.
		ZhaoshengFragment2.currentTab = 0;
	}

	@Test
	public void browseSchoolsByLevel() throws Exception {
		final MainActivity2 main = Flow.start();
		ZhaoshengFragment2 z = openAdmissions(main);
		assertEquals(Arrays.asList("首页", "985", "211", "普通", "高职"), tabs(z.getView()));
		// 首页: the app's own school pinned first, then the recommended schools
		assertEquals(Arrays.asList("示例大学", "清华大学", "复旦大学", "浙江大学", "北京邮电大学", "深圳大学"), rows(tabList(z, 0)));
		// Each tap of the header's right button moves one tab on, so two taps lead to position 2,
		// the 211 tab.
		z.getView().findViewById(R.id.btn_zhaoshengfraghead_right).performClick();
		z.getView().findViewById(R.id.btn_zhaoshengfraghead_right).performClick();
		assertEquals(Arrays.asList("北京邮电大学", "苏州大学", "西北大学", "上海财经大学"), rows(tabList(z, 2)));
		z.getView().findViewById(R.id.zhaosheng_back_btn).performClick();
		Flow.waitUntil("home again", () -> shown(main) instanceof HomeFragment);
	}

	/** A level tab's own search (ZSListFragment.getData2, which no screen calls today) that finds no school empties the tab. */
	@Test
	public void tabSearchFindingNothing() throws Exception {
		final MainActivity2 main = Flow.start();
		ZhaoshengFragment2 z = openAdmissions(main);
		// One tap moves the pager to position 1, so that page's fragment exists before getData2 is
		// called on it.
		z.getView().findViewById(R.id.btn_zhaoshengfraghead_right).performClick();
		final ListView list = tabList(z, 1);
		((ZSListFragment) z.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.zhaoshengfrag_pager + ":1"))
				.getData2(new String[] { "广东", "财经类", "985" }, 0);
		// StartTest.rows returns a count, unlike this class's rows, which returns the row texts.
		Flow.waitUntil("the tab emptied", () -> com.elrinex.school.StartTest.rows(list) == 0);
	}

	/** The 首页 paging cursor is the last school's id, and coming back to 首页 lists from the top again. */
	@Test
	public void recommendedPagingCursor() throws Exception {
		final MainActivity2 main = Flow.start();
		List<String> first = rows(tabList(openAdmissions(main), 0));
		assertEquals("39", Utils.getString(main, "tuijian_school_id", ""));
		shown(main).getView().findViewById(R.id.zhaosheng_back_btn).performClick();
		Flow.waitUntil("home again", () -> shown(main) instanceof HomeFragment);
		// The same rows on the second visit show that the cursor started over, not that a second
		// page was fetched.
		assertEquals(first, rows(tabList(openAdmissions(main), 0)));
	}
}
