/*
 * Walks the home screen from a cold start through the column tabs, footer paging and
 * pull-to-refresh into an article page. It also holds the view helpers the other tests use: find a
 * list or a visible text by what it shows, tap the nearest clickable ancestor, fake a finger pull,
 * count data rows without header and footer, and fetch a page over HTTP. Waits go through
 * Flow.waitUntil with a Callable, because lists fill after the screen is shown.
 */
package com.elrinex.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrinex.Flow;
import com.elrinex.comui.MyListView;
import com.elrinex.util.Utils;
import com.king.school.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Start -> home column tabs -> a column's articles, paged by the footer, refreshed by a pull -> an article's page. */
	@Test
	public void homeNewsFromTheStart() throws Exception {
		touchMode();
		MainActivity2 main = Flow.start();
		final View screen = main.getWindow().getDecorView();
		final ListView news = waitForList(screen, "我校举行2025届毕业典礼");
		// Each tab label is followed by a newline in the expected text, in strip order.
		assertEquals("学校要闻\n通知公告\n招生动态\n校园风采\n", Flow.texts(screen.findViewById(R.id.topswich_ll)));
		// first page: 10 of the column's 13 articles, newest first
		assertEquals(10, rows(news));
		assertFalse(Flow.texts(news).contains("2024级新生开学典礼举行"));
		// the footer loads the next page
		footer(news).performClick();
		// 10 rows already shown plus the 3 remaining articles of the column gives 13.
		Flow.waitUntil("the second page", new Callable<Boolean>() {
			public Boolean call() {
				return rows(news) == 13;
			}
		});
		// pull-to-refresh starts over from the top
		pull((MyListView) news);
		Flow.waitUntil("the refreshed first page", new Callable<Boolean>() {
			public Boolean call() {
				return rows(news) == 10;
			}
		});
		// The refresh also rewrites the stored key lastid1.
		assertEquals("1004", Utils.getString(main, "lastid1", ""));

		// another column by its tab
		ViewGroup strip = (ViewGroup) screen.findViewById(R.id.topswich_ll);
		strip.getChildAt(1).performClick();
		// Tab index 1 must move the pager to page 1 as well.
		assertEquals(1, ((ViewPager) screen.findViewById(R.id.pager)).getCurrentItem());
		ListView notices = waitForList(screen, "图书馆系统维护公告");
		assertEquals(5, rows(notices));

		// an article opens InfoActivity on its html.content.php page
		clickText(notices, "图书馆系统维护公告");
		InfoActivity info = Flow.openStarted(InfoActivity.class);
		String url = shadowOf((WebView) info.findViewById(R.id.wv)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://app.example/html/html.content.php?"));
		// Both parameters must appear adjacent, in this order, between ampersands.
		assertTrue(url, url.contains("&school=2&cid=2003&"));
		assertTrue(page(url).contains("<h3>图书馆系统维护公告</h3>"));
	}

	/** A finger on the screen puts the window in touch mode (lists then keep their pull-to-refresh header as the first row). */
	public static void touchMode() {
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
	}

	/** Pulls the list and waits until its refresh has ended (header back to "下拉刷新"). */
	public static void refreshed(final MyListView l) {
		// The header is checked right after the pull, so the refresh must already be running when
		// ACTION_UP returns; the wait then covers its end.
		pull(l);
		final TextView tip = (TextView) l.findViewById(R.id.head_tipsTextView);
		assertEquals("正在刷新...", tip.getText().toString());
		Flow.waitUntil("the refresh to end", new Callable<Boolean>() {
			public Boolean call() {
				return "下拉刷新".equals(tip.getText().toString());
			}
		});
	}

	/** The html.content.php URL the started InfoActivity loads. */
	public static String articleUrl(Intent open) {
		// The URL comes from the shadow WebView's record, so no page is fetched here.
		return shadowOf((WebView) Flow.open(InfoActivity.class, open).findViewById(R.id.wv)).getLastLoadedUrl();
	}

	/** The page a WebView would show for the URL. */
	public static String page(String url) throws Exception {
		// This is a real connection made from the test JVM, outside Robolectric's WebView, so the
		// URL must be reachable from it.
		java.io.InputStream in = new java.net.URL(url).openStream();
		try {
			return new String(readAll(in), "UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * The loop ends when read returns -1 at end of stream; a read into this non-empty buffer
	 * blocks rather than returning 0.
	 */
	static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}

	public static int rows(ListView l) {
		// A list with no adapter has nothing loaded and counts 0; otherwise header and footer rows
		// are removed, e.g. 12 entries with one header and one footer give 10.
		return l.getAdapter() == null ? 0 : l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	public static View footer(ListView l) {
		// Footers follow the data rows, so the last position is the footer. A null convertView
		// makes the adapter build a fresh view rather than return the one on screen.
		return l.getAdapter().getView(l.getCount() - 1, null, l);
	}

	/** The pull a finger makes: down at the top of the list, a long drag, up. */
	public static void pull(MyListView l) {
		// The finger goes down at y 0, makes twelve moves in 50-pixel steps to 600, then lifts at
		// 600, with all times 0.
		l.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
		for (int y = 50; y <= 600; y += 50) {
			l.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		l.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 600, 0));
	}

	/** The list under root that shows the given text (once the articles have come). */
	public static ListView waitForList(final View root, final String text) {
		// The one-element array lets the anonymous Callable hand the found list out, since a
		// captured local must be final.
		final ListView[] found = new ListView[1];
		Flow.waitUntil("a list showing " + text, new Callable<Boolean>() {
			public Boolean call() {
				return (found[0] = listWith(root, text)) != null;
			}
		});
		return found[0];
	}

	public static ListView listWith(View v, String text) {
		// Depth-first: the first ListView whose texts contain the text as a substring wins, before
		// its children are searched.
		if (v instanceof ListView && Flow.texts(v).contains(text)) {
			return (ListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = listWith(((ViewGroup) v).getChildAt(i), text);
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}

	/** Taps the row cell showing the text, as a finger would: the nearest clickable view around it. */
	public static void clickText(View root, String text) {
		View v = withText(root, text);
		// Climbs to the first ancestor with a click listener. A null from withText throws
		// NullPointerException, and a climb past the top view fails its cast.
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	public static View withText(View v, String text) {
		// isShown skips a view that is hidden or has a hidden ancestor, and contentEquals needs
		// the whole text to be equal, unlike listWith's substring test.
		if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = withText(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
