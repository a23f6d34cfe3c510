/*
 * Tests the group info screen reached from a group conversation, with a server set up over HTTP.
 * `openInfo` opens the info screen and keeps the starting intent, and `members` reads the member
 * list. The test registers two students and logs in the teacher. It uses the teacher's stored user
 * and token with `Flow.callAs` to add friends and create a group. It then drives the UI to view,
 * add, rename and dissolve. The info screen's results are handed back to the conversation by hand
 * with `receiveResult`, which needs that kept intent.
 */
package com.elrinex.school;

import static com.elrinex.school.ConversationActivityTest.rows;
import static com.elrinex.Flow.shown;
import static com.elrinex.school.ConversationActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elrinex.Flow;
import com.elrinex.fragment.MyFragment2;
import com.elrinex.util.Utils;
import com.king.school.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GroupInfoActivity2Test {

	/**
	 * asked is an out parameter: slot 0 receives the intent that started the info screen, so the
	 * caller can later match the screen's result to this request.
	 */
	static GroupInfoActivity2 openInfo(ConversationActivity chat, Intent[] asked) {
		chat.findViewById(R.id.btn_qun).performClick();
		asked[0] = Flow.started(GroupInfoActivity2.class);
		return Flow.open(GroupInfoActivity2.class, asked[0]);
	}

	static String members(GroupInfoActivity2 info) {
		info.findViewById(R.id.group_members).performClick();
		final GmeberlistActivity list = Flow.openStarted(GmeberlistActivity.class);
		Flow.waitUntil("the members", () -> ((ListView) list.findViewById(R.id.lv)).getAdapter() != null);
		// Returns the member rows as one trimmed string, so a one-member group compares equal to
		// that member's text alone.
		return rows((ListView) list.findViewById(R.id.lv)).replace("|\n", "").trim(); // the footer hides when all are shown
	}

	/**
	 * The teacher (level 3) opens a group from the consult tab's 咨询 list, talks, then in its info screen sees the
	 * members, adds a contact (contacts sorted by pinyin), renames it (the conversation's title follows) and
	 * dissolves it (the conversation closes).
	 */
	@Test
	public void groupChatMembersAddRenameDissolve() throws Exception {
		// The unique suffix keeps names and the group name distinct between runs, so the keyword
		// searches at the end match only this test's group.
		final String n = ConversationActivityTest.unique();
		final JSONObject zhang = Flow.register("1", "张" + n);
		final JSONObject ai = Flow.register("1", "艾" + n);
		final MainActivity2 main = Flow.startLoggedIn("13900000001", "123456");
		// user and token come from the preferences the login stored; callAs uses them to act as
		// the teacher.
		JSONObject me = new JSONObject().put("user", Utils.getString(main, "userid", "")).put("token", Utils.getString(main, "token", ""));
		// set up over HTTP: the two students as the teacher's friends, a new 公共咨询 group
		assertEquals("1", Flow.callAs(me, "friend.php", "act", "add", "flist", zhang.getString("user") + "," + ai.getString("user")).getString("status"));
		final String group = "群" + n;
		// getString throws JSONException when "gid" is absent, so a failed creation stops the test
		// here.
		Flow.callAs(me, "mgroup.php", "act", "add", "level", "3", "name", group).getString("gid");

		main.findViewById(R.id.second_pager).performClick();
		Flow.waitUntil("the teacher's consult tab", () -> shown(main) instanceof MyFragment2 && shown(main).getView() != null);
		final View consult = shown(main).getView();
		// the contacts screen keeps the friends locally
		consult.findViewById(R.id.btn_teacher_left_lxr).performClick();
		final MailListActivity contacts = Flow.openStarted(MailListActivity.class);
		// Waiting for the contacts confirms the friends have been loaded locally before the
		// add-member screen lists them.
		Flow.waitUntil("the contacts", () -> rows((ListView) contacts.findViewById(R.id.maillist_list_con)).contains(ai.getString("login")));
		contacts.findViewById(R.id.maillist_btn_back).performClick();
		// 咨询: the group's row opens its conversation
		consult.findViewById(R.id.btn_teacher_qz).performClick();
		final ListView groups = (ListView) consult.findViewById(R.id.list_teacher_msg);
		Flow.waitUntil("the group row", () -> rows(groups).contains(group));
		tapRow(groups, group);
		final ConversationActivity chat = Flow.openStarted(ConversationActivity.class);
		final TextView title = (TextView) chat.findViewById(R.id.title);
		assertEquals(group, title.getText().toString());
		((EditText) chat.findViewById(R.id.sendet)).setText("大家好");
		chat.findViewById(R.id.send).performClick();
		final ListView lv = (ListView) chat.findViewById(R.id.lv);
		Flow.waitUntil("the group message", () -> rows(lv).contains("大家好"));

		Intent[] asked = new Intent[1];
		final GroupInfoActivity2 info = openInfo(chat, asked);
		String shownInfo = Flow.texts(info.getWindow().getDecorView());
		// A count of 1 means the new group holds only its creator before anyone is added.
		assertTrue(shownInfo, shownInfo.contains("群名称：" + group) && shownInfo.contains("人数：1"));
		assertEquals("昵称：王老师", members(info));
		// add members: contacts by pinyin (艾 a before 张 zhang), 张 checked
		info.findViewById(R.id.group_addmember).performClick();
		AddMemActivity2 add = Flow.openStarted(AddMemActivity2.class);
		ListView cl = (ListView) add.findViewById(R.id.list_con);
		String all = rows(cl);
		// Pinyin order puts 艾 (ai) before 张 (zhang), so ai's login must appear, and at a smaller
		// index than zhang's.
		assertTrue(all, all.indexOf(ai.getString("login")) >= 0 && all.indexOf(ai.getString("login")) < all.indexOf(zhang.getString("login")));
		tapRow(cl, zhang.getString("login"));
		add.findViewById(R.id.ok).performClick();
		Flow.waitUntil("加入成功", () -> ShadowToast.showedToast("加入成功"));
		String now = members(info);
		// Only the tapped contact joins: zhang appears in the list and ai does not.
		assertTrue(now, now.contains("昵称：" + zhang.getString("login")) && !now.contains(ai.getString("login")));
		// rename (an & in the name): the group and the conversation take the new name as typed
		info.findViewById(R.id.group_updatename).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("家长&" + group);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Flow.waitUntil("修改成功", () -> ShadowToast.showedToast("修改成功"));
		// Exactly one search hit for the full name shows that the server stored it with the '&'
		// intact.
		assertEquals(1, Flow.callAs(me, "mgroup.php", "act", "sel", "keywrod", "家长&" + group).getJSONArray("list").length());
		info.onBackPressed();
		// Passing back the info screen's result code and intent is what makes the conversation
		// update its title.
		shadowOf(chat).receiveResult(asked[0], shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		assertEquals("家长&" + group, title.getText().toString());
		// dissolve, confirmed in the bottom popup: the conversation closes, the group is gone
		final GroupInfoActivity2 info2 = openInfo(chat, asked);
		info2.findViewById(R.id.group_closed).performClick();
		// The dissolve confirmation lives in a popup window, not a dialog, so its second button is
		// found through the latest popup.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.token_photo_popwindow_button2).performClick();
		Flow.waitUntil("解散成功", () -> info2.isFinishing());
		assertTrue(ShadowToast.showedToast("解散成功"));
		shadowOf(chat).receiveResult(asked[0], shadowOf(info2).getResultCode(), shadowOf(info2).getResultIntent());
		// Receiving the dissolve result must close the conversation.
		assertTrue(chat.isFinishing());
		// An empty search result shows that the group no longer exists on the server.
		assertEquals(0, Flow.callAs(me, "mgroup.php", "act", "sel", "keywrod", group).getJSONArray("list").length());
	}
}
