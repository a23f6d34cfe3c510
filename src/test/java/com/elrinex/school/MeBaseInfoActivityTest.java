/*
 * Covers the base info form opened from the me tab: saving edited fields, refusing a name another
 * student already holds, uploading a camera avatar, and decoding a large gallery photo at a
 * smaller size. openForm is the shared setup. Each test checks two sides: the stub server's user
 * record in PortalServer.users, and the values the phone keeps under keys that begin with the user
 * id. Fields map to server names as nick to can_num, weixin to im and signName to usign.
 */
package com.elrinex.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrinex.Flow;
import com.elrinex.fragment.MeInfoFragment;
import com.elrinex.fragment.MeInfoFragmentTest;
import com.elrinex.util.Utils;
import com.king.school.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class MeBaseInfoActivityTest {

	/** A fresh student logged in on the me tab, the base info form opened from there. */
	static MeBaseInfoActivity openForm(MainActivity2 main, String mobile) throws Exception {
		MeInfoFragment me = Flow.logIn(main, mobile, "123456", false);
		me.getView().findViewById(R.id.me_info_school_rl1).performClick();
		return Flow.openStarted(MeBaseInfoActivity.class);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void editBaseInfoAndSeeItNextTime() throws Exception {
		MainActivity2 main = Flow.start();
		JSONObject user = Flow.register("1", null, "张三", "11", "110108");
		String mobile = user.getString("mobile");
		// The sex is written straight into the stub's record before the form opens, so the form
		// can only show it if it loads it from the server.
		PortalServer.users.get(user.getString("user")).put("sex", "男");
		final MeBaseInfoActivity form = openForm(main, mobile);
		assertEquals(mobile, text(form, R.id.me_info_input_phone));
		// A registered student's name is expected to be 学生 followed by the mobile number.
		assertEquals("学生" + mobile, text(form, R.id.me_info_input_name));
		assertEquals("男", text(form, R.id.me_info_input_sex));

		((TextView) form.findViewById(R.id.me_info_input_nick)).setText("2025110108");
		((TextView) form.findViewById(R.id.me_info_input_weixin)).setText("zs_wx");
		((TextView) form.findViewById(R.id.me_info_input_signName)).setText("好好学习");
		// The sex field opens a choice dialog, and item 1 is expected to save as 女.
		form.findViewById(R.id.me_info_input_sex).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		form.findViewById(R.id.me_info_submit_rl).performClick();
		Flow.waitUntil("修改成功", () -> ShadowToast.showedToast("修改成功"));

		// The record is looked up by the user id stored at login, not by the registration result.
		final JSONObject u = PortalServer.users.get(Utils.getString(main, "userid", ""));
		assertEquals("2025110108", u.getString("can_num"));
		assertEquals("女", u.getString("sex"));
		assertEquals("zs_wx", u.getString("im"));
		assertEquals("好好学习", u.getString("usign"));

		// the form keeps what was accepted once its worker has saved it (it says 修改成功 first)
		Flow.waitUntil("saved on the phone", () -> Utils.getString(form, u.getString("id") + "userusign", "").equals("好好学习"));
		form.finish();
		// Opening the form again from the me tab shows that it fills in the saved values, not the
		// ones from registration.
		MeInfoFragment me = (MeInfoFragment) Flow.shown(main);
		me.getView().findViewById(R.id.me_info_school_rl1).performClick();
		MeBaseInfoActivity again = Flow.openStarted(MeBaseInfoActivity.class);
		assertEquals("2025110108", text(again, R.id.me_info_input_nick));
		assertEquals("女", text(again, R.id.me_info_input_sex));
		assertEquals("zs_wx", text(again, R.id.me_info_input_weixin));
		assertEquals(mobile, text(again, R.id.me_info_input_phone));
	}

	@Test
	public void aTakenNickIsRefusedAndAnUnknownSexStaysUnknown() throws Exception {
		MainActivity2 main = Flow.start();
		// Two fresh students, so the other one's default name, 学生 plus its mobile, is a name that
		// is already taken.
		String other = Flow.freshStudent();
		String mine = Flow.freshStudent();
		MeBaseInfoActivity form = openForm(main, mine);
		JSONObject u = PortalServer.users.get(Utils.getString(main, "userid", ""));
		((TextView) form.findViewById(R.id.me_info_input_name)).setText("学生" + other);
		form.findViewById(R.id.me_info_submit_rl).performClick();
		Flow.waitUntil("已经被使用", () -> ShadowToast.showedToast("已经被使用"));
		// The refused submit leaves the server's login name unchanged.
		assertEquals("学生" + mine, u.getString("login"));

		((TextView) form.findViewById(R.id.me_info_input_name)).setText("学生" + mine);
		((TextView) form.findViewById(R.id.me_info_input_nick)).setText("2025110109");
		form.findViewById(R.id.me_info_submit_rl).performClick();
		Flow.waitUntil("修改成功", () -> ShadowToast.showedToast("修改成功"));
		assertEquals("2025110109", u.getString("can_num"));
		// The server keeps an unset sex as an empty string, and after the save the form shows it
		// as 未填.
		assertEquals("", u.getString("sex"));
		assertEquals("未填", text(form, R.id.me_info_input_sex));
	}

	@Test
	public void avatarFromTheCameraIsUploadedAndShown() throws Exception {
		MainActivity2 main = Flow.start();
		final MeBaseInfoActivity form = openForm(main, Flow.freshStudent());
		final ImageView header = (ImageView) form.findViewById(R.id.me_header_icon);
		// The old drawable is kept so the change can be detected by identity, not by pixels.
		final Drawable before = header.getDrawable();
		form.findViewById(R.id.me_info_header_rl).performClick();
		// The first button of the photo popup should start the camera for a result, which the next
		// line takes from the shadow.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.token_photo_popwindow_button1).performClick();
		Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap photo = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
		// The camera answer carries a 120x160 bitmap in the data extra, the way a camera thumbnail
		// comes back.
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));

		final String uid = Utils.getString(main, "userid", "");
		// Both conditions must hold: the uploaded URL stored under the user id plus headericon,
		// and a new drawable on the header view.
		Flow.waitUntil("the uploaded picture", () -> Utils.getString(form, uid + "headericon", "").length() > 0
				&& header.getDrawable() != before);
		String pic = Utils.getString(form, uid + "headericon", "");
		// The stored picture URL must lie under the stub's upload path and match the pic field on
		// the server.
		assertTrue(pic, pic.startsWith(PortalServer.BASE + "upload/"));
		assertEquals(pic, PortalServer.users.get(uid).getString("pic"));
		assertNotSame(before, header.getDrawable());
	}

	/** A big square photo picked from the gallery is decoded at reduced size (2000x2000 to 500x500), as a wide or tall one is. */
	@Test
	public void aBigSquarePhotoIsDecodedSmaller() throws Exception {
		MeBaseInfoActivity form = openForm(Flow.start(), Flow.freshStudent());
		java.io.File photo = java.io.File.createTempFile("square", ".png");
		photo.deleteOnExit();
		// A real 2000x2000 PNG is written with javax.imageio, since these tests run on the JVM.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2000, 2000, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo);
		// getimage is a declared method reached by reflection, and setAccessible lets the test
		// call it even though it is not public.
		java.lang.reflect.Method getimage = MeBaseInfoActivity.class.getDeclaredMethod("getimage", String.class);
		getimage.setAccessible(true);
		Bitmap decoded = (Bitmap) getimage.invoke(form, photo.getPath());
		// 2000 down to 500 on each side is a reduction by a factor of 4.
		assertEquals(500, decoded.getWidth());
		assertEquals(500, decoded.getHeight());
	}
}
