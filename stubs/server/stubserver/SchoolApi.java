/*
 * Admissions area of the backend replacement: the recommended schools (recommendschoollist.php), the school
 * list by level and the search (zhaosheng_schoollist.php), one school's intro, brochures, majors and pictures
 * (zhaosheng_school.php act=info/jianzhang/major/pic), and following schools (school_add_attention.php,
 * school_attentionlist.php, school_cancel_attention.php).
 *
 * Data (stubs/data.json "schools"): {id (the admissions id the app passes around), school (the portal school
 * id of a school that has its own portal, "0" for none), name, level, type, province (names, as the app's
 * tabs and search send them), level_id, type_id, province_id, code, address, phone, email, website, logo,
 * recommend ("1" = on the admissions home tab), jieshao (HTML), jianzhang [{id, title, body}],
 * major [{id, name, jieshao}], pic [{id, name, small, url}]}.
 *
 * Lists go in id order; "last" is the id of the last entry the client holds and the answer holds the entries
 * after it ("last" that is not a number counts as 0, i.e. from the top); "size" caps the answer.
 * Follows are kept per user (admissions ids, newest first) for the server's life; the follow calls need the
 * user's token (status -3 otherwise). act=info sends "flag" "1" when the calling user follows the school.
 */
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class SchoolApi {
	/** Followed admissions ids by user id, newest first. */
	static final Map<String, List<String>> follows = new HashMap<String, List<String>>();

	static void register() {
		PortalServer.on("recommendschoollist.php", new PortalServer.Endpoint() {
			public Object handle(PortalServer.Req r) throws Exception {
				List<JSONObject> recommended = new ArrayList<JSONObject>();
				for (JSONObject s : schools()) {
					if (s.getString("recommend").equals("1")) {
						recommended.add(s);
					}
				}
				JSONArray list = new JSONArray();
				for (JSONObject s : page(recommended, r, 10)) {
					list.put(row(s));
				}
				return PortalServer.ok().put("list", list.length() == 0 ? (Object) "null" : list);
			}
		});
		PortalServer.on("zhaosheng_schoollist.php", new PortalServer.Endpoint() {
			public Object handle(PortalServer.Req r) throws Exception {
				List<JSONObject> found = new ArrayList<JSONObject>();
				for (JSONObject s : schools()) {
					if (matches(s, "level", r.p("level")) && matches(s, "type", r.p("type"))
							&& matches(s, "province", r.p("province"))
							&& s.getString("name").contains(r.p("keyword").trim())) {
						found.add(s);
					}
				}
				JSONArray list = new JSONArray();
				for (JSONObject s : page(found, r, 10)) {
					list.put(row(s));
				}
				return PortalServer.ok().put("list", list);
			}
		});
		PortalServer.on("zhaosheng_school.php", new PortalServer.Endpoint() {
			public Object handle(PortalServer.Req r) throws Exception {
				JSONObject s = byId(r.p("id"));
				if (s == null) {
					return PortalServer.status("0");
				}
				String act = r.p("act");
				if (act.equals("info")) {
					JSONObject info = new JSONObject();
					for (String k : new String[] { "id", "name", "school", "province", "province_id", "type", "type_id",
							"level", "level_id", "code", "address", "phone", "email", "website", "logo", "jieshao" }) {
						info.put(k, s.getString(k));
					}
					JSONObject u = PortalServer.auth(r);
					info.put("flag", u != null && followed(u.getString("id")).contains(s.getString("id")) ? "1" : "0");
					return PortalServer.ok().put("info", info);
				}
				if (!act.equals("jianzhang") && !act.equals("major") && !act.equals("pic")) {
					return PortalServer.status("0");
				}
				List<JSONObject> all = new ArrayList<JSONObject>();
				JSONArray items = s.getJSONArray(act);
				for (int i = 0; i < items.length(); i++) {
					all.add(items.getJSONObject(i));
				}
				JSONArray list = new JSONArray();
				for (JSONObject item : page(all, r, Integer.MAX_VALUE)) {
					list.put(item);
				}
				return PortalServer.ok().put(act, list);
			}
		});
		PortalServer.on("school_add_attention.php", new PortalServer.Endpoint() {
			public Object handle(PortalServer.Req r) throws Exception {
				JSONObject u = PortalServer.auth(r);
				if (u == null) {
					return PortalServer.status("-3").put("msg", "登录已过期");
				}
				JSONObject s = byId(r.p("zhaosheng"));
				if (s == null) {
					return PortalServer.status("0").put("msg", "学校不存在");
				}
				List<String> mine = followed(u.getString("id"));
				if (!mine.contains(s.getString("id"))) {
					mine.add(0, s.getString("id"));
				}
				return PortalServer.ok().put("msg", "关注成功");
			}
		});
		PortalServer.on("school_attentionlist.php", new PortalServer.Endpoint() {
			public Object handle(PortalServer.Req r) throws Exception {
				JSONObject u = PortalServer.auth(r);
				if (u == null) {
					return PortalServer.status("-3");
				}
				JSONArray list = new JSONArray();
				for (String id : followed(u.getString("id"))) {
					if (list.length() == r.i("size", 10)) {
						break;
					}
					JSONObject s = byId(id);
					list.put(row(s).put("school", s.getString("school")));
				}
				return PortalServer.ok().put("list", list.length() == 0 ? (Object) "null" : list);
			}
		});
		PortalServer.on("school_cancel_attention.php", new PortalServer.Endpoint() {
			public Object handle(PortalServer.Req r) throws Exception {
				JSONObject u = PortalServer.auth(r);
				if (u == null) {
					return PortalServer.status("-3");
				}
				return PortalServer.status(followed(u.getString("id")).remove(r.p("zhaosheng")) ? "1" : "0");
			}
		});
	}

	static List<String> followed(String user) {
		List<String> mine = follows.get(user);
		if (mine == null) {
			mine = new ArrayList<String>();
			follows.put(user, mine);
		}
		return mine;
	}

	/** A filter the client left out (or sent as "null") matches every school. */
	static boolean matches(JSONObject s, String field, String want) throws Exception {
		return want.isEmpty() || want.equals("null") || s.getString(field).equals(want);
	}

	/** The entries (in id order) after the request's "last", at most "size" of them. */
	static List<JSONObject> page(List<JSONObject> all, PortalServer.Req r, int defSize) throws Exception {
		long last;
		try {
			last = Long.parseLong(r.p("last").trim());
		} catch (NumberFormatException e) {
			last = 0;
		}
		int size = r.i("size", defSize);
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject o : all) {
			if (Long.parseLong(o.getString("id")) > last && out.size() < size) {
				out.add(o);
			}
		}
		return out;
	}

	static JSONObject row(JSONObject s) throws Exception {
		return new JSONObject().put("id", s.getString("id")).put("name", s.getString("name")).put("logo", s.getString("logo"));
	}

	static List<JSONObject> schools() throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray all = PortalServer.data.getJSONArray("schools");
		for (int i = 0; i < all.length(); i++) {
			out.add(all.getJSONObject(i));
		}
		return out;
	}

	static JSONObject byId(String id) throws Exception {
		for (JSONObject s : schools()) {
			if (s.getString("id").equals(id)) {
				return s;
			}
		}
		return null;
	}
}
