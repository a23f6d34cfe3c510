/*
 * Checks list adapters directly, without a screen, using hand-built beans. Calling getView again
 * with the row it returned for an earlier position acts as a list that recycles rows, and
 * Flow.texts or a view's visibility shows whether anything of the earlier item is left. Other
 * tests open a popup for an unreviewed notice, and watch ListViewAdapter's timer thread appear,
 * end while the list is detached and come back on reattach. Those timer threads are found by the
 * "Timer-" prefix java.util.Timer gives its threads by default.
 */
package com.elrinex.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrinex.Flow;
import com.elrinex.bean.Header;
import com.elrinex.bean.Portal;
import com.elrinex.bean.ProtalListItem;
import com.elrinex.bean.QunZuBean;
import com.elrinex.school.MainActivity2;
import com.elrinex.util.Utils;
import com.king.school.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the screens can't show plainly: a row the list recycles for another item (the adapter's getView given a row it
 * returned before), items the backend replacement never sends, an adapter no screen uses.
 */
@RunWith(RobolectricTestRunner.class)
public class AdapterRowsTest {
	/**
	 * Any non-empty picture address; the rows only contrast it with an entry whose pic is empty.
	 */
	static final String PIC = "http://app.example/upload/none.jpg";

	/**
	 * Title, picture, time and view count vary between cases; subtitle and cid stay fixed.
	 */
	static Portal portal(String title, String pic, String time, String view) {
		Portal p = new Portal();
		p.setTitile(title);
		p.setSubtitle("");
		p.setPic(pic);
		p.setCid("1");
		p.setTime(time);
		p.setView(view);
		return p;
	}

	static ProtalListItem row(Portal... portals) {
		ProtalListItem i = new ProtalListItem();
		i.setId("1");
		// The count is set to the list size so both stay consistent.
		i.setConunt(portals.length);
		i.getPlist().addAll(Arrays.asList(portals));
		return i;
	}

	/** Each of the home lists' adapters binds the rows in turn into one row view, as a list recycling it does. */
	@Test
	public void homeRowsKeepNothingOfTheItemTheyShowedBefore() throws Exception {
		// Index 0 holds two titled cells and 1 two untitled ones; 2/3 and 4/5 are the same pairs
		// with three and four cells; 6 is a title-only entry without a picture; 7 has picture,
		// time and views; 8 has an empty view count.
		ArrayList<ProtalListItem> items = new ArrayList<ProtalListItem>(Arrays.asList(
				row(portal("甲", PIC, "", "-1"), portal("乙", PIC, "", "-1")),
				row(portal("", PIC, "", "-1"), portal("", PIC, "", "-1")),
				row(portal("丙", PIC, "", "-1"), portal("丁", PIC, "", "-1"), portal("戊", PIC, "", "-1")),
				row(portal("", PIC, "", "-1"), portal("", PIC, "", "-1"), portal("", PIC, "", "-1")),
				row(portal("己", PIC, "", "-1"), portal("庚", PIC, "", "-1"), portal("辛", PIC, "", "-1"), portal("壬", PIC, "", "-1")),
				row(portal("", PIC, "", "-1"), portal("", PIC, "", "-1"), portal("", PIC, "", "-1"), portal("", PIC, "", "-1")),
				row(portal("癸", "", "2025-01-01", "3")),
				row(portal("子", PIC, "2025-01-02", "5")),
				row(portal("丑", PIC, "2025-01-03", ""))));
		// Only used as a Context; get() runs no lifecycle step.
		MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).get();
		ListView parent = new ListView(main);
		BaseAdapter[] adapters = { new PilistAdapter2(items, main, "1"),
				new PilistAdapter2LunBo(items, main, "1", new ArrayList<Header>(), parent, null) };
		for (BaseAdapter a : adapters) {
			String name = a.getClass().getSimpleName();
			// A null convertView makes the adapter build a fresh row.
			View v = a.getView(0, null, parent);
			assertEquals(name, "甲\n乙\n", Flow.texts(v));
			// untitled pictures after titled cells: the cells' titles go, for two, three and four items
			v = a.getView(1, v, parent);
			assertEquals(name, "", Flow.texts(v));
			// The row bound to item 2 is reused for item 3, and 4 for 5, so each untitled case
			// follows a titled row of the same size.
			v = a.getView(3, a.getView(2, v, parent), parent);
			assertEquals(name, "", Flow.texts(v));
			v = a.getView(5, a.getView(4, v, parent), parent);
			assertEquals(name, "", Flow.texts(v));
			// picture, title, time and views after a title-only entry: the picture shows
			v = a.getView(7, a.getView(6, v, parent), parent);
			assertEquals(name, View.VISIBLE, v.findViewById(R.id.second_style_llll).getVisibility());
			// One line each for title, "发表时间:" plus the time, and "浏览次数" plus the count.
			assertEquals(name, "子\n发表时间:2025-01-02\n浏览次数5\n", Flow.texts(v));
			// no view count: picture and title, without the last entry's time and views
			v = a.getView(8, v, parent);
			// An empty view count leaves only the title, even in a row that just showed a time and
			// views.
			assertEquals(name, "丑\n", Flow.texts(v));
		}
	}

	/**
	 * Every field is filled, so a row can only go blank through the adapter's own handling of the
	 * levels.
	 */
	static QunZuBean notice(String level, String consultLevel, String text) {
		QunZuBean b = new QunZuBean();
		b.id = "1";
		b.uid = "2";
		b.teacherlevel = level;
		b.consultlevel = consultLevel;
		b.content = text;
		b.loginname = "t1";
		b.tTrueName = "王老师";
		b.addtime = "2025-01-01 08:00";
		b.small = "";
		b.attach = "";
		b.consultid = "3";
		b.cLoginName = "a1";
		b.cTrueName = "李主任";
		b.consulttime = "2025-01-01 09:00";
		return b;
	}

	/** A notice row recycled from a teacher's for a poster without a role (level 0): no role is shown. */
	@Test
	public void aRecycledNoticeRowShowsNoRoleTheNewPosterHasNot() throws Exception {
		MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).get();
		ListView parent = new ListView(main);
		// The first notice's poster has level "1", the second level "0", both with consult level
		// "3".
		ArrayList<QunZuBean> beans = new ArrayList<QunZuBean>(Arrays.asList(notice("1", "3", "甲"), notice("0", "3", "乙")));
		BaseAdapter[] adapters = { new DenyQunZuTongZhiAdapter(main, beans), new WaitQunTongZhiAdapter(main, beans, null) };
		// Label ids in the same order as the adapters.
		int[] labels = { R.id.deny_msglist_user_play, R.id.waittz_msglist_user_play };
		for (int i = 0; i < adapters.length; i++) {
			View v = adapters[i].getView(0, null, parent);
			// Level "1" shows 老师 on a fresh row.
			assertEquals("老师", ((TextView) v.findViewById(labels[i])).getText().toString());
			v = adapters[i].getView(1, v, parent);
			// The row still holds 老师 from item 0, so an empty label proves it was reset.
			assertEquals(adapters[i].getClass().getSimpleName(), "", ((TextView) v.findViewById(labels[i])).getText().toString());
		}
	}

	/** A teacher's notice that no one has reviewed (consult level "null"), opened by a teacher: its popup shows. */
	@Test
	public void anUnreviewedTeachersNoticeOpensForATeacher() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// The viewer's role comes from the "admin" pref, so it is saved before the adapter is
		// built.
		Utils.saveString(a, "admin", "1");
		StudentMsgListAdapter adapter = new StudentMsgListAdapter(a,
				new ArrayList<QunZuBean>(Arrays.asList(notice("1", "null", "未审通知"))), 1);
		adapter.getView(0, null, new ListView(a)).performClick();
		// The popup is taken as the application's most recent one.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertTrue(Flow.texts(popup), Flow.texts(popup).contains("未审通知"));
	}

	static Set<Thread> timers() {
		Set<Thread> found = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Only live threads count, so timers cancelled earlier in the run are left out.
			if (t.getName().startsWith("Timer-") && t.isAlive()) {
				found.add(t);
			}
		}
		return found;
	}

	/** ListViewAdapter shown in a list: rows and header grid are built; its timer stops while the list is off screen. */
	@Test
	public void listViewAdapterShowsRowsAndStopsItsTimerOffScreen() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		final ListView lv = new ListView(a);
		a.setContentView(lv);
		Header h = new Header();
		h.id = "1";
		h.name = "首页";
		// Timers already running are subtracted, so only this adapter's new one is counted.
		Set<Thread> before = timers();
		ListViewAdapter adapter = new ListViewAdapter(a, new ArrayList<Header>(Arrays.asList(h)), lv);
		lv.setAdapter(adapter);
		// Running the looper lets the list lay out and bind its rows.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(adapter.getView(0, null, lv));
		final Set<Thread> mine = timers();
		mine.removeAll(before);
		// Exactly one new timer, so the list gets one timer and not one per bound row.
		assertEquals(1, mine.size());

		((ViewGroup) lv.getParent()).removeView(lv);
		// The Timer thread ends some time after its cancel, so this waits rather than checking
		// once.
		Flow.waitUntil("the timer to stop", () -> !mine.iterator().next().isAlive());
		// The snapshot after stopping lets the reattach count only timers made from now on.
		Set<Thread> stopped = timers();
		a.setContentView(lv);
		shadowOf(Looper.getMainLooper()).idle();
		Set<Thread> again = timers();
		again.removeAll(stopped);
		// A new thread rather than the old one revived, since the stopped thread cannot run again.
		assertEquals("a timer again", 1, again.size());
	}
}
