/*
 * Tests the school detail screen reached from the admissions lists: its five pages, pull refreshes
 * and what they log, following a school after a login offered on the spot, and following with a
 * token another login replaced. openSchool taps a school row and waits until the pager has its
 * adapter and the loading dialog is closed. page taps a page title and finds the pager child that
 * holds a given view. The static ZhaoshengFragment2.currentTab and MainActivity2.MyCareBackFlag
 * are shared between tests and reset after each one.
 */
package com.elrinex.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elrinex.Flow;
import com.elrinex.bean.SchoolFirstPagerBean;
import com.elrinex.comui.MyListView;
import com.elrinex.fragment.ZhaoshengFragment2;
import com.elrinex.fragment.ZhaoshengFragment2Test;
import com.elrinex.myview.FirstPagerView;
import com.elrinex.util.Utils;
import com.king.school.R;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SchoolDetailInfoActivityTest {

	/**
	 * These fields are static, so a value left by one test would carry into the next one run in
	 * the same process.
	 */
	@After
	public void firstTab() {
		ZhaoshengFragment2.currentTab = 0;
		MainActivity2.MyCareBackFlag = 0;
	}

	/** Taps the row of the named school in a school list and opens the detail screen it starts, once loaded. */
	static SchoolDetailInfoActivity openSchool(ListView list, String name) {
		// The name must be among the rows, or indexOf gives -1 and getView fails.
		List<String> rows = ZhaoshengFragment2Test.rows(list);
		android.widget.ListAdapter a = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// The click goes to school_rlrl inside a row view built by the unwrapped adapter, so the
		// index counts school rows only.
		a.getView(rows.indexOf(name), null, list).findViewById(R.id.school_rlrl).performClick();
		final SchoolDetailInfoActivity d = Flow.openStarted(SchoolDetailInfoActivity.class);
		Flow.waitUntil("the school's pages", () -> ((ViewPager) d.findViewById(R.id.school_detail_info_pager)).getAdapter() != null
				&& !d.Loaddialog.isShowing());
		return d;
	}

	/** Taps a page title and returns the page the pager then shows (the one holding the given view id). */
	static View page(SchoolDetailInfoActivity d, int title, final int index, final int inside) {
		d.findViewById(title).performClick();
		final ViewPager pager = (ViewPager) d.findViewById(R.id.school_detail_info_pager);
		// A one-element array lets the lambda hand back the page it found, since captured locals
		// must be effectively final.
		final View[] shown = new View[1];
		Flow.waitUntil("page " + index, () -> {
			// ViewPager also keeps neighbouring pages as children, so the page is found by a view
			// only it holds, not by child index. If several children match, the last one wins.
			for (int i = 0; i < pager.getChildCount(); i++) {
				if (pager.getChildAt(i).findViewById(inside) != null) {
					shown[0] = pager.getChildAt(i);
				}
			}
			// Also requires the pager to be on the wanted index, because the title tap may still
			// be scrolling.
			return pager.getCurrentItem() == index && shown[0] != null;
		});
		return shown[0];
	}

	@Test
	public void schoolDetailFiveTabs() throws Exception {
		MainActivity2 main = Flow.start();
		ListView schools = ZhaoshengFragment2Test.tabList(ZhaoshengFragment2Test.openAdmissions(main), 0);
		SchoolDetailInfoActivity d = openSchool(schools, "清华大学");
		assertEquals("清华大学", Flow.texts(d.findViewById(R.id.school_detail_info_toptitle)).trim());
		String intro = Flow.texts(page(d, R.id.school_detail_info_sy_tv, 0, R.id.school_pagerone_name));
		assertTrue(intro, intro.contains("清华大学\n") && intro.contains("理工类\n") && intro.contains("985\n"));
		ListView brochures = (ListView) page(d, R.id.school_detail_info_jz_tv, 1, R.id.school_pagertwo_mylv)
				.findViewById(R.id.school_pagertwo_mylv);
		// The brochure page lists exactly one entry.
		assertEquals(1, ((android.widget.HeaderViewListAdapter) brochures.getAdapter()).getWrappedAdapter().getCount());
		ListView majors = (ListView) page(d, R.id.school_detail_info_zy_tv, 2, R.id.school_pagerthree_mylv)
				.findViewById(R.id.school_pagerthree_mylv);
		assertEquals(Arrays.asList("计算机科学与技术", "建筑学", "电子信息工程"), ZhaoshengFragment2Test.rows(majors));
		ListView pictures = (ListView) page(d, R.id.school_detail_info_tp_tv, 3, R.id.school_pagerforth_mylv)
				.findViewById(R.id.school_pagerforth_mylv);
		assertEquals(Arrays.asList("校门", "图书馆", "教学楼"), ZhaoshengFragment2Test.rows(pictures));
		String contact = Flow.texts(page(d, R.id.school_detail_info_lx_tv, 4, R.id.school_pagerfive_phone));
		assertTrue(contact, contact.contains("010-88880032") && contact.contains("北京市海淀区双清路30号"));

		// the intro's school card slid down ends where it moved to, as high as it was
		java.lang.reflect.Field school = SchoolDetailInfoActivity.class.getDeclaredField("firstPagerBean1");
		school.setAccessible(true);
		FirstPagerView first = new FirstPagerView(d, (SchoolFirstPagerBean) school.get(d), "");
		first.onStart();
		((ViewGroup) d.findViewById(android.R.id.content)).addView(first.getView());
		final View card = first.getView().findViewById(R.id.lll2);
		Flow.waitUntil("the card laid out", () -> card.getHeight() > 0);
		int height = card.getHeight();
		// After the slide, the card must keep its laid-out height.
		first.slideview(0, 120);
		Flow.waitUntil("the slide's end", () -> card.getAnimation() == null);
		assertEquals(height, card.getHeight());
	}

	/** Pulls on the picture and (offline) brochure pages end; their requests are logged without the login's token. */
	@Test
	public void pagerPagesRefreshAndLogNoToken() throws Exception {
		StartTest.touchMode();
		final MainActivity2 main = Flow.startLoggedIn(Flow.freshStudent(), "123456");
		String token = Utils.getString(main, "token", "");
		// Logged in, the me tab's me_info_school_rl4 row leads to the admissions lists.
		main.fManager.findFragmentById(R.id.main_container).getView().findViewById(R.id.me_info_school_rl4).performClick();
		SchoolDetailInfoActivity d = openSchool(ZhaoshengFragment2Test.tabList(ZhaoshengFragment2Test.admissions(main), 0), "清华大学");
		MyListView pictures = (MyListView) page(d, R.id.school_detail_info_tp_tv, 3, R.id.school_pagerforth_mylv)
				.findViewById(R.id.school_pagerforth_mylv);
		StartTest.refreshed(pictures);
		assertEquals(Arrays.asList("校门", "图书馆", "教学楼"), ZhaoshengFragment2Test.rows(pictures));
		MyListView brochures = (MyListView) page(d, R.id.school_detail_info_jz_tv, 1, R.id.school_pagertwo_mylv)
				.findViewById(R.id.school_pagertwo_mylv);
		String base = Utils.getString(d, "baseurl", "");
		// Port 1 on the local host refuses connections, so the brochure refresh fails and must
		// still end. The base is put back right after.
		Utils.saveString(d, "baseurl", "http://127.0.0.1:1/");
		StartTest.refreshed(brochures);
		Utils.saveString(d, "baseurl", base);
		int pages = 0;
		// Every zhaosheng_school.php request logged under "youde" is checked for the token. pages
		// > 0 makes sure at least one line was checked.
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("youde")) {
			if (l.msg.contains("zhaosheng_school.php")) {
				pages++;
				assertFalse(l.msg, l.msg.contains(token));
			}
		}
		assertTrue(pages > 0);
	}

	@Test
	public void followAfterTheOfferedLogin() throws Exception {
		final MainActivity2 main = Flow.start();
		String mobile = Flow.freshStudent();
		ListView schools = ZhaoshengFragment2Test.tabList(ZhaoshengFragment2Test.openAdmissions(main), 0);
		final SchoolDetailInfoActivity d = openSchool(schools, "复旦大学");
		final View follow = d.findViewById(R.id.school_detail_info_care);
		// The follow button is offered before any login.
		assertEquals(View.VISIBLE, follow.getVisibility());
		follow.performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("您还没有登陆，请先登陆", String.valueOf(shadowOf(ask).getTitle()));
		// The positive button opens LoginActivity.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		LoginActivity login = Flow.openStarted(LoginActivity.class);
		Flow.typeAndLogin(login.getWindow().getDecorView(), mobile, "123456");
		// The login is awaited through the detail screen's own preferences.
		Flow.waitUntil("the login", () -> Utils.haslogin(d));
		follow.performClick();
		// After the follow, the heart shows and the follow button is hidden.
		Flow.waitUntil("the heart", () -> d.findViewById(R.id.school_detail_info_care_iv).getVisibility() == View.VISIBLE
				&& follow.getVisibility() == View.GONE);
		// Following reloads the pages, so the wait lets that load finish before reading them.
		Flow.waitUntil("the pages again", () -> !d.Loaddialog.isShowing());
		ListView majors = (ListView) page(d, R.id.school_detail_info_zy_tv, 2, R.id.school_pagerthree_mylv)
				.findViewById(R.id.school_pagerthree_mylv);
		// reloaded after the follow, the pages list each major and picture once
		assertEquals(Arrays.asList("新闻学", "经济学"), ZhaoshengFragment2Test.rows(majors));
		ListView pictures = (ListView) page(d, R.id.school_detail_info_tp_tv, 3, R.id.school_pagerforth_mylv)
				.findViewById(R.id.school_pagerforth_mylv);
		assertEquals(Arrays.asList("校门", "图书馆", "教学楼"), ZhaoshengFragment2Test.rows(pictures));
		assertTrue(ShadowToast.showedToast("关注成功，您可以在关注列表中进入这个学校的详情或者切换到这个学校的app"));
		// the backend holds the follow: the me tab's followed schools list it
		main.findViewById(R.id.thread_pager).performClick();
		// The me fragment's view and its row can appear only after the tab switch runs, hence the
		// wait.
		Flow.waitUntil("the me screen", () -> main.fManager.findFragmentById(R.id.main_container).getView() != null
				&& main.fManager.findFragmentById(R.id.main_container).getView().findViewById(R.id.me_info_school_rl3) != null);
		main.fManager.findFragmentById(R.id.main_container).getView().findViewById(R.id.me_info_school_rl3).performClick();
		assertEquals(Arrays.asList("复旦大学"), MyCareSchoolActivityTest.followed(Flow.openStarted(MyCareSchoolActivity.class)));
	}

	@Test
	public void followWithAnExpiredLogin() throws Exception {
		String mobile = Flow.freshStudent();
		final MainActivity2 main = Flow.startLoggedIn(mobile, "123456");
		String uid = Utils.getString(main, "userid", "");
		main.fManager.findFragmentById(R.id.main_container).getView().findViewById(R.id.me_info_school_rl4).performClick();
		ListView schools = ZhaoshengFragment2Test.tabList(ZhaoshengFragment2Test.admissions(main), 0);
		SchoolDetailInfoActivity d = openSchool(schools, "浙江大学");
		// the same account logs in on another phone: this login's token is no longer good
		assertEquals("1", Flow.call("login.php", "mobile", mobile, "password", Flow.hash("123456")).getString("status"));
		d.findViewById(R.id.school_detail_info_care).performClick();
		Flow.waitUntil("the expiry question", () -> ShadowDialog.getLatestDialog() != null
				&& "登陆过期！请重新登陆。".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button of the expiry dialog must have started LoginActivity.
		Flow.started(LoginActivity.class);
		// The expiry clears userid and keeps the old id under olduid.
		assertEquals("", Utils.getString(d, "userid", ""));
		assertEquals(uid, Utils.getString(d, "olduid", ""));
	}
}
