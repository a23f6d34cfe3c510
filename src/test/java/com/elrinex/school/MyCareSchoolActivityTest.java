/*
 * Covers the followed schools screen: it lists schools followed through the stub API, unfollows
 * from a swiped row, opens a school's details, switches the whole app to another school and back,
 * and handles the empty case, which leads to the admissions tab. The helpers read row names, fake
 * a finger swipe and tap a row's popup. Switching schools rewrites static fields in Const and
 * flags in MainActivity2, which outlive a test, so the @After method puts them back.
 */
package com.elrinex.school;

import static com.elrinex.Flow.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrinex.Flow;
import com.elrinex.fragment.HomeFragment;
import com.elrinex.fragment.HomeFragmentStyleTwo;
import com.elrinex.fragment.ZhaoshengFragment2;
import com.elrinex.util.Const;
import com.elrinex.util.Utils;
import com.king.school.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyCareSchoolActivityTest {

	@After
	public void backToTheAppsSchool() {
		// Each chained assignment sets both the current and the app's fields back to the saved
		// old_ value; without this, a later test in the same JVM would start inside the switched
		// school.
		Const.schoolid = Const.APP = Const.old_APP;
		Const.schoolName = Const.APP_NAME = Const.old_APP_NAME;
		Const.schoolIcon = Const.APP_ICON = Const.old_APP_ICON;
		Const.school_id = Const.APP_ID = Const.old_APP_ID;
		Const.IS_LUNBO_STYLE = false;
		MainActivity2.MyCareFlag = 0;
		MainActivity2.MyCareBackFlag = 0;
		MainActivity2.HomeTitle = 0;
		ZhaoshengFragment2.currentTab = 0;
	}

	/** The school names the followed schools screen lists, once its list has loaded. */
	static List<String> followed(final MyCareSchoolActivity a) {
		final ListView list = (ListView) a.findViewById(R.id.my_care_school_lv);
		// The row names are read only after the adapter has loaded.
		Flow.waitUntil("the followed schools", () -> list.getAdapter().getCount() > 0);
		List<String> out = new ArrayList<String>();
		ListAdapter ad = list.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			// Each row is built fresh from the adapter with getView, so the names can be read
			// whether or not the list has laid out its children.
			out.add(((TextView) ad.getView(i, null, list).findViewById(R.id.my_address_item_textView1)).getText().toString());
		}
		return out;
	}

	/** Drags a list row from its right edge leftwards, as a finger swipes it open. */
	static void swipeLeft(ListView list, View row) {
		// Down at 90% of the list width, then eight moves 10 ms apart, each 10% further left, then
		// up at 100 ms; with a width of 1000 the x values run 900, 800 and so on down to 100.
		long t = SystemClock.uptimeMillis();
		// Every event is at the row's vertical middle, so the list treats the gesture as a
		// horizontal drag on that row.
		float y = row.getTop() + row.getHeight() / 2f;
		float w = list.getWidth();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 8; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
	}

	/** Taps a row's front (its name) and then a button of the popup that offers. */
	static void rowThen(ListView list, int row, int button) {
		// Tapping a row's front is expected to open a popup, and the latest popup window is where
		// the button is found.
		list.getChildAt(row).findViewById(R.id.my_address_item_front).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
	}

	@Test
	public void followedSchoolsUnfollowDetailsAndSwitch() throws Exception {
		String mobile = Flow.freshStudent();
		final MainActivity2 main = Flow.startLoggedIn(mobile, "123456");
		// The stored user id and token let the test call the API directly as this student.
		JSONObject me = new JSONObject().put("user", Utils.getString(main, "userid", "")).put("token", Utils.getString(main, "token", ""));
		// Two schools are followed through the API, not the UI, and status 1 is expected for each.
		assertEquals("1", Flow.callAs(me, "school_add_attention.php", "zhaosheng", "32").getString("status"));
		assertEquals("1", Flow.callAs(me, "school_add_attention.php", "zhaosheng", "33").getString("status"));
		// the home title opens the followed schools
		main.findViewById(R.id.first_pager).performClick();
		Flow.waitUntil("home", () -> shown(main) instanceof HomeFragment && shown(main).getView() != null);
		shown(main).getView().findViewById(R.id.homefragment_title).performClick();
		MyCareSchoolActivity care = Flow.openStarted(MyCareSchoolActivity.class);
		// The school followed second, 33, is expected first in the list, and the one with id 32
		// second.
		assertEquals(Arrays.asList("复旦大学", "清华大学"), followed(care));

		// unfollow from the swiped row
		final ListView list = (ListView) care.findViewById(R.id.my_care_school_lv);
		// The swipe needs two laid-out rows, not just a loaded adapter.
		Flow.waitUntil("the rows laid out", () -> list.getChildCount() == 2);
		swipeLeft(list, list.getChildAt(0));
		// A negative translation of the row's front shows the row has slid open and revealed its
		// actions.
		Flow.waitUntil("the row swiped open", () -> list.getChildAt(0).findViewById(R.id.my_address_item_front).getTranslationX() < 0);
		list.getChildAt(0).findViewById(R.id.example_row_b_action_4).performClick();
		Flow.waitUntil("the row gone", () -> list.getAdapter().getCount() == 1);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// A newly opened screen is expected to show only the remaining school, so the unfollow
		// happened on the server, not only in the adapter.
		assertEquals(Arrays.asList("清华大学"), followed(Flow.open(MyCareSchoolActivity.class, null)));

		// details
		Flow.waitUntil("the row laid out", () -> list.getChildCount() == 1);
		rowThen(list, 0, R.id.mycare_school_popwindow_button2);
		// The details button is expected to start the detail screen with the remaining school's id
		// and name as extras.
		Intent detail = Flow.started(SchoolDetailInfoActivity.class);
		assertEquals("32", detail.getStringExtra("id"));
		assertEquals("清华大学", detail.getStringExtra("name"));

		// switch school: the app starts again with that school's portal
		rowThen(list, 0, R.id.mycare_school_popwindow_button1);
		// The splash screen started by the switch shows the chosen school's name.
		LoadingActivity splash = Flow.open(LoadingActivity.class, Flow.started(LoadingActivity.class));
		assertEquals("清华大学", ((TextView) splash.findViewById(R.id.school_name)).getText().toString());
		final MainActivity2 there = Flow.openStarted(MainActivity2.class);
		// The switched school's home is expected to use the carousel style, HomeFragmentStyleTwo.
		Flow.waitUntil("清华大学's carousel home", () -> shown(there) instanceof HomeFragmentStyleTwo && shown(there).getView() != null);
		// its list has loaded before the next switch, as a person sees it
		Flow.waitUntil("清华大学's carousel list", () -> ((ListView) shown(there).getView().findViewById(R.id.home2fragment_mylv)).getAdapter() != null);
		assertEquals("3", Const.APP);

		// back to my school
		shown(there).getView().findViewById(R.id.btn2_main_left).performClick();
		splash = Flow.open(LoadingActivity.class, Flow.started(LoadingActivity.class));
		// For the app's own school the splash hides the school name.
		assertEquals(View.GONE, splash.findViewById(R.id.school_name).getVisibility());
		final MainActivity2 home = Flow.openStarted(MainActivity2.class);
		Flow.waitUntil("the app's own home", () -> shown(home) instanceof HomeFragment && shown(home).getView() != null);
		assertTrue(Flow.texts(shown(home).getView()).contains("北京大学"));
		// The stored admin flag reads 0 again after coming back.
		assertEquals("0", Utils.getString(home, "admin", ""));
	}

	@Test
	public void noFollowedSchoolYetLeadsToTheAdmissionsAndBack() throws Exception {
		final MainActivity2 main = Flow.startLoggedIn(Flow.freshStudent(), "123456");
		// After login the shown fragment is expected to be the me tab, where rl3 opens the
		// followed schools.
		shown(main).getView().findViewById(R.id.me_info_school_rl3).performClick();
		final MyCareSchoolActivity care = Flow.openStarted(MyCareSchoolActivity.class);
		Flow.waitUntil("the empty note", () -> care.findViewById(R.id.show_nodata).getVisibility() == View.VISIBLE);
		assertEquals("你还没有关注的学校", ShadowToast.getTextOfLatestToast());
		// Tapping the empty note is expected to start MainActivity2 on the admissions tab, and
		// that tab's back button to return to the followed schools.
		care.findViewById(R.id.show_nodata).performClick();
		MainActivity2 again = Flow.openStarted(MainActivity2.class);
		View z = com.elrinex.fragment.ZhaoshengFragment2Test.admissions(again).getView();
		z.findViewById(R.id.zhaosheng_back_btn).performClick();
		Flow.started(MyCareSchoolActivity.class);
	}
}
