/*
 * Covers the growth record screen from the me tab: the grade is picked from a popup list, the
 * province and city through picker screens, and four text fields through their own editor screens.
 * Each value is checked in the stub's user record and, for the editors, again when the editor is
 * reopened. Robolectric does not hand a started screen's result back on its own, so pick passes
 * the picker's result code and intent to the record by hand.
 */
package com.elrinex.school;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elrinex.Flow;
import com.elrinex.bean.Prov;
import com.elrinex.util.Utils;
import com.king.school.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class MyGrowUpRecordActivityTest {

	/** Opens the picker the record started, taps the entry named name and hands its answer back to the record. */
	static void pick(MyGrowUpRecordActivity record, Class<? extends Activity> cls, final String name) {
		Intent started = Flow.started(cls);
		Activity picker = Flow.open(cls, started);
		final ListView list = (ListView) picker.findViewById(R.id.prolist);
		Flow.waitUntil(name + " listed", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// Every entry with a matching name is clicked, with the position used as the id too; if
		// none matches, nothing is clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Prov) list.getAdapter().getItem(i)).getName().equals(name)) {
				list.performItemClick(null, i, i);
			}
		}
		// Without this, the record would never see the choice, and the province or city would stay
		// unchanged.
		shadowOf(record).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	@Test
	public void gradePlaceAndTheFourEditorsAreSavedAndShown() throws Exception {
		MainActivity2 main = Flow.start();
		Flow.logIn(main, Flow.freshStudent(), "123456", false).getView().findViewById(R.id.me_info_school_rl2)
				.performClick();
		final MyGrowUpRecordActivity record = Flow.openStarted(MyGrowUpRecordActivity.class);
		final JSONObject u = PortalServer.users.get(Utils.getString(main, "userid", ""));

		record.findViewById(R.id.me_record_currentclass).performClick();
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popwindow_mylv)).performItemClick(null, 1, 0);
		Flow.waitUntil("grade saved", () -> "高二".equals(u.getString("grade")) && ShadowToast.showedToast("修改成功"));
		assertEquals("高二", ((TextView) record.findViewById(R.id.my_growup_info_tv)).getText().toString());

		record.findViewById(R.id.me_record_province).performClick();
		pick(record, ListProvActivity.class, "江苏");
		Flow.waitUntil("province shown", () -> "江苏".equals(((TextView) record.findViewById(R.id.my_province_info_tv)).getText().toString()));
		record.findViewById(R.id.me_record_city).performClick();
		pick(record, ListCityActivity.class, "苏州");
		Flow.waitUntil("city shown", () -> "苏州".equals(((TextView) record.findViewById(R.id.my_city_info_tv)).getText().toString()));
		// The server keeps each place's id and name side by side, the province as pid and province
		// and the city as cid and city.
		assertEquals("32 江苏 320500 苏州", u.getString("pid") + " " + u.getString("province") + " " + u.getString("cid") + " " + u.getString("city"));

		// the texts hold & and +, which reach the backend as typed
		Object[][] editors = {
				{ R.id.me_record_bestgard, BestLoveActivity.class, R.id.bestlove_edit, R.id.submit_bestlove, "spe_skill", "篮球&足球" },
				{ R.id.me_record_getprize, GetPrizeActivity.class, R.id.get_prize_edit, R.id.submit_get_prize, "prize", "数学竞赛一等奖+作文二等奖" },
				{ R.id.me_record_socialact, SocialLactActivity.class, R.id.social_lact_edit, R.id.submit_social_lact, "social", "社区志愿者 & 支教" },
				{ R.id.me_record_selfeval, MySelfEvelActivity.class, R.id.myself_evel_edit, R.id.submit_myself_evel, "self_evaluation", "认真负责&乐于助人" } };
		// Each row holds the record's entry view, the editor class, its text field, its submit
		// button, the server field name and the text to save.
		for (final Object[] e : editors) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) e[1];
			record.findViewById((Integer) e[0]).performClick();
			final Activity editor = Flow.openStarted(cls);
			((EditText) editor.findViewById((Integer) e[2])).setText((String) e[5]);
			editor.findViewById((Integer) e[3]).performClick();
			// The editor finishing marks the save; only then is the server field compared with the
			// text.
			Flow.waitUntil(e[4] + " saved", () -> editor.isFinishing());
			assertEquals(e[5], u.getString((String) e[4]));
			record.findViewById((Integer) e[0]).performClick();
			// Reopening the editor shows the saved text filled in, so the record passes the stored
			// value on.
			assertEquals(e[5], ((EditText) Flow.openStarted(cls).findViewById((Integer) e[2])).getText().toString());
		}
	}
}
