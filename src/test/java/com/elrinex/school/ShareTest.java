/*
 * Opens an article from the home list as a logged-in student and follows it through InfoActivity's
 * share board. It checks that the WebView loads the page with the user's id and token, but that
 * both the shared URL and the copied URL are that same address with those two parameters removed.
 * Choosing a platform or the link entry ends with a toast, and choosing a platform also closes the
 * board.
 */
package com.elrinex.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import com.elrinex.Flow;
import com.elrinex.util.Utils;
import com.king.school.R;
import com.umeng.socialize.UMShareService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/**
	 * An article's share button shows CustomShareBoard; a platform gets the article's title, page and picture. The page is
	 * asked for as the logged-in user, but the shared link carries neither his id nor his token.
	 */
	@Test
	public void shareAnArticle() throws Exception {
		StartTest.touchMode();
		MainActivity2 main = Flow.startLoggedIn(Flow.freshStudent(), "123456");
		main.findViewById(R.id.first_pager).performClick();
		// The first call waits until a list shows the title, because articles arrive after the
		// list is drawn; the second taps the title's nearest clickable ancestor.
		StartTest.clickText(StartTest.waitForList(main.getWindow().getDecorView(), "第十二届校园科技节开幕"), "第十二届校园科技节开幕");
		InfoActivity info = Flow.openStarted(InfoActivity.class);
		String loaded = shadowOf((android.webkit.WebView) info.findViewById(R.id.wv)).getLastLoadedUrl();
		String token = Utils.getString(main, "token", "");
		assertTrue(loaded, loaded.contains("&token=" + token));
		// The expected share URL is derived by cutting out the "&user=<id>&token=<token>" pair, so
		// "…?cid=9&user=7&token=ab" becomes "…?cid=9"; if the two are not adjacent in that order,
		// nothing is cut and the next assert fails.
		String url = loaded.replace("&user=" + Utils.getString(main, "userid", "") + "&token=" + token, "");
		assertFalse(url, url.contains("user=") || url.contains(token));
		// The stripped address is fetched over real HTTP, which shows the page is served without
		// credentials.
		assertTrue(StartTest.page(url).contains("<h3>第十二届校园科技节开幕</h3>"));

		info.findViewById(R.id.btn_main_right).performClick();
		// The share board is read back as the application's latest PopupWindow.
		PopupWindow board = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(board.isShowing());
		View panel = board.getContentView();
		panel.findViewById(R.id.wechat_circle).performClick();
		// The stub records the last postShare in a static field, so this is the share the click
		// just made.
		UMShareService.Share share = UMShareService.getLastShare();
		assertEquals(UMShareService.Platform.WEIXIN_CIRCLE, share.platform);
		assertEquals("第十二届校园科技节开幕", share.title);
		assertEquals(url, share.url);
		assertEquals("http://app.example/upload/news12.png", share.image);
		assertEquals("朋友圈分享成功", ShadowToast.getTextOfLatestToast());
		assertFalse(board.isShowing());

		// "复制链接" puts the page's address on the clipboard
		info.findViewById(R.id.btn_main_right).performClick();
		// Read again after the second click, since the first board was dismissed by the share.
		board = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		board.getContentView().findViewById(R.id.link).performClick();
		ClipboardManager cm = (ClipboardManager) info.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard gets the same stripped address as the platform share.
		assertEquals(url, cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("链接已复制", ShadowToast.getTextOfLatestToast());
	}
}
