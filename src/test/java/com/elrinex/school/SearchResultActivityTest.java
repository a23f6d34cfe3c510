/*
 * Tests school search: the form in DailogActivity takes a name and choices from drop-down lists,
 * then packs them into one "shuzu_params" extra for SearchResultActivity, which loads the matching
 * schools. Tests check the packed string and the results, that a name with & is searched whole,
 * and recovery from offline loads through the footer and a pull. ZhaoshengFragment2.currentTab is
 * static and is reset after each test.
 */
package com.elrinex.school;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elrinex.Flow;
import com.elrinex.comui.MyListView;
import com.elrinex.fragment.ZhaoshengFragment2;
import com.elrinex.fragment.ZhaoshengFragment2Test;
import com.elrinex.util.Utils;
import com.king.school.R;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchResultActivityTest {

	@After
	public void firstTab() {
		// Static, so a tab left open by one test would carry into the next.
		ZhaoshengFragment2.currentTab = 0;
	}

	/** Taps a choice field of the search form and picks the named entry from the list it drops down. */
	static void pick(DailogActivity form, int field, String choice) {
		TextView tv = (TextView) form.findViewById(field);
		tv.performClick();
		// The choices appear in a popup window, the latest one opened by the tap above.
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popwindow_mylv);
		// Every entry whose text equals the choice is clicked. The field must then show the
		// choice.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (choice.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		assertEquals(choice, tv.getText().toString());
	}

	@Test
	public void searchByNameProvinceAndType() throws Exception {
		MainActivity2 main = Flow.start();
		View z = ZhaoshengFragment2Test.openAdmissions(main).getView();
		z.findViewById(R.id.zhaosheng_search_btn).performClick();
		DailogActivity form = Flow.openStarted(DailogActivity.class);
		((EditText) form.findViewById(R.id.name_school)).setText("大学");
		pick(form, R.id.search_provice, "北京");
		pick(form, R.id.search_type, "理工类");
		form.findViewById(R.id.search_btn).performClick();
		// Flow.started returns the launched intent without opening the screen, so its extra can be
		// checked first.
		Intent i = Flow.started(SearchResultActivity.class);
		// the level left unpicked travels as "null" and is left out of the request
		assertEquals("大学#北京#理工类#null", i.getStringExtra("shuzu_params"));
		final SearchResultActivity result = Flow.open(SearchResultActivity.class, i);
		final ListView list = (ListView) result.findViewById(R.id.search_result_list);
		// The rows arrive asynchronously, so the wait ends at the first non-empty list before the
		// exact list is compared.
		Flow.waitUntil("the results", () -> !ZhaoshengFragment2Test.rows(list).isEmpty());
		assertEquals(Arrays.asList("清华大学", "北京邮电大学"), ZhaoshengFragment2Test.rows(list));
	}

	/** The search form filled with a name and sent: the intent SearchResultActivity gets. */
	static Intent search(MainActivity2 main, String name) {
		View z = ZhaoshengFragment2Test.openAdmissions(main).getView();
		z.findViewById(R.id.zhaosheng_search_btn).performClick();
		DailogActivity form = Flow.openStarted(DailogActivity.class);
		((EditText) form.findViewById(R.id.name_school)).setText(name);
		form.findViewById(R.id.search_btn).performClick();
		// Returns only the intent, so a test can change baseurl before the results screen opens.
		return Flow.started(SearchResultActivity.class);
	}

	/** A name with & in it is searched for whole: no school's name holds "清华&北大". */
	@Test
	public void aNameWithAnAmpersandIsSearchedWhole() throws Exception {
		final SearchResultActivity result = Flow.open(SearchResultActivity.class, search(Flow.start(), "清华&北大"));
		// The message view is hidden once an answer arrives, even an empty one.
		Flow.waitUntil("the answer", () -> result.findViewById(R.id.search_result_list_message).getVisibility() == View.GONE);
		assertEquals(Collections.emptyList(), ZhaoshengFragment2Test.rows((ListView) result.findViewById(R.id.search_result_list)));
	}

	/** Offline the first load fails, then 点击加载更多 brings the results; offline again, a pull and the footer end. */
	@Test
	public void afterAFailedLoadMoreThenOfflineRefreshAndMore() throws Exception {
		StartTest.touchMode();
		MainActivity2 main = Flow.start();
		Intent i = search(main, "大学");
		String base = Utils.getString(main, "baseurl", "");
		// Set before the screen opens, so its first load fails.
		Utils.saveString(main, "baseurl", "http://127.0.0.1:1/");
		final SearchResultActivity result = Flow.open(SearchResultActivity.class, i);
		final TextView message = (TextView) result.findViewById(R.id.search_result_list_message);
		Flow.waitUntil("网络异常", () -> message.getText().toString().equals("网络异常,点此重试"));
		// Restored before the footer tap, so that tap reaches the server.
		Utils.saveString(main, "baseurl", base);
		final MyListView list = (MyListView) result.findViewById(R.id.search_result_list);
		final View footer = StartTest.footer(list);
		footer.performClick();
		// Ten rows is one full page.
		Flow.waitUntil("the results", () -> ZhaoshengFragment2Test.rows(list).size() == 10);

		// Offline again, both the pull and the footer tap must end with the footer back to its
		// idle text and no spinner.
		Utils.saveString(main, "baseurl", "http://127.0.0.1:1/");
		StartTest.refreshed(list);
		footer.performClick();
		Flow.waitUntil("the footer back", () -> footer.findViewById(R.id.fooder_progressBar).getVisibility() == View.GONE
				&& ((TextView) footer.findViewById(R.id.footer_tipsTextView)).getText().toString().equals("点击加载更多"));
		Utils.saveString(main, "baseurl", base);
	}
}
