/*
 * Tests of the consult tab (MyFragment2) and the screens it opens, for students, teachers and the
 * admin reviewer: group and dialogue lists, statistics by province and city, broadcasts and their
 * review, contacts, friends and groups. Each test seeds its data straight on the stub backend with
 * Flow.register, callAs and send, with a fresh() suffix on every name so that rows from other
 * tests never match. Rows are found by their text through the adapter (row, shows, position,
 * click), dialogs are found by title (shown, confirm), and count reads PortalServer.users to get
 * the expected statistics.
 */
package com.elrinex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elrinex.Flow;
import com.elrinex.adapter.WaitQunTongZhiAdapter;
import com.elrinex.school.AddFriendActivity;
import com.elrinex.school.CityTJActivity2;
import com.elrinex.school.ConsultationQZActivity;
import com.elrinex.school.ConversationActivity;
import com.elrinex.school.DialogueActivity;
import com.elrinex.school.MailListActivity;
import com.elrinex.school.MainActivity2;
import com.elrinex.school.PCSendMSGActivity;
import com.elrinex.school.QunMsgActivity;
import com.elrinex.school.StuInfoActivity2;
import com.elrinex.school.StuListActivity;
import com.elrinex.school.TeachListActivity;
import com.elrinex.school.TeacherInfoActivity2;
import com.elrinex.util.Utils;
import com.king.school.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class MyFragment2Test {
	/**
	 * "139" followed by the last 8 decimal digits of nanoTime gives an 11-character number, such
	 * as "139" + "04812765". It serves both as a mobile and as a name suffix.
	 */
	static String fresh() {
		String n = String.valueOf(System.nanoTime());
		return "139" + n.substring(n.length() - 8);
	}

	/** The passed notices someone sees, as text. */
	static String passed(JSONObject who) throws Exception {
		// Asks noticelist.php for up to 50 passed notices as that user and returns the whole JSON
		// as text, so callers can test with contains.
		return Flow.callAs(who, "noticelist.php", "ispass", "pass", "size", "50").toString();
	}

	static MyFragment2 consult(MainActivity2 main) {
		// The cast throws if main_container holds any other fragment, so callers use it only once
		// the consult screen is showing.
		return (MyFragment2) main.fManager.findFragmentById(R.id.main_container);
	}

	/** The app's start, then a login from the consult tab, back on the consult screen. */
	static MainActivity2 consultAs(String mobile) throws Exception {
		final MainActivity2 main = Flow.start();
		main.findViewById(R.id.second_pager).performClick();
		Flow.typeAndLogin(main, mobile, "123456");
		Flow.waitUntil("the consult screen", () -> main.fManager.findFragmentById(R.id.main_container) instanceof MyFragment2
				&& consult(main).getView() != null);
		return main;
	}

	/** The row of a list (built by its adapter as the list builds it) that shows the given text. */
	static View row(ListView lv, String text) {
		// Each row is built afresh with getView(i, null, lv) and no convert view, so the search
		// does not depend on which rows the ListView has laid out. A null adapter counts as empty.
		// The first matching row wins, and an AssertionError is thrown when none matches.
		ListAdapter a = lv.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			View v = a.getView(i, null, lv);
			if (Flow.texts(v).contains(text)) {
				return v;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	static boolean shows(ListView lv, String text) {
		// Turns row's AssertionError into false, so the lookup can serve as a waitUntil condition
		// that is retried until the row appears.
		try {
			row(lv, text);
			return true;
		} catch (AssertionError e) {
			return false;
		}
	}

	@Test
	public void studentConsultListGroupsNoticesAndDialogues() throws Exception {
		String n = fresh();
		JSONObject teacher = Flow.register("3", "t" + n);
		JSONObject student = Flow.register("1", "s" + n);
		String gid = "";
		// Four level-3 groups are created. gid ends up holding the id of the last one, "_4", which
		// is the group joined below.
		for (int i = 1; i <= 4; i++) {
			gid = Flow.callAs(teacher, "mgroup.php", "act", "add", "name", "公共" + n + "_" + i, "level", "3").getString("gid");
		}
		Flow.send(teacher, "1", student.getString("user"), "你好" + n);
		// An admin session obtained directly from login.php, with the hashed password, sends the
		// broadcast notice.
		JSONObject admin = Flow.call("login.php", "mobile", "13900000001", "password", Flow.hash("123456"));
		Flow.send(admin, "4", "1", "通知" + n);

		final MainActivity2 main = consultAs(student.getString("mobile"));
		final View v = consult(main).getView();
		final ListView list = (ListView) v.findViewById(R.id.list_student_consultation);
		Flow.waitUntil("the consult list", () -> shows(list, "t" + n));

		// a teacher row opens his profile
		row(list, "t" + n).findViewById(R.id.consultation_rlrl).performClick();
		Intent profile = Flow.started(com.elrinex.school.TeacherInfoActivity2.class);
		assertEquals(teacher.getString("user"), profile.getStringExtra("id"));

		// a group row joins the group and opens its conversation
		row(list, "公共" + n + "_4").findViewById(R.id.consultation_rlrl).performClick();
		Intent chat = Flow.started(ConversationActivity.class);
		assertEquals(gid, chat.getStringExtra("yourid"));
		// isuser "0" marks a group conversation, and yourid holds the group's gid.
		assertEquals("0", chat.getStringExtra("isuser"));

		// "more" under the public groups opens all groups of that level, the joined one now with 2 members
		row(list, "公共" + n + "_2").findViewById(R.id.loading_more).performClick();
		ConsultationQZActivity qz = Flow.openStarted(ConsultationQZActivity.class);
		final ListView qzList = (ListView) qz.findViewById(R.id.consul_qz_list);
		Flow.waitUntil("the groups of the level", () -> shows(qzList, "公共" + n + "_1"));
		// The group joined through row "_4" now reports "2人": its creator and the student.
		assertTrue(Flow.texts(row(qzList, "公共" + n + "_4")).contains("2人"));

		// notices: the passed broadcast, its detail popup
		v.findViewById(R.id.btn_student_xx).performClick();
		final ListView notices = (ListView) v.findViewById(R.id.list_student_msg);
		Flow.waitUntil("the notices", () -> shows(notices, "通知" + n));
		row(notices, "通知" + n).performClick();
		// The notice opens as a PopupWindow, taken as the latest one the application's shadow
		// recorded.
		View popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertTrue(Flow.texts(popup).contains("通知" + n));

		// dialogues: the teacher who wrote, a row opens the conversation with him
		v.findViewById(R.id.btn_student_right_dh).performClick();
		DialogueActivity d = Flow.openStarted(DialogueActivity.class);
		final ListView dl = (ListView) d.findViewById(R.id.dialogue_consultation);
		Flow.waitUntil("the dialogues", () -> shows(dl, "你好" + n));
		row(dl, "你好" + n).performClick();
		assertEquals(teacher.getString("user"), Flow.started(ConversationActivity.class).getStringExtra("yourid"));
	}

	/**
	 * Uses the same fresh row building as row, but returns the index of the first matching row.
	 */
	static int position(ListView lv, String text) {
		ListAdapter a = lv.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			if (Flow.texts(a.getView(i, null, lv)).contains(text)) {
				return i;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	static void click(ListView lv, String text) {
		int i = position(lv, text);
		// performItemClick passes i both as the position and as the id, so listeners reading
		// either one get the same index.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
	}

	/** Taps the positive button of the showing alert dialog of that title. */
	static void confirm(String title) {
		// Throws a NullPointerException if no showing dialog has that title.
		shown(title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The showing alert dialog of that title, or null. */
	static android.app.AlertDialog shown(String title) {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			// ProgressDialog extends AlertDialog, so it is excluded explicitly and a loading
			// spinner can never be the match. Titles go through String.valueOf, so a null title
			// compares as "null".
			if (d instanceof android.app.AlertDialog && d.isShowing() && !(d instanceof android.app.ProgressDialog)
					&& title.equals(String.valueOf(org.robolectric.Shadows.shadowOf((android.app.AlertDialog) d).getTitle()))) {
				return (android.app.AlertDialog) d;
			}
		}
		return null;
	}

	/**
	 * Counts stub-backend users whose cid equals the given one, keeping teachers (admin "1") when
	 * teachers is true and everyone else otherwise. For example, two teachers and three students
	 * in 110105 give 2 and 3.
	 */
	static int count(String cid, boolean teachers) {
		int n = 0;
		for (JSONObject u : PortalServer.users.values()) {
			if (cid.equals(u.optString("cid")) && "1".equals(u.optString("admin")) == teachers) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void teacherStatsListsProfilesAddFriendAndChat() throws Exception {
		String n = fresh();
		// in 朝阳区, where no other test registers, so the first page of its students holds them
		JSONObject student = Flow.register("1", "s" + n, "s" + n, "11", "110105");
		JSONObject teacher = Flow.register("3", "t" + n, "t" + n, "11", "110105");
		// If both counts were equal, tv1 and tv2 showing swapped values would still pass, so an
		// extra student makes the counts differ.
		if (count("110105", true) == count("110105", false)) {
			Flow.register("1", "s2" + n, "s2" + n, "11", "110105"); // the two counts must differ to tell their fields apart
		}
		final MainActivity2 main = consultAs("13900000001");
		final View v = consult(main).getView();
		v.findViewById(R.id.btn_stu).performClick();
		final ListView provinces = (ListView) v.findViewById(R.id.list_zhaosheng);
		Flow.waitUntil("the province stats", () -> shows(provinces, "北京"));
		// The "全部用户" row for the admin carries the hint for sending to everyone; a level-one
		// teacher does not get this row.
		assertTrue(Flow.texts(row(provinces, "全部用户")).contains("左滑发送全部通知"));

		// province -> its cities, each with its teacher and user counts in their own fields
		row(provinces, "北京").findViewById(R.id.my_address_item_front).performClick();
		Intent cities = Flow.started(CityTJActivity2.class);
		assertEquals("11", cities.getStringExtra("pid"));
		CityTJActivity2 city = Flow.open(CityTJActivity2.class, cities);
		final ListView cl = (ListView) city.findViewById(R.id.lv);
		Flow.waitUntil("the city stats", () -> shows(cl, "朝阳区"));
		View chaoyang = row(cl, "朝阳区");
		// pritj_number_tv1 must show the teacher count and pritj_number_tv2 the user count, each
		// followed by "人".
		assertEquals(count("110105", true) + "人", ((TextView) chaoyang.findViewById(R.id.pritj_number_tv1)).getText());
		assertEquals(count("110105", false) + "人", ((TextView) chaoyang.findViewById(R.id.pritj_number_tv2)).getText());

		// city -> its students -> a profile: add friend (once), chat
		chaoyang.findViewById(R.id.my_address_item_front).performClick();
		StuListActivity sl = Flow.openStarted(StuListActivity.class);
		final ListView students = (ListView) sl.findViewById(R.id.lv);
		Flow.waitUntil("the students", () -> shows(students, "s" + n));
		click(students, "s" + n);
		StuInfoActivity2 info = Flow.openStarted(StuInfoActivity2.class);
		Flow.waitUntil("the student's profile", () -> Flow.texts(info.getWindow().getDecorView()).contains("s" + n));
		info.findViewById(R.id.info_btn_addf_student).performClick();
		confirm("是否添加好友？");
		Flow.waitUntil("the friend added", () -> ShadowToast.showedToast("添加成功"));
		// A second add for the same student, confirmed again, is refused by the backend with
		// "已经是好友".
		info.findViewById(R.id.info_btn_addf_student).performClick();
		confirm("是否添加好友？");
		Flow.waitUntil("a second add refused", () -> ShadowToast.showedToast("已经是好友"));
		info.findViewById(R.id.info_btn_ltmsg_student).performClick();
		assertEquals(student.getString("user"), Flow.started(ConversationActivity.class).getStringExtra("yourid"));

		// the keyword search for teachers -> a teacher's profile -> chat
		v.findViewById(R.id.btn_tea).performClick();
		((TextView) v.findViewById(R.id.et_keyword)).setText("t" + n);
		v.findViewById(R.id.sousou_ll).performClick();
		TeachListActivity tl = Flow.openStarted(TeachListActivity.class);
		final ListView teachers = (ListView) tl.findViewById(R.id.lv);
		Flow.waitUntil("the teachers found", () -> shows(teachers, "t" + n));
		click(teachers, "t" + n);
		TeacherInfoActivity2 ti = Flow.openStarted(TeacherInfoActivity2.class);
		Flow.waitUntil("the teacher's profile", () -> Flow.texts(ti.getWindow().getDecorView()).contains("t" + n));
		// Clears earlier toasts so that the "添加成功" already shown for the student cannot satisfy
		// the wait for the teacher.
		ShadowToast.reset();
		ti.findViewById(R.id.info_btn_addf).performClick();
		confirm("是否添加好友？");
		Flow.waitUntil("the teacher added as friend", () -> ShadowToast.showedToast("添加成功"));
		ti.findViewById(R.id.info_btn_ltmsg).performClick();
		assertEquals(teacher.getString("user"), Flow.started(ConversationActivity.class).getStringExtra("yourid"));
	}

	@Test
	public void broadcastToAProvinceReachesItsUsers() throws Exception {
		String n = fresh();
		// here uses register's default place, while elsewhere is registered with "31" and
		// "310101". The broadcast to "11" must reach only the first.
		JSONObject here = Flow.register("1", "s" + n);
		JSONObject elsewhere = Flow.register("1", "e" + n, "e" + n, "31", "310101");
		final MainActivity2 main = consultAs("13900000001");
		final ListView provinces = (ListView) consult(main).getView().findViewById(R.id.list_zhaosheng);
		Flow.waitUntil("the province stats", () -> shows(provinces, "北京"));
		// The province row's pritj_item_action_4 opens PCSendMSGActivity with isuser "2" and
		// yourid set to the province id "11".
		row(provinces, "北京").findViewById(R.id.pritj_item_action_4).performClick();
		Intent send = Flow.started(PCSendMSGActivity.class);
		assertEquals("2", send.getStringExtra("isuser"));
		assertEquals("11", send.getStringExtra("yourid"));
		PCSendMSGActivity pc = Flow.open(PCSendMSGActivity.class, send);
		assertEquals("发送给全省用户", ((TextView) pc.findViewById(R.id.pc_pcseng_msg_title)).getText().toString());
		// An empty submit is refused at once with "请输入内容", so the toast can be checked without
		// waiting.
		pc.findViewById(R.id.pc_pcseng_msg_submit).performClick();
		assertTrue(ShadowToast.showedToast("请输入内容"));
		((TextView) pc.findViewById(R.id.pc_pcseng_msg_edit)).setText("全省" + n);
		pc.findViewById(R.id.pc_pcseng_msg_submit).performClick();
		Flow.waitUntil("the broadcast sent", () -> ShadowToast.showedToast("发送成功") && pc.isFinishing());
		assertTrue(passed(here).contains("全省" + n));
		assertFalse(passed(elsewhere).contains("全省" + n));
	}

	@Test
	public void reviewerPassesAndRefusesPendingNotices() throws Exception {
		String n = fresh();
		JSONObject student = Flow.register("1", "s" + n);
		JSONObject newTeacher = Flow.register("3", "t" + n);
		// A newly registered teacher's city notices go into review, so the student does not see
		// them among the passed ones yet.
		Flow.send(newTeacher, "3", "110108", "甲" + n);
		Flow.send(newTeacher, "3", "110108", "乙" + n);
		assertFalse(passed(student).contains("甲" + n));

		final MainActivity2 main = consultAs("13900000001");
		final View v = consult(main).getView();
		v.findViewById(R.id.btn_teacher_xx).performClick();
		v.findViewById(R.id.wait_send).performClick();
		final ListView pending = (ListView) v.findViewById(R.id.list_wait_sh);
		Flow.waitUntil("the pending notices", () -> shows(pending, "甲" + n) && shows(pending, "乙" + n));

		// waittz_item_action_4 passes a notice and waittz_item_action_5 refuses one. Each action
		// must also take its own row off the pending list.
		row(pending, "甲" + n).findViewById(R.id.waittz_item_action_4).performClick();
		Flow.waitUntil("the pass done", () -> ShadowToast.showedToast("审核通过成功") && !shows(pending, "甲" + n));
		row(pending, "乙" + n).findViewById(R.id.waittz_item_action_5).performClick();
		Flow.waitUntil("the refusal done", () -> ShadowToast.showedToast("审核不通过成功") && !shows(pending, "乙" + n));

		final ListView tabs = (ListView) v.findViewById(R.id.teacher_group_lv);
		// The same teacher_group_lv list shows the passed tab (already_send) and the refused tab
		// (wait_send_no) in turn.
		v.findViewById(R.id.already_send).performClick();
		Flow.waitUntil("the passed tab", () -> shows(tabs, "甲" + n));
		assertFalse(shows(tabs, "乙" + n));
		v.findViewById(R.id.wait_send_no).performClick();
		Flow.waitUntil("the refused tab", () -> shows(tabs, "乙" + n));
		assertFalse(shows(tabs, "甲" + n));
		assertTrue(passed(student).contains("甲" + n));
		assertFalse(passed(student).contains("乙" + n));
	}

	/** 添加好友 for someone added meanwhile: the refusal closes the dialog and says so; so does a lost network. */
	@Test
	public void aRefusedOrFailedFriendAddClosesTheDialog() throws Exception {
		String n = fresh();
		JSONObject me = Flow.register("3", "me" + n);
		JSONObject stranger = Flow.register("1", "x" + n);
		Flow.send(stranger, "1", me.getString("user"), "加我" + n);
		final MainActivity2 main = consultAs(me.getString("mobile"));
		consult(main).getView().findViewById(R.id.btn_teacher_left_lxr).performClick();
		MailListActivity mail = Flow.openStarted(MailListActivity.class);
		mail.findViewById(R.id.maillist_newaddview).performClick();
		AddFriendActivity add = Flow.openStarted(AddFriendActivity.class);
		final ListView al = (ListView) add.findViewById(R.id.addlistview);
		// AddFriendActivity.Loaddialog is a static field, read here to wait until its loading
		// dialog has closed.
		Flow.waitUntil("the people who wrote", () -> shows(al, "x" + n) && !AddFriendActivity.Loaddialog.isShowing());
		// meanwhile he is added from elsewhere in the app (his profile's 加好友), in the same login
		Flow.callAs(new JSONObject().put("user", me.getString("user")).put("token", Utils.getString(add, "token", "")),
				"friend.php", "act", "add", "flist", stranger.getString("user"));
		row(al, "x" + n).findViewById(R.id.btn_add).performClick();
		Flow.waitUntil("the refusal", () -> ShadowToast.showedToast("添加失败") && !AddFriendActivity.Loaddialog.isShowing());
		// After the refusal the stranger's row stays on the list.
		assertTrue(shows(al, "x" + n));

		// Cleared because the failure below must show the same "添加失败" toast again.
		ShadowToast.reset();
		String base = Utils.getString(add, "baseurl", "");
		// An address with no backend makes the add request fail, and that failure must also close
		// the loading dialog.
		Utils.saveString(add, "baseurl", "http://127.0.0.1:1/");
		row(al, "x" + n).findViewById(R.id.btn_add).performClick();
		Flow.waitUntil("the failure", () -> ShadowToast.showedToast("添加失败") && !AddFriendActivity.Loaddialog.isShowing());
		Utils.saveString(add, "baseurl", base);
		assertFalse(base.isEmpty());
	}

	/** A notice's popup closed by the back key: the next notice tapped opens a popup of its own. */
	@Test
	public void theNextNoticeTappedShowsItsOwnPopup() throws Exception {
		String n = fresh();
		JSONObject student = Flow.register("1", "s" + n);
		JSONObject admin = Flow.call("login.php", "mobile", "13900000001", "password", Flow.hash("123456"));
		Flow.send(admin, "4", "1", "一号通知" + n);
		Flow.send(admin, "4", "1", "二号通知" + n);
		final MainActivity2 main = consultAs(student.getString("mobile"));
		final View v = consult(main).getView();
		v.findViewById(R.id.btn_student_xx).performClick();
		final ListView notices = (ListView) v.findViewById(R.id.list_student_msg);
		Flow.waitUntil("the notices", () -> shows(notices, "一号通知" + n) && shows(notices, "二号通知" + n));
		row(notices, "一号通知" + n).performClick();
		PopupWindow first = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(Flow.texts(first.getContentView()).contains("一号通知" + n));
		first.dismiss(); // the back key
		row(notices, "二号通知" + n).performClick();
		View second = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertTrue(Flow.texts(second), Flow.texts(second).contains("二号通知" + n));
	}

	/** Waits until the review requests under way (the pending list's worker threads) have their answers, the screen not run meanwhile. */
	static void answered() throws InterruptedException {
		// Joins every live thread whose class name starts with WaitQunTongZhiAdapter's name,
		// waiting up to 15 seconds each. The main looper is not run meanwhile, so the answers stay
		// queued until the next wait.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().startsWith(WaitQunTongZhiAdapter.class.getName())) {
				t.join(15000);
			}
		}
	}

	/** Two notices passed before the screen handles the first answer: each answer takes its own notice off the list. */
	@Test
	public void twoPassesAnsweredTogetherTakeOffTheirOwnNotices() throws Exception {
		String n = fresh();
		JSONObject newTeacher = Flow.register("3", "t" + n);
		String[] texts = { "甲" + n, "乙" + n, "丙" + n };
		for (String t : texts) {
			Flow.send(newTeacher, "3", "110108", t);
		}
		final MainActivity2 main = consultAs("13900000001");
		final View v = consult(main).getView();
		v.findViewById(R.id.btn_teacher_xx).performClick();
		v.findViewById(R.id.wait_send).performClick();
		final ListView pending = (ListView) v.findViewById(R.id.list_wait_sh);
		Flow.waitUntil("the pending notices", () -> shows(pending, texts[0]) && shows(pending, texts[1]) && shows(pending, texts[2]));
		// Orders texts by their current row index, so that texts[0] is the upper row. The indices
		// are small, so subtracting them cannot overflow.
		java.util.Arrays.sort(texts, (a, b) -> position(pending, a) - position(pending, b));

		// the upper row passed and answered, then the next row passed and answered, both handled after
		row(pending, texts[0]).findViewById(R.id.waittz_item_action_4).performClick();
		answered();
		row(pending, texts[1]).findViewById(R.id.waittz_item_action_4).performClick();
		answered();
		Flow.waitUntil("the passes done", () -> !shows(pending, texts[0]) && !shows(pending, texts[1]));
		assertTrue(shows(pending, texts[2]));
	}

	@Test
	public void contactsSortFilterOpenDeleteGroupsAndAddFriend() throws Exception {
		String n = fresh();
		JSONObject me = Flow.register("3", "me" + n);
		String[] names = { "王" + n, "bob" + n, "安" + n };
		String[] ids = new String[3];
		for (int i = 0; i < 3; i++) {
			ids[i] = Flow.register("1", names[i]).getString("user");
			Flow.callAs(me, "friend.php", "act", "add", "flist", ids[i]);
		}
		JSONObject stranger = Flow.register("1", "x" + n);
		Flow.send(stranger, "1", me.getString("user"), "加我" + n);

		final MainActivity2 main = consultAs(me.getString("mobile"));
		consult(main).getView().findViewById(R.id.btn_teacher_left_lxr).performClick();
		MailListActivity mail = Flow.openStarted(MailListActivity.class);
		final ListView lv = (ListView) mail.findViewById(R.id.maillist_list_con);
		Flow.waitUntil("the contacts", () -> shows(lv, names[0]) && shows(lv, names[1]) && shows(lv, names[2]));
		// The order 安, bob, 王, together with the "wang" filter matching 王, shows rows sorted and
		// filtered by a Latin spelling of the name.
		assertTrue(position(lv, "安" + n) < position(lv, "bob" + n) && position(lv, "bob" + n) < position(lv, "王" + n));
		((TextView) mail.findViewById(R.id.maillist_filter_edit)).setText("wang");
		assertEquals(1, lv.getAdapter().getCount());
		assertTrue(shows(lv, "王" + n));
		((TextView) mail.findViewById(R.id.maillist_filter_edit)).setText("");
		// Clearing the filter brings back all three friends.
		assertEquals(3, lv.getAdapter().getCount());

		// a row opens the conversation; a long press deletes the friend
		click(lv, "bob" + n);
		assertEquals(ids[1], Flow.started(ConversationActivity.class).getStringExtra("yourid"));
		int w = position(lv, "王" + n);
		// The long-click listener is called directly with a freshly built row, using the row's
		// index as both position and id.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(w, null, lv), w, w);
		confirm("删除联系人");
		Flow.waitUntil("the friend deleted", () -> ShadowToast.showedToast("删除成功") && !shows(lv, "王" + n));

		// add friend: the stranger who wrote, added; back on the contacts he shows
		mail.findViewById(R.id.maillist_newaddview).performClick();
		AddFriendActivity add = Flow.openStarted(AddFriendActivity.class);
		final ListView al = (ListView) add.findViewById(R.id.addlistview);
		Flow.waitUntil("the people who wrote", () -> shows(al, "x" + n));
		row(al, "x" + n).findViewById(R.id.btn_add).performClick();
		Flow.waitUntil("the stranger added", () -> ShadowToast.showedToast("添加成功") && !shows(al, "x" + n));
		// Delivers a result from AddFriendActivity to the contacts screen, with request code 0 and
		// no data, which makes it show the newly added stranger.
		org.robolectric.Shadows.shadowOf(mail).receiveResult(new Intent(mail, AddFriendActivity.class), 0, null);
		assertTrue(shows(lv, "x" + n));

		// groups: a teacher creates one, it is listed and opens its conversation
		mail.findViewById(R.id.btn_qun).performClick();
		QunMsgActivity qun = Flow.openStarted(QunMsgActivity.class);
		final ListView ql = (ListView) qun.findViewById(R.id.lv);
		Flow.waitUntil("the groups", () -> ql.getAdapter() != null);
		qun.findViewById(R.id.btn_addq).performClick();
		android.app.AlertDialog ask = shown("请输入群名称");
		((TextView) org.robolectric.Shadows.shadowOf(ask).getView()).setText("群" + n);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Flow.waitUntil("the new group", () -> shows(ql, "群" + n));
		// a second group is listed beside the first
		qun.findViewById(R.id.btn_addq).performClick();
		ask = shown("请输入群名称");
		((TextView) org.robolectric.Shadows.shadowOf(ask).getView()).setText("家" + n);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Flow.waitUntil("both groups", () -> shows(ql, "家" + n) && shows(ql, "群" + n));
		click(ql, "群" + n);
		assertEquals("0", Flow.started(ConversationActivity.class).getStringExtra("isuser"));

		// what the backend now holds: a new contacts screen syncs from it
		MailListActivity again = Flow.open(MailListActivity.class, null);
		final ListView lv2 = (ListView) again.findViewById(R.id.maillist_list_con);
		Flow.waitUntil("the synced contacts", () -> lv2.getAdapter().getCount() == 3 && shows(lv2, "x" + n)
				&& shows(lv2, "安" + n) && shows(lv2, "bob" + n));
	}

	@Test
	public void levelOneTeachersCityBroadcastWaitsForReview() throws Exception {
		String n = fresh();
		JSONObject student = Flow.register("1", "s" + n);
		JSONObject teacher = Flow.register("3", "t" + n);
		final MainActivity2 main = consultAs(teacher.getString("mobile"));
		final View v = consult(main).getView();
		final ListView provinces = (ListView) v.findViewById(R.id.list_zhaosheng);
		Flow.waitUntil("the province stats", () -> shows(provinces, "北京"));
		// A level-one teacher gets no "全部用户" row, unlike the admin.
		assertFalse(shows(provinces, "全部用户"));
		row(provinces, "北京").findViewById(R.id.my_address_item_front).performClick();
		CityTJActivity2 city = Flow.openStarted(CityTJActivity2.class);
		final ListView cl = (ListView) city.findViewById(R.id.lv);
		Flow.waitUntil("the city stats", () -> shows(cl, "海淀区"));
		row(cl, "海淀区").findViewById(R.id.pritj_item_action_4).performClick();
		Intent send = Flow.started(PCSendMSGActivity.class);
		// A city broadcast carries isuser "3" and the city code as yourid.
		assertEquals("3", send.getStringExtra("isuser"));
		assertEquals("110108", send.getStringExtra("yourid"));
		PCSendMSGActivity pc = Flow.open(PCSendMSGActivity.class, send);
		((TextView) pc.findViewById(R.id.pc_pcseng_msg_edit)).setText("全市" + n);
		pc.findViewById(R.id.pc_pcseng_msg_submit).performClick();
		Flow.waitUntil("the broadcast sent", () -> ShadowToast.showedToast("发送成功"));

		v.findViewById(R.id.btn_teacher_xx).performClick();
		final ListView tabs = (ListView) v.findViewById(R.id.teacher_group_lv);
		v.findViewById(R.id.wait_send).performClick();
		Flow.waitUntil("his pending notice", () -> shows(tabs, "全市" + n));
		v.findViewById(R.id.already_send).performClick();
		// The notice stays off the passed tab and out of the student's passed notices until a
		// reviewer passes it.
		Flow.waitUntil("the passed tab", () -> !shows(tabs, "全市" + n));
		assertFalse(passed(student).contains("全市" + n));
	}

	@Test
	public void expiredLoginAsksToLogInAgain() throws Exception {
		String n = fresh();
		JSONObject student = Flow.register("1", "s" + n);
		final MainActivity2 main = consultAs(student.getString("mobile"));
		// A fresh login.php for the same mobile makes the backend stop accepting the token the app
		// holds.
		Flow.call("login.php", "mobile", student.getString("mobile"), "password", Flow.hash("123456")); // logged in elsewhere
		consult(main).getView().findViewById(R.id.btn_student_xx).performClick();
		Flow.waitUntil("the expired-login question", () -> shown("登陆过期！请重新登陆。") != null);
		confirm("登陆过期！请重新登陆。");
		Flow.waitUntil("the login screen", () -> main.fManager.findFragmentById(R.id.main_container) instanceof LoginFragment);
		assertFalse(Utils.haslogin(main));
	}

	@Test
	public void groupsOfALevelPageOnFromTheFooter() throws Exception {
		String n = fresh();
		JSONObject teacher = Flow.register("3", "t" + n);
		JSONObject student = Flow.register("1", "s" + n);
		// Twelve level-4 groups are created, "_10" to "_21", in that order.
		for (int i = 10; i <= 21; i++) {
			Flow.callAs(teacher, "mgroup.php", "act", "add", "name", "自由" + n + "_" + i, "level", "4");
		}
		final MainActivity2 main = consultAs(student.getString("mobile"));
		final ListView list = (ListView) consult(main).getView().findViewById(R.id.list_student_consultation);
		Flow.waitUntil("the consult list", () -> shows(list, "自由" + n + "_19"));
		row(list, "自由" + n + "_19").findViewById(R.id.loading_more).performClick();
		ConsultationQZActivity qz = Flow.openStarted(ConsultationQZActivity.class);
		final ListView qzList = (ListView) qz.findViewById(R.id.consul_qz_list);
		// The first page holds the newest ten, "_21" down to "_12", so "_11" is not there yet.
		Flow.waitUntil("the first page", () -> shows(qzList, "自由" + n + "_12"));
		assertFalse(shows(qzList, "自由" + n + "_11"));
		// The last adapter row is the footer, and clicking it loads the next page with "_11" and
		// "_10".
		qzList.getAdapter().getView(qzList.getAdapter().getCount() - 1, null, qzList).performClick();
		Flow.waitUntil("the next page", () -> shows(qzList, "自由" + n + "_10"));
		// Every row with text must occur once, so the next page is appended without repeating the
		// first. Rows with empty text are skipped.
		java.util.Set<String> seen = new java.util.HashSet<String>();
		for (int i = 0; i < qzList.getAdapter().getCount(); i++) {
			String t = Flow.texts(qzList.getAdapter().getView(i, null, qzList));
			assertTrue(t, t.isEmpty() || seen.add(t));
		}
	}

	/**
	 * The groups screen (contacts, then 群): the next page from the footer and the list reloaded after a new group join
	 * the shown list on the UI thread only; a new group's name with an & and a space is created as typed. A next page
	 * still loading when the screen comes back is dropped: the list starts again from the newest ten.
	 */
	@Test
	public void groupsScreenListChangesOnTheUiThreadAndNamesStayAsTyped() throws Exception {
		String n = fresh();
		JSONObject me = Flow.register("3", "me" + n, "me" + n, "31", "310115");
		// Eleven groups, "组1" to "组11", so the first page of ten ends at "组2" and "组1" needs the
		// next page.
		for (int i = 1; i <= 11; i++) {
			Flow.callAs(me, "mgroup.php", "act", "add", "name", "组" + i + "_" + n);
		}
		final MainActivity2 main = consultAs(me.getString("mobile"));
		consult(main).getView().findViewById(R.id.btn_teacher_left_lxr).performClick();
		MailListActivity mail = Flow.openStarted(MailListActivity.class);
		mail.findViewById(R.id.btn_qun).performClick();
		// The activity is built with a controller from the intent that the 群 button started, so
		// that it can be paused and resumed.
		org.robolectric.android.controller.ActivityController<QunMsgActivity> shown = org.robolectric.Robolectric
				.buildActivity(QunMsgActivity.class, Flow.started(QunMsgActivity.class)).setup();
		QunMsgActivity qun = shown.get();
		final ListView ql = (ListView) qun.findViewById(R.id.lv);
		Flow.waitUntil("the newest ten groups", () -> shows(ql, "组2_" + n));
		// A snapshot of the threads before the click lets appWorking tell which app work began
		// afterwards.
		java.util.Set<Thread> before = new java.util.HashSet<Thread>(Thread.getAllStackTraces().keySet());
		ql.getAdapter().getView(ql.getAdapter().getCount() - 1, null, ql).performClick();
		// The pause and resume happen while the next page is still loading, and the page arriving
		// late must be dropped.
		shown.pause().resume();
		long end = System.currentTimeMillis() + 15000;
		// Polls for up to 15 seconds, every 10 ms, while appWorking reports app work begun after
		// the snapshot. Idling the looper afterwards delivers any late answer.
		while (com.elrinex.school.ConversationActivityTest.appWorking(before) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		// Still 11 rows with "组2" present, so the late page was not appended to the list.
		assertEquals(11, ql.getAdapter().getCount());
		assertTrue(shows(ql, "组2_" + n));
		com.elrinex.school.ConversationActivityTest.answerWhileTheListWaits(ql,
				() -> ql.getAdapter().getView(ql.getAdapter().getCount() - 1, null, ql).performClick());
		Flow.waitUntil("the next page", () -> shows(ql, "组1_" + n));

		qun.findViewById(R.id.btn_addq).performClick();
		final android.app.AlertDialog ask = shown("请输入群名称");
		((TextView) org.robolectric.Shadows.shadowOf(ask).getView()).setText("家长&老师 " + n);
		com.elrinex.school.ConversationActivityTest.answerWhileTheListWaits(ql,
				() -> ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		Flow.waitUntil("the new group", () -> shows(ql, "家长&老师 " + n));
		JSONObject now = new JSONObject().put("user", Utils.getString(main, "userid", "")).put("token", Utils.getString(main, "token", ""));
		// Searching the backend for exactly that name (the parameter key is "keywrod" as written)
		// must return one group, which shows the name was stored as typed.
		assertEquals(1, Flow.callAs(now, "mgroup.php", "act", "sel", "keywrod", "家长&老师 " + n).getJSONArray("list").length());
	}
}
