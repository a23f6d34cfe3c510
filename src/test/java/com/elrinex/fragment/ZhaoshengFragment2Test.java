package com.elrinex.fragment;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabWidget;

import com.elrinex.Flow;
import com.elrinex.school.MainActivity2;
import com.elrinex.util.Utils;
import com.king.school.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZhaoshengFragment2Test {

	static Fragment shown(MainActivity2 main) {
		return main.fManager.findFragmentById(R.id.main_container);
	}

	/** From the home title bar's right button to the admissions screen, its level tabs loaded. */
	public static ZhaoshengFragment2 openAdmissions(final MainActivity2 main) {
		main.findViewById(R.id.btn_main_right).performClick();
		Flow.waitUntil("the level tabs", () -> shown(main) instanceof ZhaoshengFragment2 && shown(main).getView() != null
				&& ((TabWidget) shown(main).getView().findViewById(android.R.id.tabs)).getTabCount() > 1);
		return (ZhaoshengFragment2) shown(main);
	}

	/** The school list of one level tab, once it shows a school. */
	public static ListView tabList(final ZhaoshengFragment2 z, final int tab) {
		final ListView[] list = new ListView[1];
		Flow.waitUntil("the schools of tab " + tab, () -> {
			Fragment f = z.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.zhaoshengfrag_pager + ":" + tab);
			list[0] = f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.zsfrgelist);
			return list[0] != null && !rows(list[0]).isEmpty();
		});
		return list[0];
	}

	/** The texts of a list's rows (headers and footers left out), one string per row. */
	public static List<String> rows(ListView list) {
		ListAdapter a = list.getAdapter();
		if (a instanceof HeaderViewListAdapter) {
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		}
		List<String> out = new ArrayList<String>();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			out.add(Flow.texts(a.getView(i, null, list)).trim());
		}
		return out;
	}

	@Test
	public void browseSchoolsByLevel() throws Exception {
		final MainActivity2 main = Flow.start();
		ZhaoshengFragment2 z = openAdmissions(main);
		assertEquals("首页\n985\n211\n普通\n高职\n", Flow.texts(z.getView().findViewById(android.R.id.tabs)));
		// 首页: the app's own school pinned first, then the recommended schools
		assertEquals(Arrays.asList("示例大学", "清华大学", "复旦大学", "浙江大学", "北京邮电大学", "深圳大学"), rows(tabList(z, 0)));
		((TabWidget) z.getView().findViewById(android.R.id.tabs)).getChildTabViewAt(2).performClick();
		assertEquals(Arrays.asList("北京邮电大学", "苏州大学", "西北大学", "上海财经大学"), rows(tabList(z, 2)));
		z.getView().findViewById(R.id.zhaosheng_back_btn).performClick();
		Flow.waitUntil("home again", () -> shown(main) instanceof HomeFragment);
	}

	/** The 首页 paging cursor is the last school's id, and coming back to 首页 lists from the top again. */
	@Test
	public void recommendedPagingCursor() throws Exception {
		final MainActivity2 main = Flow.start();
		List<String> first = rows(tabList(openAdmissions(main), 0));
		assertEquals("39", Utils.getString(main, "tuijian_school_id", ""));
		shown(main).getView().findViewById(R.id.zhaosheng_back_btn).performClick();
		Flow.waitUntil("home again", () -> shown(main) instanceof HomeFragment);
		assertEquals(first, rows(tabList(openAdmissions(main), 0)));
	}
}
