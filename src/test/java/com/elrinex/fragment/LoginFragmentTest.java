package com.elrinex.fragment;

import static com.elrinex.Flow.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.elrinex.Flow;
import com.elrinex.school.MainActivity2;
import com.elrinex.util.Utils;
import com.king.school.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

	@Test
	public void logInFromTheMeTab() throws Exception {
		final MainActivity2 main = Flow.startLoggedIn("13900000002", "123456");
		assertTrue(ShadowToast.showedToast("登陆成功"));
		String uid = Utils.getString(main, "userid", "");
		assertEquals("2", uid);
		assertEquals("0", Utils.getString(main, "admin", ""));
		assertEquals("北京", Utils.getString(main, uid + "userprovince", ""));
		// kept for the change-password check as the hash the app sends, not as typed
		assertEquals(Flow.hash("123456"), Utils.getString(main, "psw", ""));
		Flow.waitUntil("the me screen's view", () -> shown(main).getView() != null);
		String texts = Flow.texts(shown(main).getView());
		assertTrue(texts, texts.contains("手机号：13900000002") && texts.contains("姓名：李华"));
	}

	@Test
	public void logInFromTheConsultTab() throws Exception {
		final MainActivity2 main = MyFragment2Test.consultAs("13900000001");
		assertEquals("1", Utils.getString(main, "admin", ""));
		assertEquals("3", Utils.getString(main, "1teacherlevel", ""));
		assertFalse(Utils.getString(main, "token", "").isEmpty());
	}

	@Test
	public void refusedLoginsSayWhyAndSaveNothing() throws Exception {
		final MainActivity2 main = Flow.start();
		main.findViewById(R.id.thread_pager).performClick();
		Flow.typeAndLogin(main, "13900000002", "654321");
		Flow.waitUntil("the wrong password message", () -> ShadowToast.showedToast("密码错误"));
		Flow.typeAndLogin(main, "13000000000", "123456");
		Flow.waitUntil("the unknown user message", () -> ShadowToast.showedToast("用户名不存在"));
		assertFalse(Utils.haslogin(main));
		assertTrue(shown(main) instanceof LoginFragment);
	}
}
