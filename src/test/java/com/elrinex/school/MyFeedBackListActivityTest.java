/*
 * Covers the my feedback list opened from the me tab: a new feedback shows up after sending it,
 * entries come ten to a page behind a load-more footer, and a refresh refused after the account
 * logs in elsewhere ends without losing rows. The list's adapter is wrapped in a
 * HeaderViewListAdapter, so rows unwraps it to reach the feedback rows. openList keeps the
 * ActivityController so a test can move the list through its lifecycle while another screen sits
 * on top of it.
 */
package com.elrinex.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrinex.Flow;
import com.elrinex.adapter.MyFeedBackListAdapter;
import com.elrinex.comui.MyListView;
import com.king.school.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyFeedBackListActivityTest {

	static ListView listView(MyFeedBackListActivity list) {
		return (ListView) list.findViewById(R.id.my_feedback_listview);
	}

	static MyFeedBackListAdapter rows(MyFeedBackListActivity list) {
		// The cast assumes the adapter is wrapped for the header and footer views; without that
		// wrapper it throws ClassCastException.
		return (MyFeedBackListAdapter) ((HeaderViewListAdapter) listView(list).getAdapter()).getWrappedAdapter();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Logs in on the me tab, taps 意见反馈 and builds the list screen, keeping its controller. */
	static ActivityController<MyFeedBackListActivity> openList(String mobile) throws Exception {
		MainActivity2 main = Flow.start();
		Flow.logIn(main, mobile, "123456", false).getView().findViewById(R.id.me_info_school_rl6).performClick();
		// The list is built from the intent the me tab started, and setup runs its create, start
		// and resume.
		return Robolectric.buildActivity(MyFeedBackListActivity.class, Flow.started(MyFeedBackListActivity.class)).setup();
	}

	@Test
	public void aNewFeedbackAppearsInMyList() throws Exception {
		ActivityController<MyFeedBackListActivity> c = openList(Flow.freshStudent());
		final MyFeedBackListActivity list = c.get();
		Flow.waitUntil("the empty view", () -> list.findViewById(R.id.no_data_show).getVisibility() == View.VISIBLE);

		list.findViewById(R.id.me_feedback_add).performClick();
		// The list is paused and stopped while the send screen is in front, as it would be on a
		// phone.
		c.pause().stop();
		final FeedBackActivity send = Flow.openStarted(FeedBackActivity.class);
		send.findViewById(R.id.submit_feedback).performClick();
		// The empty submit is checked at once, with no wait, because the refusal is expected
		// before any request goes out.
		assertTrue(ShadowToast.showedToast("反馈内容不能为空"));
		((EditText) send.findViewById(R.id.feedback_edit)).setText("希望增加夜间模式");
		send.findViewById(R.id.submit_feedback).performClick();
		Flow.waitUntil("提交成功", () -> send.isFinishing() && ShadowToast.showedToast("提交成功"));

		// Restarting and resuming the list is expected to make it reload and pick up the new
		// feedback.
		c.restart().resume();
		Flow.waitUntil("the new feedback listed", () -> rows(list).getCount() == 1);
		View row = rows(list).getView(0, null, null);
		assertEquals("希望增加夜间模式", text(row, R.id.adapter_feedback_desc));
		// A new feedback has no answer yet, so it reads 未解决.
		assertEquals("未解决", text(row, R.id.adapter_feedback_answer));
		assertEquals(View.GONE, list.findViewById(R.id.no_data_show).getVisibility());
	}

	@Test
	public void myFeedbackComesTenAPage() throws Exception {
		Flow.start();
		JSONObject me = Flow.register("1", null, "张三", "11", "110108");
		for (int i = 1; i <= 12; i++) {
			// Twelve feedbacks sent through the API give one full page of ten and two more on the
			// next page.
			Flow.callAs(me, "feedback.php", "content", "意见" + i);
		}
		final MyFeedBackListActivity list = openList(me.getString("mobile")).get();
		Flow.waitUntil("the first page", () -> rows(list).getCount() == 10);
		// The newest, 意见12, comes first.
		assertEquals("意见12", text(rows(list).getView(0, null, null), R.id.adapter_feedback_desc));
		// The footer is the last item of the wrapping adapter, after the ten rows.
		final View footer = listView(list).getAdapter().getView(listView(list).getAdapter().getCount() - 1, null, null);
		footer.performClick();
		// The wait also covers the loading dialog closing, so the next footer click does not land
		// during a load.
		Flow.waitUntil("the second page", () -> rows(list).getCount() == 12 && !list.Loaddialog.isShowing());
		// The oldest, 意见1, ends up last, at index 11.
		assertEquals("意见1", text(rows(list).getView(11, null, null), R.id.adapter_feedback_desc));
		// a page came, so the footer offers more; asked again, it says there is none
		assertEquals("点击加载更多", text(footer, R.id.footer_tipsTextView));
		footer.performClick();
		// A third request finds nothing left: the footer text changes and the count stays at 12.
		Flow.waitUntil("the end", () -> text(footer, R.id.footer_tipsTextView).equals("没有更多数据了") && !list.Loaddialog.isShowing());
		assertEquals(12, rows(list).getCount());
	}

	/** The login is taken over on another phone: a pull on my list is refused (请检查您的网络), and the pull ends. */
	@Test
	public void aRefusedRefreshEnds() throws Exception {
		StartTest.touchMode();
		Flow.start();
		JSONObject me = Flow.register("1", null, "张三", "11", "110108");
		Flow.callAs(me, "feedback.php", "content", "意见1");
		final MyFeedBackListActivity list = openList(me.getString("mobile")).get();
		Flow.waitUntil("my feedback", () -> rows(list).getCount() == 1 && !list.Loaddialog.isShowing());
		// A second login for the same mobile, made directly against the stub, is what takes the
		// login over from the phone.
		assertEquals("1", Flow.call("login.php", "mobile", me.getString("mobile"), "password", Flow.hash("123456")).getString("status"));
		StartTest.refreshed((MyListView) listView(list));
		assertTrue(ShadowToast.showedToast("请检查您的网络"));
		// The refused refresh keeps the row already shown.
		assertEquals(1, rows(list).getCount());
	}
}
