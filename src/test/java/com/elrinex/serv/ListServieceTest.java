/*
 * Logs in a new student, builds the polling service from the intent MainActivity2 started, and
 * waits for it to settle. After clearing the consult tab's badge, a teacher sends the student a
 * message, and the tab icon must switch while the service stores the message's id. steady compares
 * each stored serviece_* id with its old copy, and icon reads which drawable resource the tab
 * button was made from.
 */
package com.elrinex.serv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageButton;

import com.elrinex.Flow;
import com.elrinex.school.MainActivity2;
import com.elrinex.util.Utils;
import com.king.school.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ListServieceTest {

	static int icon(MainActivity2 main) {
		// Robolectric's shadow drawable reports the resource id the drawable was loaded from.
		return shadowOf(((ImageButton) main.findViewById(R.id.second_pager_img)).getDrawable()).getCreatedFromResId();
	}

	static boolean steady(MainActivity2 main) {
		// Mismatched defaults ("x" against "") make a key missing on either side count as a
		// change, so this is true only once all three pairs are stored and equal.
		return Utils.getString(main, "serviece_oldMid", "x").equals(Utils.getString(main, "serviece_mid", ""))
				&& Utils.getString(main, "serviece_oldGmid", "x").equals(Utils.getString(main, "serviece_gmid", ""))
				&& Utils.getString(main, "serviece_oldNmid", "x").equals(Utils.getString(main, "serviece_nmid", ""));
	}

	/** The poller MainActivity2 starts keeps the newest ids; a new message to me lights the consult tab. */
	@Test
	public void aNewMessageLightsTheConsultTab() throws Exception {
		// A fresh suffix keeps the two registered names from clashing with users made by earlier
		// tests.
		String n = com.elrinex.school.ConversationActivityTest.unique();
		JSONObject teacher = Flow.register("3", "师" + n);
		JSONObject student = Flow.register("1", "生" + n);
		final MainActivity2 main = Flow.startLoggedIn(student.getString("mobile"), "123456");
		// Robolectric only records startService, so the test builds the service itself from that
		// same intent.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ListServiece.class.getName(), started.getComponent().getClassName());
		Utils.saveString(main, "loop", "1"); // the gate's poll interval (30 s), shortened
		// create runs onCreate only; the polling then runs on its own until destroy.
		ServiceController<ListServiece> service = Robolectric.buildService(ListServiece.class, started).create();
		try {
			Flow.waitUntil("two polls with nothing new", () -> steady(main));
			Thread.sleep(1500); // the main screen's watcher (a look each second) has seen them too, so it lights nothing late
			// whatever lit the tab before (older notices): seen on the consult tab, then back to the me tab
			main.findViewById(R.id.second_pager).performClick();
			main.findViewById(R.id.thread_pager).performClick();
			Flow.waitUntil("the plain consult icon", () -> icon(main) == R.drawable.icon_zhaosheng_nor);

			// Sent as a one-to-one message ("1") to the student's user id; the reply carries the
			// new message id.
			String mid = Flow.send(teacher, "1", student.getString("user"), "你好").getString("mid");
			Flow.waitUntil("the badge", () -> icon(main) == R.drawable.consultation_prompt);
			// The service must have stored exactly the id of the message just sent.
			assertEquals(mid, Utils.getString(main, "serviece_mid", ""));
		} finally {
			// In finally so the polling service stops even when a wait fails.
			service.destroy();
		}
	}
}
