package com.elrinex.school;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elrinex.Flow;
import com.elrinex.fragment.ZhaoshengFragment2;
import com.elrinex.fragment.ZhaoshengFragment2Test;
import com.king.school.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchResultActivityTest {

	@After
	public void firstTab() {
		ZhaoshengFragment2.currentTab = 0;
	}

	/** Taps a choice field of the search form and picks the named entry from the list it drops down. */
	static void pick(DailogActivity form, int field, String choice) {
		TextView tv = (TextView) form.findViewById(field);
		tv.performClick();
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popwindow_mylv);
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
		Intent i = Flow.started(SearchResultActivity.class);
		// the level left unpicked travels as "null" and is left out of the request
		assertEquals("大学#北京#理工类#null", i.getStringExtra("shuzu_params"));
		final SearchResultActivity result = Flow.open(SearchResultActivity.class, i);
		final ListView list = (ListView) result.findViewById(R.id.search_result_list);
		Flow.waitUntil("the results", () -> !ZhaoshengFragment2Test.rows(list).isEmpty());
		assertEquals(Arrays.asList("清华大学", "北京邮电大学"), ZhaoshengFragment2Test.rows(list));
	}
}
