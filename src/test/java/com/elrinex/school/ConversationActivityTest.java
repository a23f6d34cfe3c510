/*
 * Robolectric tests of the chat screens against the stub server. A helper registers a fresh
 * teacher and student, gives the teacher an avatar over HTTP, and walks the student from the
 * consult list through the teacher's profile into ConversationActivity. Text, picture and voice
 * sends go through the screen's own controls. The gallery is answered by a test ContentProvider,
 * the camera and the picker by Robolectric's activity-result shadows, and the microphone by a file
 * written to the cache directory. Lists are read either as rendered row texts or as the Msg items
 * their adapters hold. answerWhileTheListWaits checks that a load changes a shown list only by way
 * of the UI thread, and the last test uses DBManage directly.
 */
package com.elrinex.school;

import static com.elrinex.Flow.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrinex.Flow;
import com.elrinex.adapter.MsgListItem;
import com.elrinex.bean.Msg;
import com.elrinex.fragment.MeInfoFragment;
import com.elrinex.fragment.MyFragment2;
import com.elrinex.sqlite.DBManage;
import com.elrinex.util.Const;
import com.elrinex.util.Utils;
import com.king.school.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubserver.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {

	public static String unique() {
		// Returns the last eight decimal digits of System.nanoTime(). Leading zeros vanish in the
		// conversion, so the suffix can be shorter than eight digits.
		return String.valueOf(System.nanoTime() % 100000000L);
	}

	/** The rows' texts of a list, as its adapter makes them. */
	static String rows(ListView lv) {
		// Rows are rendered fresh and joined with "|\n" into one string, which can be searched or
		// printed in a failure message.
		StringBuilder sb = new StringBuilder();
		Adapter a = lv.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			sb.append(Flow.texts(a.getView(i, null, lv))).append("|\n");
		}
		return sb.toString();
	}

	/** Taps the row holding the text: the first view in it that listens to clicks. */
	static void tapRow(ListView lv, String text) {
		Adapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View v = a.getView(i, null, lv);
			if (Flow.texts(v).contains(text)) {
				// The tap goes to the row's own click listener, or to its first descendant that
				// has one. Rows with no listener fall back to the list's item click, with the
				// adapter's id.
				View target = clickable(v);
				if (target != null) {
					target.performClick();
				} else {
					lv.performItemClick(v, i, a.getItemId(i));
				}
				return;
			}
		}
		// The failure message lists every row's text, to show what was there instead.
		throw new AssertionError("no row with " + text + " in\n" + rows(lv));
	}

	static View clickable(View v) {
		// Depth-first: the view itself comes before its children, and the children are tried in
		// order. Returns null when nothing in the subtree has a click listener.
		if (v.hasOnClickListeners()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View c = clickable(((ViewGroup) v).getChildAt(i));
				if (c != null) {
					return c;
				}
			}
		}
		return null;
	}

	/**
	 * A fresh teacher (with an avatar) and a fresh student; the student logs in, taps the teacher in the consult
	 * tab's list, then the chat button on the teacher's profile. Returns {the conversation, teacher, student, main}.
	 */
	static Object[] studentChatsWithANewTeacher(String n) throws Exception {
		return studentChatsWithANewTeacher(n, "11", "110108");
	}

	/** The same, the two registered in the given province and city (海淀区 keeps the students other tests page through). */
	static Object[] studentChatsWithANewTeacher(String n, String province, String city) throws Exception {
		final JSONObject teacher = Flow.register("3", "师" + n, "师" + n, province, city);
		final JSONObject student = Flow.register("1", "生" + n, "生" + n, province, city);
		// The avatar is set before the student logs in. It also stores the teacher's "pic", which
		// a later test compares with the conversation's list item.
		avatar(teacher);
		final MainActivity2 main = Flow.startLoggedIn(student.getString("mobile"), "123456");
		main.findViewById(R.id.second_pager).performClick();
		// The consult list loads in the background, so the wait holds until it renders a row with
		// the teacher's login.
		Flow.waitUntil("the consult list", () -> shown(main) instanceof MyFragment2 && shown(main).getView() != null
				&& rows(consultList(main)).contains(teacher.getString("login")));
		tapRow(consultList(main), teacher.getString("login"));
		final TeacherInfoActivity2 info = Flow.openStarted(TeacherInfoActivity2.class);
		Flow.waitUntil("the teacher's profile", () -> Flow.texts(info.getWindow().getDecorView()).contains(teacher.getString("login")));
		info.findViewById(R.id.info_btn_ltmsg).performClick();
		return new Object[] { Flow.openStarted(ConversationActivity.class), teacher, student, main };
	}

	/** Logs out as a person does: the me tab, 设置, 退出登录. */
	static void logOut(final MainActivity2 main) {
		main.findViewById(R.id.thread_pager).performClick();
		Flow.waitUntil("the me screen", () -> shown(main) instanceof MeInfoFragment && shown(main).getView() != null);
		// This row opens MySettingActivity, whose logout button the next line taps.
		shown(main).getView().findViewById(R.id.me_info_school_rl5).performClick();
		Flow.openStarted(MySettingActivity.class).findViewById(R.id.btn_logout).performClick();
	}

	static ListView consultList(MainActivity2 main) {
		// Valid only while MyFragment2 is the shown fragment.
		return (ListView) shown(main).getView().findViewById(R.id.list_student_consultation);
	}

	/** Gives the user an avatar over HTTP (the me area's postpic.php). */
	static void avatar(JSONObject u) throws Exception {
		// A multipart POST straight to the stub server, outside the app, with a generated JPEG as
		// "attach" and the user's id and token as text parts.
		HttpPost post = new HttpPost(PortalServer.BASE + "postpic.php");
		MultipartEntity e = new MultipartEntity();
		e.addPart("attach", new ByteArrayBody(jpeg(), "head.jpg"));
		e.addPart("user", new StringBody(u.getString("user")));
		e.addPart("token", new StringBody(u.getString("token")));
		post.setEntity(e);
		JSONObject r = new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity()));
		// The answer's "pic" is copied into u, so later asserts can compare it with the avatar URL
		// the app shows.
		u.put("pic", r.getString("pic"));
	}

	static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank 60 by 40 bitmap compressed at quality 90 gives real JPEG bytes, both for the
		// upload and for the picked gallery file.
		Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** The messages a conversation list shows (its header left out). */
	static List<Msg> msgs(ListView lv) {
		List<Msg> l = new ArrayList<Msg>();
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			// Items that are not Msg are skipped, so index 0 is always the first message.
			if (lv.getAdapter().getItem(i) instanceof Msg) {
				l.add((Msg) lv.getAdapter().getItem(i));
			}
		}
		return l;
	}

	static String types(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (Msg m : msgs(lv)) {
			// The types are joined by spaces. After a text, two pictures and a voice note in the
			// first test, this gives "-1 0 0 1".
			sb.append(m.getType()).append(' ');
		}
		return sb.toString().trim();
	}

	/** The row view of the message of the given type, as the adapter makes it. */
	static View rowOf(ListView lv, String type) {
		// Returns the first message of that type, rendered fresh. For "0" with two pictures, that
		// is the earlier picture.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			if (o instanceof Msg && ((Msg) o).getType().equals(type)) {
				return lv.getAdapter().getView(i, null, lv);
			}
		}
		throw new AssertionError("no message of type " + type + ": " + types(lv));
	}

	/** The gallery: answers the picked picture's file path. */
	public static class Gallery extends ContentProvider {
		/**
		 * The path is static because Robolectric creates the provider itself. The test sets it
		 * before the picker result is delivered.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
			// Whatever the query asks, the answer is one row with the single MediaStore DATA
			// column, holding the set path.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	static void touch(View v, int action) {
		// All times and coordinates are zero; only the action differs between calls.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/** What the microphone would have written while the talk button was held. */
	static void microphoneWrites() throws Exception {
		// Writes to the path in Const.CATCH_DIRECTORY that the voice send reads after the button
		// is let go. The bytes begin with the AMR file header "#!AMR\n".
		Files.write(new File(Const.CATCH_DIRECTORY + "FinalAudio.amr").toPath(), "#!AMR\n voice".getBytes("UTF-8"));
	}

	/**
	 * A Runnable that may throw, so the test lambdas can call methods with checked exceptions,
	 * such as Flow.send.
	 */
	public interface Action {
		void run() throws Exception;
	}

	/** Whether a thread of the app's own that is not among those is running. */
	public static boolean appWorking(Set<Thread> those) {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Only threads whose own class lies in the app's packages count, such as anonymous
			// Thread subclasses. A plain Thread running an app Runnable has class java.lang.Thread
			// and is not seen.
			if (!those.contains(t) && t.isAlive()
					&& (t.getClass().getName().startsWith("com.elrinex.") || t.getClass().getName().startsWith("com.king."))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Does what starts a load (a tap, or a message the running poll fetches) and lets the load answer while the UI thread
	 * stands still: until its answer reaches the UI thread the list the ListView shows must not change, or the list's
	 * next layout throws "The content of the adapter has changed but ListView did not receive a notification". Compares
	 * the counts the ListView and its adapter know once the load's threads have ended (or, with none started, once its
	 * answer waits for the UI thread).
	 */
	public static void answerWhileTheListWaits(ListView lv, Action start) throws Exception {
		// Threads alive before the action are excluded, so only what start launches counts as the
		// load.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		start.run();
		// This is checked once, right after start. If the action launched an app thread, the wait
		// follows those threads; if not, the wait ends as soon as the main looper has work queued.
		boolean started = appWorking(before);
		long end = System.currentTimeMillis() + 15000;
		// The loop also stops early once the two counts differ, which the assert then reports. It
		// is capped at 15 s.
		while (lv.getCount() == lv.getAdapter().getCount() && System.currentTimeMillis() < end
				&& (started ? appWorking(before) : shadowOf(Looper.getMainLooper()).isIdle())) {
			Thread.sleep(10);
		}
		assertEquals("the shown list changed without the ListView told", lv.getCount(), lv.getAdapter().getCount());
	}

	@Test
	public void chatWithTextPictureAndVoiceSeenByTheOtherUser() throws Exception {
		final String n = unique();
		Object[] o = studentChatsWithANewTeacher(n);
		final ConversationActivity chat = (ConversationActivity) o[0];
		JSONObject teacher = (JSONObject) o[1];
		final JSONObject student = (JSONObject) o[2];
		assertEquals(teacher.getString("login"), ((TextView) chat.findViewById(R.id.title)).getText().toString());
		final ListView lv = (ListView) chat.findViewById(R.id.lv);
		// text
		((EditText) chat.findViewById(R.id.sendet)).setText("老师好" + n);
		chat.findViewById(R.id.send).performClick();
		Flow.waitUntil("the sent text", () -> rows(lv).contains("老师好" + n));
		// The edit box is emptied once the text has been sent.
		assertEquals("", ((EditText) chat.findViewById(R.id.sendet)).getText().toString());
		// a picture from the gallery
		chat.findViewById(R.id.addmore).performClick();
		chat.findViewById(R.id.btn_image).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picked = new File(chat.getCacheDir(), "picked.jpg");
		Files.write(picked.toPath(), jpeg());
		Gallery.path = picked.getPath();
		Robolectric.setupContentProvider(Gallery.class, "media");
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// "-1 0" means the text followed by the gallery picture.
		Flow.waitUntil("the gallery picture", () -> types(lv).equals("-1 0"));
		// a picture from the camera
		chat.findViewById(R.id.btn_camera).performClick();
		Intent shoot = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
		// The camera answers with a Bitmap in the "data" extra, not a file.
		shadowOf(chat).receiveResult(shoot, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888)));
		Flow.waitUntil("the camera picture", () -> types(lv).equals("-1 0 0"));
		// a voice note: hold 按住说话, speak, let go
		chat.findViewById(R.id.luyin).performClick();
		View talk = chat.findViewById(R.id.sendlunyin);
		assertEquals(View.VISIBLE, talk.getVisibility());
		touch(talk, MotionEvent.ACTION_DOWN);
		// lytips shows while the talk button is held down.
		assertEquals(View.VISIBLE, chat.findViewById(R.id.lytips).getVisibility());
		microphoneWrites();
		touch(talk, MotionEvent.ACTION_UP);
		Flow.waitUntil("the voice note", () -> types(lv).equals("-1 0 0 1"));
		chat.findViewById(R.id.btn_back).performClick();
		// Logs out through the UI, so the teacher's later login on a new start is a change of
		// user.
		logOut((MainActivity2) o[3]);

		// the teacher: consult tab -> 对话 -> the student's dialogue shows all four
		// after the log out: the me tab's login with the other user, confirming 更改用户清除原有用户数据
		final MainActivity2 main = Flow.start();
		Flow.logIn(main, teacher.getString("mobile"), "123456", true);
		main.findViewById(R.id.second_pager).performClick();
		Flow.waitUntil("the teacher's consult tab", () -> shown(main) instanceof MyFragment2 && shown(main).getView() != null);
		shown(main).getView().findViewById(R.id.btn_teacher_right_dh).performClick();
		final DialogueActivity dialogues = Flow.openStarted(DialogueActivity.class);
		final ListView dl = (ListView) dialogues.findViewById(R.id.dialogue_consultation);
		Flow.waitUntil("the student's dialogue", () -> rows(dl).contains(student.getString("login")));
		tapRow(dl, student.getString("login"));
		final ConversationActivity tchat = Flow.openStarted(ConversationActivity.class);
		final ListView tl = (ListView) tchat.findViewById(R.id.lv);
		Flow.waitUntil("the student's messages", () -> types(tl).equals("-1 0 0 1"));
		// Within one row, the sender's login comes right before the message text.
		assertTrue(rows(tl), rows(tl).contains(student.getString("login") + "\n老师好" + n));
		// the picture opens full screen
		Msg pic = msgs(tl).get(1);
		rowOf(tl, "0").findViewById(R.id.msgpic).performClick();
		Intent show = Flow.started(ImageActivity.class);
		// The full-screen intent carries the message's attachment URL in "url".
		assertEquals(pic.getAttach(), show.getStringExtra("url"));
		assertTrue(pic.getAttach().startsWith("http://app.example/upload/"));
		final ImageActivity image = Flow.open(ImageActivity.class, show);
		Flow.waitUntil("the picture", () -> ((ImageView) image.findViewById(R.id.image)).getDrawable() != null);
		// the voice note plays (the player knows the note's URL, a second long)
		Msg voice = msgs(tl).get(3);
		// Registers a 1000 ms duration for the voice URL with ShadowMediaPlayer, so playback can
		// reach its end and report it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAttach()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		rowOf(tl, "1").findViewById(R.id.labal).performClick();
		Flow.waitUntil("the voice note to play to its end", () -> ShadowToast.showedToast("加载ok") && ShadowToast.showedToast("播放完毕"));
		tchat.findViewById(R.id.btn_back).performClick();
	}

	/**
	 * After a send the conversation's list item keeps the conversation's picture (not only after a poll); the record
	 * dialog's 取消 stops the recording, so holding 按住说话 next starts a fresh one.
	 */
	@Test
	public void aSendKeepsTheListPictureAndCancelStopsTheRecording() throws Exception {
		Object[] o = studentChatsWithANewTeacher(unique());
		final ConversationActivity chat = (ConversationActivity) o[0];
		JSONObject teacher = (JSONObject) o[1];
		final ListView lv = (ListView) chat.findViewById(R.id.lv);
		((EditText) chat.findViewById(R.id.sendet)).setText("在吗");
		chat.findViewById(R.id.send).performClick();
		Flow.waitUntil("the sent text", () -> rows(lv).contains("在吗"));
		MsgListItem item = null;
		for (MsgListItem i : DBManage.getInstance(chat).getMsgList()) {
			// Keeps the last list item whose id is the teacher's user id; item stays null if there
			// is none.
			item = teacher.getString("user").equals(i.getId()) ? i : item;
		}
		assertEquals("在吗", item.getMbody());
		// The list item's picture must equal the avatar URL that postpic.php returned in avatar.
		assertEquals(teacher.getString("pic"), item.getPic());

		chat.findViewById(R.id.addmore).performClick();
		chat.findViewById(R.id.btn_record).performClick();
		AlertDialog recording = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("录音中...", shadowOf(recording).getMessage().toString());
		// The recording dialog's positive button is its 取消.
		recording.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Flow.waitUntil("取消", () -> ShadowToast.showedToast("取消"));
		// last is the file a recording leaves behind. It is written here so the test can see a new
		// recording remove it.
		File last = new File(Const.CATCH_DIRECTORY + "FinalAudio.amr");
		microphoneWrites();
		chat.findViewById(R.id.luyin).performClick();
		View talk = chat.findViewById(R.id.sendlunyin);
		touch(talk, MotionEvent.ACTION_DOWN);
		// ACTION_DOWN starts a new recording, and that must delete the file the cancelled one
		// left.
		assertFalse("a new recording clears the last file", last.exists());
		microphoneWrites();
		touch(talk, MotionEvent.ACTION_UP);
		// "-1 1" means the text and this voice note; the cancelled recording sent nothing.
		Flow.waitUntil("the voice note", () -> types(lv).equals("-1 1"));
		chat.findViewById(R.id.btn_back).performClick();
	}

	/** New messages of the other side appear by the poll, oldest first; the header opens the older ones, 10 a tap. */
	@Test
	public void olderMessagesTenPerTap() throws Exception {
		Object[] o = studentChatsWithANewTeacher(unique());
		final ConversationActivity chat = (ConversationActivity) o[0];
		JSONObject teacher = (JSONObject) o[1];
		JSONObject student = (JSONObject) o[2];
		for (int i = 1; i <= 12; i++) {
			// The twelve messages go from the teacher to the student through the server, not
			// through the UI.
			Flow.send(teacher, "1", student.getString("user"), "第" + i + "条");
		}
		final ListView lv = (ListView) chat.findViewById(R.id.lv);
		// The cursor key is the viewer's id, "+", the other user's id, then "1". Its value is the
		// mid of the newest message fetched.
		final String cursor = student.getString("user") + "+" + teacher.getString("user") + "1";
		Flow.waitUntil("the twelve messages and their cursor", () -> msgs(lv).size() == 12
				&& msgs(lv).get(11).getMid().equals(Utils.getString(chat, cursor, "")));
		assertEquals("第1条", msgs(lv).get(0).getMbody());
		assertEquals("第12条", msgs(lv).get(11).getMbody());
		// Tapping the header row opens MoreMsgActivity with the older messages.
		lv.getAdapter().getView(0, null, lv).performClick();
		final MoreMsgActivity more = Flow.openStarted(MoreMsgActivity.class);
		final ListView ml = (ListView) more.findViewById(R.id.lv);
		Flow.waitUntil("ten older messages", () -> msgs(ml).size() == 10);
		// With twelve stored, the ten before the newest are 第2条 to 第11条, and the next tap adds the
		// one left, 第1条.
		assertEquals("第2条", msgs(ml).get(0).getMbody());
		assertEquals("第11条", msgs(ml).get(9).getMbody());
		ml.getAdapter().getView(0, null, ml).performClick();
		Flow.waitUntil("the oldest message above them", () -> msgs(ml).size() == 11);
		assertEquals("第1条", msgs(ml).get(0).getMbody());
		chat.findViewById(R.id.btn_back).performClick();
	}

	/**
	 * The student has meanwhile logged in on another phone, so the server refuses what this one sends: a picture from
	 * the gallery, one from the camera and a voice note each close the wait dialog and say they failed (the voice note
	 * said 成功).
	 */
	@Test
	public void refusedPictureAndVoiceSendsCloseTheDialogAndSaySo() throws Exception {
		Object[] o = studentChatsWithANewTeacher(unique(), "31", "310115");
		final ConversationActivity chat = (ConversationActivity) o[0];
		JSONObject student = (JSONObject) o[2];
		ListView lv = (ListView) chat.findViewById(R.id.lv);
		// Status "1" from the direct login confirms that the server took the new login, which now
		// refuses this phone's session.
		assertEquals("1", Flow.call("login.php", "mobile", student.getString("mobile"), "password", Flow.hash("123456")).getString("status"));
		// a picture from the gallery
		chat.findViewById(R.id.addmore).performClick();
		chat.findViewById(R.id.btn_image).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		File picked = new File(chat.getCacheDir(), "picked.jpg");
		Files.write(picked.toPath(), jpeg());
		Gallery.path = picked.getPath();
		Robolectric.setupContentProvider(Gallery.class, "media");
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// Loaddialog is read through the class, as a static of ConversationActivity.
		Flow.waitUntil("the gallery picture's dialog to close", () -> !ConversationActivity.Loaddialog.isShowing());
		assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
		// a picture from the camera
		chat.findViewById(R.id.btn_camera).performClick();
		Intent shoot = shadowOf(chat).getNextStartedActivityForResult().intent;
		shadowOf(chat).receiveResult(shoot, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888)));
		Flow.waitUntil("the camera picture's dialog to close", () -> !ConversationActivity.Loaddialog.isShowing());
		assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
		// a voice note
		chat.findViewById(R.id.luyin).performClick();
		View talk = chat.findViewById(R.id.sendlunyin);
		touch(talk, MotionEvent.ACTION_DOWN);
		microphoneWrites();
		touch(talk, MotionEvent.ACTION_UP);
		Flow.waitUntil("the voice note's dialog to close", () -> !ConversationActivity.Loaddialog.isShowing());
		assertEquals("失败", ShadowToast.getTextOfLatestToast());
		// None of the refused sends left a message in the list.
		assertEquals("", types(lv));
		chat.findViewById(R.id.btn_back).performClick();
	}

	/**
	 * The conversation's poll ends with its screen, however the screen goes (the system closes it, the group is
	 * dissolved), not only by the back button: a message that comes after is not fetched into the local history.
	 */
	@Test
	public void thePollEndsWithTheScreen() throws Exception {
		Object[] o = studentChatsWithANewTeacher(unique(), "31", "310115");
		final ConversationActivity chat = (ConversationActivity) o[0];
		JSONObject teacher = (JSONObject) o[1];
		JSONObject student = (JSONObject) o[2];
		Utils.saveString(chat, "mloop", "1"); // the gate's poll interval (3 s), shortened
		final ListView lv = (ListView) chat.findViewById(R.id.lv);
		Flow.send(teacher, "1", student.getString("user"), "在吗");
		Flow.waitUntil("the polled message", () -> rows(lv).contains("在吗"));
		// Runs onDestroy without the back button, the other way the poll must end.
		new Instrumentation().callActivityOnDestroy(chat); // as the system ends a screen
		Thread.sleep(3500); // the poll's round under way ends
		Flow.send(teacher, "1", student.getString("user"), "还在吗");
		Thread.sleep(2500); // a poll still running would have stored it by now
		StringBuilder kept = new StringBuilder();
		// Reads the stored history of the conversation with the teacher. Only the message fetched
		// before the destroy may be there.
		for (Msg m : DBManage.getInstance(chat).getMsgaList("1", teacher.getString("user"))) {
			kept.append(m.getMbody()).append(' ');
		}
		assertEquals("在吗", kept.toString().trim());
	}

	/**
	 * The lists the chat screens show change on the UI thread only, never under a ListView while a load answers: the
	 * teacher's stranger dialogues and their second page (also in the older stranger list), a conversation's poll, the
	 * older messages and their next ten.
	 */
	@Test
	public void chatListsChangeOnTheUiThreadOnly() throws Exception {
		String n = unique();
		JSONObject teacher = Flow.register("3", "师" + n, "师" + n, "31", "310115");
		JSONObject talker = null;
		// Eleven students each send one message, one more than the dialogues' first page of ten.
		// The first student is kept as talker.
		for (int i = 1; i <= 11; i++) {
			JSONObject s = Flow.register("1", "生" + i + "_" + n, "生" + i + "_" + n, "31", "310115");
			Flow.send(s, "1", teacher.getString("user"), "问" + i);
			talker = i == 1 ? s : talker;
		}
		// The talker's messages now run from 问1 to 问12.
		for (int i = 2; i <= 12; i++) {
			Flow.send(talker, "1", teacher.getString("user"), "问" + i);
		}
		final MainActivity2 main = Flow.startLoggedIn(teacher.getString("mobile"), "123456");
		main.findViewById(R.id.second_pager).performClick();
		Flow.waitUntil("the teacher's consult tab", () -> shown(main) instanceof MyFragment2 && shown(main).getView() != null);
		shown(main).getView().findViewById(R.id.btn_teacher_right_dh).performClick();
		final DialogueActivity dialogues = Flow.openStarted(DialogueActivity.class);
		final ListView dl = (ListView) dialogues.findViewById(R.id.dialogue_consultation);
		// Eleven adapter items: ten dialogues, plus position 10, whose tap loads the next page.
		Flow.waitUntil("the first ten dialogues", () -> dl.getAdapter() != null && dl.getAdapter().getCount() == 11);
		answerWhileTheListWaits(dl, () -> dl.getAdapter().getView(10, null, dl).performClick());
		Flow.waitUntil("the eleventh dialogue", () -> rows(dl).contains("生2_" + n));

		final StrengerMsgListActivity strangers = Flow.open(StrengerMsgListActivity.class, new Intent().putExtra("mid", ""));
		final ListView sl = (ListView) strangers.findViewById(R.id.msglist);
		Flow.waitUntil("the first ten strangers", () -> sl.getAdapter() != null && sl.getAdapter().getCount() == 11);
		answerWhileTheListWaits(sl, () -> sl.getAdapter().getView(10, null, sl).performClick());
		Flow.waitUntil("the eleventh stranger", () -> rows(sl).contains("生2_" + n));

		tapRow(dl, "生1_" + n);
		final ConversationActivity chat = Flow.openStarted(ConversationActivity.class);
		final ListView lv = (ListView) chat.findViewById(R.id.lv);
		// All twelve of the talker's messages are shown.
		Flow.waitUntil("the twelve messages", () -> msgs(lv).size() == 12);
		final JSONObject from = talker;
		answerWhileTheListWaits(lv, () -> Flow.send(from, "1", teacher.getString("user"), "问13"));
		// Here the teacher is the viewer, so the teacher's id comes first in the key.
		final String cursor = teacher.getString("user") + "+" + talker.getString("user") + "1";
		Flow.waitUntil("the polled message and its cursor", () -> msgs(lv).size() == 13
				&& msgs(lv).get(12).getMid().equals(Utils.getString(chat, cursor, "")));

		lv.getAdapter().getView(0, null, lv).performClick();
		// The started intent is kept, so both MoreMsgActivity classes can be opened with the same
		// extras.
		Intent older = Flow.started(MoreMsgActivity.class);
		final MoreMsgActivity more = Flow.open(MoreMsgActivity.class, older);
		final ListView ml = (ListView) more.findViewById(R.id.lv);
		Flow.waitUntil("ten older messages", () -> msgs(ml).size() == 10);
		answerWhileTheListWaits(ml, () -> ml.getAdapter().getView(0, null, ml).performClick());
		// With thirteen in the conversation, the first page is the ten before the newest, 问3 to
		// 问12. The next tap adds the two left, 问1 and 问2.
		Flow.waitUntil("the two oldest above them", () -> msgs(ml).size() == 12);
		assertEquals("问1", msgs(ml).get(0).getMbody());

		// A second class of the same simple name, in com.king.school, is opened with the same
		// intent.
		final com.king.school.MoreMsgActivity more2 = Flow.open(com.king.school.MoreMsgActivity.class, older);
		final ListView ml2 = (ListView) more2.findViewById(R.id.lv);
		Flow.waitUntil("ten older messages (the older form of the screen)", () -> msgs(ml2).size() == 10);
		answerWhileTheListWaits(ml2, () -> ml2.getAdapter().getView(0, null, ml2).performClick());
		Flow.waitUntil("the two oldest above them (the older form)", () -> msgs(ml2).size() == 12);
		assertEquals("问1", msgs(ml2).get(0).getMbody());
		chat.findViewById(R.id.btn_back).performClick();
	}

	static MsgListItem item(String cid, String isuser, String newest) {
		// Builds a list item from the id, the isuser flag and newnum, the number the newest-id
		// queries compare; count and time are "0".
		MsgListItem m = new MsgListItem();
		m.setId(cid);
		m.setIsuser(isuser);
		m.setNewnum(newest);
		m.setCount("0");
		m.setOtime("0");
		return m;
	}

	/**
	 * The local database: a change of user clears it also before any other use or after it was closed; the newest
	 * id is the greatest number ("10" above "9"), for conversations and groups.
	 */
	@Test
	public void localDatabaseClearsOnAChangeOfUserAndKnowsTheNewestId() throws Exception {
		DBManage db = DBManage.getInstance(RuntimeEnvironment.getApplication());
		// changeUser runs before anything else is inserted, the case of a first use.
		db.changeUser();
		db.insertMsgListItem(item("u9", "1", "9"), "1");
		db.insertMsgListItem(item("u10", "1", "10"), "1");
		db.insertMsgListItem(item("g99", "0", "99"), "1");
		db.insertMsgListItem(item("g100", "0", "100"), "1");
		// "10" is above "9" only as a number, since as strings "9" sorts after "10". The same
		// holds for "100" over "99".
		assertEquals("10", db.getMsglastId());
		assertEquals("100", db.getGMsglastId());
		db.closeDB();
		// After closeDB, changeUser must still clear the stored items, which the empty answers
		// show.
		db.changeUser();
		assertEquals("", db.getMsglastId());
		assertEquals("", db.getGMsglastId());
	}
}
