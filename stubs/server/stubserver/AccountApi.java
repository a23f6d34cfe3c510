/*
 * Account area of the backend replacement: province.php, city.php, checkloginname.php, checkmobile.php,
 * register.php, login.php, password.php (find password), usereditpwd.php (change password).
 *
 * A user is a JSONObject in PortalServer.users (key = id), all values strings:
 *   id, mobile, password (the 16-hex-char hash the app sends; stored and compared as is), token ("" = none;
 *   login.php issues a new one, a password change clears it), admin ("0" student side, "1" teacher),
 *   type (the role chosen at registration: "1" student, "2" parent, "3" teacher, "4" other; "3" makes
 *   admin "1"), regtime, lasttime ("yyyy-MM-dd HH:mm"; lasttime = last login), pid, cid (province and
 *   city ids, as in data "provinces"; other areas count users by them), and the profile fields login.php
 *   hands out in "userinfo": login (nick), name, pic (URL, "" = none), mobile, email, usign, im (wechat),
 *   sex ("男"/"女"/"" unknown), mschool (middle school), province, city (the names of pid/cid),
 *   teacherlevel ("0" non-teachers, "1" new teachers; up to "3"), can_num, spe_skill, grade, prize,
 *   social, self_evaluation, assure ("0" not certified).
 * Areas that change a profile field change it in this record (and pid/cid together with province/city).
 * The data file's "users" (records of this form) are loaded at start; new ids never reuse theirs.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

class AccountApi {
	static final String[] USERINFO = { "pic", "login", "mobile", "name", "email", "usign", "im", "sex", "mschool",
			"province", "city", "teacherlevel", "can_num", "spe_skill", "grade", "prize", "social", "self_evaluation",
			"assure" };

	static void register() throws Exception {
		JSONArray seed = PortalServer.data.optJSONArray("users");
		for (int i = 0; seed != null && i < seed.length(); i++) {
			JSONObject u = new JSONObject(seed.getJSONObject(i).toString());
			PortalServer.users.put(u.getString("id"), u);
		}
		PortalServer.on("province.php", new PortalServer.Endpoint() {
			public Object handle(PortalServer.Req r) throws Exception {
				JSONArray list = new JSONArray();
				JSONArray all = PortalServer.data.getJSONArray("provinces");
				for (int i = 0; i < all.length(); i++) {
					list.put(new JSONObject().put("id", all.getJSONObject(i).getString("id"))
							.put("name", all.getJSONObject(i).getString("name")));
				}
				return PortalServer.ok().put("list", list);
			}
		});
		PortalServer.on("city.php", new PortalServer.Endpoint() {
			public Object handle(PortalServer.Req r) throws Exception {
				JSONObject p = province(r.p("province"));
				return p == null ? PortalServer.status("0") : PortalServer.ok().put("list", p.getJSONArray("cities"));
			}
		});
		PortalServer.on("checkloginname.php", new PortalServer.Endpoint() {
			public Object handle(PortalServer.Req r) throws Exception {
				if (r.p("login").trim().isEmpty()) {
					return PortalServer.status("0");
				}
				return PortalServer.status(find("login", r.p("login")) == null ? "1" : "-1");
			}
		});
		PortalServer.on("checkmobile.php", new PortalServer.Endpoint() {
			public Object handle(PortalServer.Req r) throws Exception {
				return PortalServer.status(find("mobile", r.p("mobile")) == null ? "1" : "0");
			}
		});
		PortalServer.on("register.php", new PortalServer.Endpoint() {
			public Object handle(PortalServer.Req r) throws Exception {
				if (r.p("mobile").isEmpty() || r.p("password").isEmpty() || r.p("login").trim().isEmpty()) {
					return PortalServer.status("-1");
				}
				if (find("mobile", r.p("mobile")) != null || find("login", r.p("login")) != null) {
					return PortalServer.status("0");
				}
				String id;
				do {
					id = PortalServer.nextId("user");
				} while (PortalServer.users.containsKey(id));
				String type = r.p("type").isEmpty() ? "1" : r.p("type");
				String now = now();
				JSONObject u = new JSONObject().put("id", id).put("mobile", r.p("mobile")).put("password", r.p("password"))
						.put("token", newToken()).put("admin", type.equals("3") ? "1" : "0").put("type", type)
						.put("regtime", now).put("lasttime", now).put("pid", r.p("province")).put("cid", r.p("city"))
						.put("login", r.p("login")).put("name", r.p("name")).put("pic", "").put("email", r.p("email"))
						.put("usign", "").put("im", "").put("sex", "").put("mschool", r.p("middle"))
						.put("province", provinceName(r.p("province"))).put("city", cityName(r.p("city")))
						.put("teacherlevel", type.equals("3") ? "1" : "0").put("can_num", "").put("spe_skill", "")
						.put("grade", "").put("prize", "").put("social", "").put("self_evaluation", "").put("assure", "0");
				PortalServer.users.put(id, u);
				return signedIn(u);
			}
		});
		PortalServer.on("login.php", new PortalServer.Endpoint() {
			public Object handle(PortalServer.Req r) throws Exception {
				JSONObject u = find("mobile", r.p("mobile"));
				if (u == null || r.p("mobile").isEmpty()) {
					return PortalServer.status("0");
				}
				if (!u.getString("password").equals(r.p("password"))) {
					return PortalServer.status("-1");
				}
				u.put("token", newToken()).put("lasttime", now());
				return signedIn(u);
			}
		});
		PortalServer.on("password.php", new PortalServer.Endpoint() {
			public Object handle(PortalServer.Req r) throws Exception {
				JSONObject u = find("mobile", r.p("mobile"));
				boolean match = u != null && !r.p("mobile").isEmpty() && u.getString("email").equalsIgnoreCase(r.p("email").trim())
						&& !u.getString("email").isEmpty();
				return PortalServer.status(match ? "1" : "0");
			}
		});
		PortalServer.on("usereditpwd.php", new PortalServer.Endpoint() {
			public Object handle(PortalServer.Req r) throws Exception {
				JSONObject u = PortalServer.auth(r);
				if (u == null) {
					return PortalServer.status("-3");
				}
				if (!u.getString("password").equals(r.p("oldpwd")) || r.p("newpwd").isEmpty()) {
					return PortalServer.status("-1");
				}
				u.put("password", r.p("newpwd")).put("token", "");
				return PortalServer.ok();
			}
		});
	}

	/** The answer of a successful login or registration: user, token, admin and userinfo (a JSON text). */
	static JSONObject signedIn(JSONObject u) throws Exception {
		return PortalServer.ok().put("user", u.getString("id")).put("token", u.getString("token"))
				.put("admin", u.getString("admin")).put("userinfo", userinfo(u).toString());
	}

	/** The profile fields of a user record, as login.php hands them out. */
	static JSONObject userinfo(JSONObject u) throws Exception {
		JSONObject info = new JSONObject();
		for (String k : USERINFO) {
			info.put(k, u.optString(k));
		}
		return info;
	}

	/** The user whose field equals value, or null. */
	static JSONObject find(String field, String value) {
		for (JSONObject u : PortalServer.users.values()) {
			if (u.optString(field).equals(value)) {
				return u;
			}
		}
		return null;
	}

	static JSONObject province(String pid) throws Exception {
		JSONArray all = PortalServer.data.getJSONArray("provinces");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("id").equals(pid)) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	/** Name of a province id, "" when unknown. */
	static String provinceName(String pid) throws Exception {
		JSONObject p = province(pid);
		return p == null ? "" : p.getString("name");
	}

	/** Name of a city id, "" when unknown. */
	static String cityName(String cid) throws Exception {
		JSONArray all = PortalServer.data.getJSONArray("provinces");
		for (int i = 0; i < all.length(); i++) {
			JSONArray cities = all.getJSONObject(i).getJSONArray("cities");
			for (int j = 0; j < cities.length(); j++) {
				if (cities.getJSONObject(j).getString("id").equals(cid)) {
					return cities.getJSONObject(j).getString("name");
				}
			}
		}
		return "";
	}

	static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}
}
