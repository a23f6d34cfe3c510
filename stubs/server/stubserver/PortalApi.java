/*
 * Portal area of the backend replacement: the gate (redirect.php), the column menus (portalmenu.php), the
 * column article lists (portallist.php), the article pages (html/html.content.php), the about page, and the
 * placeholder pictures that stubs/data.json points at.
 *
 * Data (stubs/data.json):
 * - "homemenus": named home column sets for menu=1, e.g. "plain" and "carousel". A school record (data
 *   "schools", matched by its "school" field = the school id the app sends) names its set in "homemenu";
 *   a school without one, or an unknown school id, gets the set of school "2" (the app's own school,
 *   "plain"). The "carousel" set is the one whose first column name holds '#' ("label#/upload/icon.png":
 *   the app shows HomeFragmentStyleTwo and loads each icon from Const.WEB_LINKING + the part after '#').
 * - "menus": the other column sets by menu number: "2" admissions level tabs, "3" guide, "4" serve.
 * - "articles": {cid, portal (column id), title, subtitle, pic, time, view, content (HTML), [row]}.
 *   portallist.php lists a column as rows: articles sharing a "row" id form one row (count = how many,
 *   e.g. the carousel row of pictures with empty titles that starts column 20); without "row" an article
 *   is a row of its own whose id is its cid. Rows go newest first (highest id first); "last" is the id
 *   of the last row the client holds and the next page holds the rows below it. When nothing is left
 *   "list" is the text "null" (the clients' end-of-data path).
 * - "about": the HTML of the about page.
 * Column ids are unique over all sets, so a column is found without the school (the serve tab sends none).
 *
 * Gate settings a test can change (system properties, read at each call, so they reach the server
 * whichever class loader started it): stub.version (default "1" = the app's versionCode, no update; a
 * higher number makes the gate hand out "download"), stub.pattern (default "0" = register with role choice).
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

class PortalApi {
	/** Times each article was opened since the server started, added to its "view". */
	static final Map<String, Integer> opened = new HashMap<String, Integer>();

	static void register() {
		seedPictures();
		PortalServer.on("redirect.php", new PortalServer.Endpoint() {
			public Object handle(PortalServer.Req r) throws Exception {
				String version = System.getProperty("stub.version", "1");
				return PortalServer.ok().put("app", PortalServer.BASE).put("loop", "30").put("message", "3")
						.put("force", "0").put("pattern", System.getProperty("stub.pattern", "0"))
						.put("version", version)
						.put("download", PortalServer.BASE + "download/school_" + version + ".apk");
			}
		});
		PortalServer.on("portalmenu.php", new PortalServer.Endpoint() {
			public Object handle(PortalServer.Req r) throws Exception {
				JSONArray list;
				if (r.p("menu").equals("1")) {
					list = PortalServer.data.getJSONObject("homemenus").optJSONArray(homeMenu(r.p("school")));
				} else {
					list = PortalServer.data.getJSONObject("menus").optJSONArray(r.p("menu"));
				}
				return list == null ? PortalServer.status("0") : PortalServer.ok().put("list", list);
			}
		});
		PortalServer.on("portallist.php", new PortalServer.Endpoint() {
			public Object handle(PortalServer.Req r) throws Exception {
				long last = Long.MAX_VALUE;
				try {
					last = Long.parseLong(r.p("last").trim());
				} catch (NumberFormatException e) {
					// empty: from the top
				}
				int size = r.i("size", 10);
				JSONArray list = new JSONArray();
				for (Map.Entry<Long, List<JSONObject>> row : rows(r.p("portal")).entrySet()) {
					if (row.getKey() >= last) {
						continue;
					}
					if (list.length() == size) {
						break;
					}
					JSONArray portal = new JSONArray();
					for (JSONObject a : row.getValue()) {
						portal.put(new JSONObject().put("title", a.getString("title")).put("subtitle", a.getString("subtitle"))
								.put("pic", a.getString("pic")).put("cid", a.getString("cid")).put("time", a.getString("time"))
								.put("view", views(a)));
					}
					list.put(new JSONObject().put("id", String.valueOf(row.getKey())).put("count", portal.length())
							.put("portal", portal));
				}
				return PortalServer.ok().put("list", list.length() == 0 ? (Object) "null" : list);
			}
		});
		PortalServer.on("html/html.content.php", new PortalServer.Endpoint() {
			public Object handle(PortalServer.Req r) throws Exception {
				JSONObject a = article(r.p("cid"));
				if (a == null) {
					return page("文章不存在", "<p>文章不存在或已被删除。</p>");
				}
				Integer n = opened.get(a.getString("cid"));
				opened.put(a.getString("cid"), n == null ? 1 : n + 1);
				String title = a.getString("title").isEmpty() ? "图片" : a.getString("title");
				return page(title, "<h3>" + title + "</h3><p style=\"color:#888\">" + a.getString("time") + " 浏览" + views(a)
						+ "次</p>" + (a.getString("pic").isEmpty() ? "" : "<img src=\"" + a.getString("pic") + "\" width=\"100%\"/>")
						+ a.getString("content"));
			}
		});
		PortalServer.on("interface/html/html.about.php", new PortalServer.Endpoint() {
			public Object handle(PortalServer.Req r) throws Exception {
				return page("关于我们", PortalServer.data.getString("about"));
			}
		});
	}

	/** Name of the home column set of a school (see the top of this file). */
	static String homeMenu(String school) throws Exception {
		JSONObject s = school(school);
		if (s == null || !s.has("homemenu")) {
			s = school("2");
		}
		return s.getString("homemenu");
	}

	/** The data's school record whose "school" (portal school id) is the given one, or null. */
	static JSONObject school(String school) throws Exception {
		JSONArray all = PortalServer.data.getJSONArray("schools");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("school").equals(school)) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	static JSONObject article(String cid) throws Exception {
		JSONArray all = PortalServer.data.getJSONArray("articles");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("cid").equals(cid)) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	/** A column's rows by row id, highest (newest) first. */
	static Map<Long, List<JSONObject>> rows(String portal) throws Exception {
		Map<Long, List<JSONObject>> rows = new HashMap<Long, List<JSONObject>>();
		JSONArray all = PortalServer.data.getJSONArray("articles");
		for (int i = 0; i < all.length(); i++) {
			JSONObject a = all.getJSONObject(i);
			if (a.getString("portal").equals(portal)) {
				Long id = Long.valueOf(a.optString("row", a.getString("cid")));
				if (!rows.containsKey(id)) {
					rows.put(id, new ArrayList<JSONObject>());
				}
				rows.get(id).add(a);
			}
		}
		List<Long> ids = new ArrayList<Long>(rows.keySet());
		Collections.sort(ids, Collections.reverseOrder());
		Map<Long, List<JSONObject>> sorted = new LinkedHashMap<Long, List<JSONObject>>();
		for (Long id : ids) {
			sorted.put(id, rows.get(id));
		}
		return sorted;
	}

	static String views(JSONObject a) throws Exception {
		Integer n = opened.get(a.getString("cid"));
		return String.valueOf(Integer.parseInt(a.getString("view")) + (n == null ? 0 : n));
	}

	static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/><meta name=\"viewport\" content=\"width=device-width\"/><title>"
				+ title + "</title></head><body>" + body + "</body></html>";
	}

	/** Every upload/NAME.png the data names is served as a small solid picture (colour from the name). */
	static void seedPictures() {
		Matcher m = Pattern.compile("/upload/([A-Za-z0-9_.-]+\\.png)").matcher(PortalServer.data.toString().replace("\\/", "/"));
		while (m.find()) {
			if (!PortalServer.uploads.containsKey(m.group(1))) {
				PortalServer.uploads.put(m.group(1), png(160, 120, 0x404040 | (m.group(1).hashCode() & 0xBFBFBF)));
			}
		}
	}

	/** A width x height PNG of one RGB colour. */
	static byte[] png(int w, int h, int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(raw);
			for (int y = 0; y < h; y++) {
				z.write(0);
				for (int x = 0; x < w; x++) {
					z.write(rgb >> 16);
					z.write(rgb >> 8);
					z.write(rgb);
				}
			}
			z.close();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(head);
			d.writeInt(w);
			d.writeInt(h);
			d.write(new byte[] { 8, 2, 0, 0, 0 });
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			chunk(out, "IHDR", head.toByteArray());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws java.io.IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(body.length);
		byte[] t = type.getBytes("ISO-8859-1");
		d.write(t);
		d.write(body);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		d.writeInt((int) crc.getValue());
	}
}
