/*
 * Keeps the app's local state as strings in one private SharedPreferences file. The device id and
 * the login state are built on that file, and jumpToLoginActivity clears the login keys from it.
 * getJson escapes a URL with encodeUrl, reads the whole GET answer and parses it as a JSON object,
 * while encodeParam escapes a single query value that the caller splices into a URL. The rest are
 * small size, view and input helpers.
 */
package com.elrinex.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.elrinex.school.LoginActivity;

/**
 * 工具类: 本地存储(一个SharedPreferences文件), 设备标识, 网络请求, 尺寸与输入校验
 */
public class Utils {

	/**
	 * Every key of the app shares this one file, so key names must not clash.
	 */
	private static final String PREFS_NAME = "school";
	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String def) {
		return prefs(context).getString(key, def);
	}

	public static void saveString(Context context, String key, String value) {
		// commit writes synchronously, so a getString that runs right after sees the value.
		prefs(context).edit().putString(key, value).commit();
	}

	public static void removeString(Context context, String key) {
		prefs(context).edit().remove(key).commit();
	}

	/**
	 * 本机标识: 首次调用时生成32位十六进制串并保存, 以后一直返回同一个值
	 */
	public static synchronized String getUUID(Context context) {
		// An empty string stands for "not yet made", so a stored empty id would be replaced.
		String uuid = getString(context, "uuid", "");
		if (uuid.length() == 0) {
			// A UUID is 36 characters with four dashes, so dropping the dashes leaves 32 hex
			// characters; synchronized keeps two first calls from saving different ids.
			uuid = UUID.randomUUID().toString().replace("-", "");
			saveString(context, "uuid", uuid);
		}
		return uuid;
	}

	/**
	 * GET请求, 返回JSON; 任何失败都返回null
	 */
	public static JSONObject getJson(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(encodeUrl(url)).openConnection();
			// A connect over 10 s or a read stall over 15 s throws, and the method returns null.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);
			// HttpURLConnection throws here for an error status such as 404 or 500, so such
			// answers also return null.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			// A body that is not a JSON object throws a JSONException, which becomes null as well.
			return new JSONObject(out.toString("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				// This runs on success and on failure alike, releasing the connection either way.
				conn.disconnect();
			}
		}
	}

	/**
	 * 地址里直接拼进去的中文和空格等按UTF-8转义, 已有的%xx保持不变
	 */
	private static String encodeUrl(String url) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			// Printable ASCII outside this set passes through, so '%', '&', '=' and '?' keep their
			// meaning; for example "a b" becomes "a%20b".
			if (c > 0x20 && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0) {
				sb.append(c);
			} else {
				// A surrogate pair is encoded as one character (4 UTF-8 bytes), and i is set to
				// end - 1 so the loop's i++ lands just after it.
				int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
				for (byte b : url.substring(i, end).getBytes("UTF-8")) {
					sb.append('%').append(String.format("%02X", b & 0xff));
				}
				i = end - 1;
			}
		}
		return sb.toString();
	}

	/**
	 * 用户输入的查询参数值按UTF-8整体转义, & = + 等不再打断地址; null照旧拼成"null"
	 */
	public static String encodeParam(String value) {
		try {
			// URLEncoder turns "a&b c" into "a%26b+c", so a space becomes '+' rather than "%20".
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean haslogin(Context context) {
		// Both keys must be non-empty; "admin" is not looked at.
		return getString(context, "userid", "").length() != 0
				&& getString(context, "token", "").length() != 0;
	}

	/**
	 * 登录过期: 记下旧用户, 清掉登录信息, 打开登录页(可在子线程调用)
	 */
	public static void jumpToLoginActivity(final Context context) {
		// The work is posted to the main looper because Toast and startActivity need the UI
		// thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The user id is copied to "olduid" before it is removed, so this order must stay.
				saveString(context, "olduid", getString(context, "userid", ""));
				removeString(context, "userid");
				removeString(context, "token");
				removeString(context, "admin");
				Toast.makeText(context, "登陆过期！请重新登陆。", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(context, LoginActivity.class);
				// An Application or Service context cannot start an activity without
				// FLAG_ACTIVITY_NEW_TASK.
				if (!(context instanceof Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(intent);
			}
		});
	}

	public static int dip2px(Context context, float dpValue) {
		// For example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px.
		return DipPixUtils.dip2px(context, dpValue);
	}

	/**
	 * 屏幕宽度(px)
	 */
	public static int getWindowW(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * 布局前先测量, 之后getMeasuredWidth/Height可用
	 */
	public static void mesureView(View view) {
		// UNSPECIFIED with size 0 lets the view take whatever size it wants in both directions.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
	}

	public static void hideKeyborad(Activity activity, Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static boolean isEmail(String email) {
		return EMAIL.matcher(email).matches();
	}

	/**
	 * 手机号: 1开头的11位数字
	 */
	public static boolean isMobileNO(String mobile) {
		// Anchored at both ends, so 12 digits, or 11 digits not starting with 1, fail.
		return MOBILE.matcher(mobile).matches();
	}
}
