/*
 * Me-tab endpoints of the backend replacement: profile completeness, profile edits, avatar upload,
 * certification codes and feedback. Every call needs user + token (else status "-3").
 *
 * Profile fields live in the user record (see AccountApi); this area adds "birthday" to it.
 * State of its own:
 * - codes: {id, uid (maker), content (8 digits), validatelevel ("1" user, "2" middle-school teacher, "3" its
 *   admin: the assure a validation gives), allowcount, totalcount (validations so far), addtime, endtime
 *   ("yyyy-MM-dd HH:mm:ss", 30 days on)}, id ascending.
 * - feedbacks: {id, uid, text, feedback (the reply, "" none yet), pic ("" none), addtime}, id ascending.
 *
 * user_perfection.php   -> degree (per cent of the PERFECTION fields filled).
 * information_modify.php tel, login, email, wechat, candidate, sex (男/女; 未填 = unknown), birthday, usign, each
 *                       optional -> status, msg; "-4" when tel or login belongs to another user.
 * information_modify2.php act=grade|province|city|special|prize|social|self with the field of that name
 *                       -> backgrade / province (name) / cityname / backspecial / backprize / backsocial / backself.
 * postpic.php           multipart attach -> pic (URL), kept as the user's pic.
 * validate.php          content -> assure (kept as the user's assure), msg.
 * code.php              whichone (level), count -> content, limit, endtime, msg. Teachers make any level,
 *                       a middle-school admin (assure 3) levels 1-2, a middle-school teacher (assure 2) level 1.
 * validatelist.php      last (id), size -> validatelist (JSON text, "null" when empty): my codes, newest first.
 * select_feedback.php   last (id), size -> list (JSON text, "null" when empty): my feedback, newest first.
 * feedback.php          POST content -> status.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

class MeApi {
	static final String[] PERFECTION = { "pic", "login", "name", "mobile", "email", "usign", "im", "sex", "birthday",
			"can_num", "mschool", "province", "city", "grade", "spe_skill", "prize", "social", "self_evaluation" };
	static final List<JSONObject> codes = new ArrayList<JSONObject>();
	static final List<JSONObject> feedbacks = new ArrayList<JSONObject>();
	static final Random random = new Random();

	interface Authed {
		Object handle(PortalServer.Req r, JSONObject u) throws Exception;
	}

	static void on(String path, final Authed a) {
		PortalServer.on(path, new PortalServer.Endpoint() {
			public Object handle(PortalServer.Req r) throws Exception {
				JSONObject u = PortalServer.auth(r);
				return u == null ? PortalServer.status("-3").put("msg", "请重新登录") : a.handle(r, u);
			}
		});
	}

	static void register() {
		on("user_perfection.php", MeApi::perfection);
		on("information_modify.php", MeApi::modify);
		on("information_modify2.php", MeApi::modify2);
		on("postpic.php", MeApi::postpic);
		on("validate.php", MeApi::validate);
		on("code.php", MeApi::code);
		on("validatelist.php", (r, u) -> page(codes, u, r, "validatelist"));
		on("select_feedback.php", (r, u) -> page(feedbacks, u, r, "list"));
		on("feedback.php", MeApi::feedback);
	}

	static Object perfection(PortalServer.Req r, JSONObject u) throws Exception {
		int filled = 0;
		for (String k : PERFECTION) {
			if (!u.optString(k).trim().isEmpty()) {
				filled++;
			}
		}
		return PortalServer.ok().put("degree", String.valueOf(filled * 100 / PERFECTION.length));
	}

	static Object modify(PortalServer.Req r, JSONObject u) throws Exception {
		String[][] fields = { { "tel", "mobile" }, { "login", "login" }, { "email", "email" }, { "wechat", "im" },
				{ "candidate", "can_num" }, { "sex", "sex" }, { "birthday", "birthday" }, { "usign", "usign" } };
		for (String k : new String[] { "mobile", "login" }) {
			String v = r.p(k.equals("mobile") ? "tel" : k).trim();
			JSONObject owner = v.isEmpty() ? null : AccountApi.find(k, v);
			if (owner != null && owner != u) {
				return PortalServer.status("-4").put("msg", "已经被使用");
			}
		}
		for (String[] f : fields) {
			String v = r.p(f[0]).trim();
			if (!v.isEmpty()) {
				u.put(f[1], f[0].equals("sex") && !v.equals("男") && !v.equals("女") ? "" : v);
			}
		}
		return PortalServer.ok().put("msg", "修改成功");
	}

	static Object modify2(PortalServer.Req r, JSONObject u) throws Exception {
		String act = r.p("act");
		String v = r.p(act).trim();
		if (v.isEmpty()) {
			return PortalServer.status("0").put("msg", "内容不能为空");
		}
		JSONObject out = PortalServer.ok().put("msg", "修改成功");
		if (act.equals("province")) {
			if (AccountApi.province(v) == null) {
				return PortalServer.status("0").put("msg", "没有这个省份");
			}
			u.put("pid", v).put("province", AccountApi.provinceName(v));
			return out.put("province", u.getString("province"));
		}
		if (act.equals("city")) {
			if (AccountApi.cityName(v).isEmpty()) {
				return PortalServer.status("0").put("msg", "没有这个城市");
			}
			u.put("cid", v).put("city", AccountApi.cityName(v));
			return out.put("cityname", u.getString("city"));
		}
		String[][] acts = { { "grade", "grade", "backgrade" }, { "special", "spe_skill", "backspecial" },
				{ "prize", "prize", "backprize" }, { "social", "social", "backsocial" },
				{ "self", "self_evaluation", "backself" } };
		for (String[] a : acts) {
			if (a[0].equals(act)) {
				u.put(a[1], v);
				return out.put(a[2], v);
			}
		}
		return PortalServer.status("0").put("msg", "未知操作");
	}

	static Object postpic(PortalServer.Req r, JSONObject u) throws Exception {
		byte[] pic = r.files.get("attach");
		if (pic == null || pic.length == 0) {
			return PortalServer.status("0").put("msg", "没有图片");
		}
		u.put("pic", PortalServer.saveUpload(r.fileNames.get("attach"), pic));
		return PortalServer.ok().put("pic", u.getString("pic"));
	}

	static Object validate(PortalServer.Req r, JSONObject u) throws Exception {
		String content = r.p("content").trim();
		for (JSONObject c : codes) {
			if (!c.getString("content").equals(content) || content.isEmpty()) {
				continue;
			}
			if (c.getString("endtime").compareTo(ChatApi.now()) < 0) {
				return PortalServer.status("0").put("msg", "认证码已过期");
			}
			int used = ChatApi.num(c.getString("totalcount"));
			if (used >= ChatApi.num(c.getString("allowcount"))) {
				return PortalServer.status("0").put("msg", "认证码已用完");
			}
			c.put("totalcount", String.valueOf(used + 1));
			u.put("assure", c.getString("validatelevel"));
			return PortalServer.ok().put("msg", "认证成功").put("assure", u.getString("assure"));
		}
		return PortalServer.status("0").put("msg", "认证码无效");
	}

	static Object code(PortalServer.Req r, JSONObject u) throws Exception {
		int level = ChatApi.num(r.p("whichone"));
		int most = ChatApi.isTeacher(u) ? 3 : ChatApi.num(u.optString("assure")) - 1;
		if (level < 1 || level > most) {
			return PortalServer.status("0").put("msg", "没有权限生成这种认证码");
		}
		int count = Math.max(1, ChatApi.num(r.p("count")));
		String content;
		do {
			content = String.valueOf(10000000 + random.nextInt(90000000));
		} while (codeExists(content));
		Date now = new Date();
		String end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now.getTime() + 30L * 24 * 3600 * 1000));
		JSONObject c = new JSONObject().put("id", PortalServer.nextId("code")).put("uid", u.getString("id"))
				.put("content", content).put("validatelevel", String.valueOf(level)).put("allowcount", String.valueOf(count))
				.put("totalcount", "0").put("addtime", ChatApi.now()).put("endtime", end);
		codes.add(c);
		return PortalServer.ok().put("msg", "生成成功").put("content", content).put("limit", String.valueOf(count))
				.put("endtime", end);
	}

	static boolean codeExists(String content) throws Exception {
		for (JSONObject c : codes) {
			if (c.getString("content").equals(content)) {
				return true;
			}
		}
		return false;
	}

	static Object feedback(PortalServer.Req r, JSONObject u) throws Exception {
		if (r.p("content").trim().isEmpty()) {
			return PortalServer.status("0").put("msg", "反馈内容不能为空");
		}
		feedbacks.add(new JSONObject().put("id", PortalServer.nextId("feedback")).put("uid", u.getString("id"))
				.put("text", r.p("content")).put("feedback", "").put("pic", "").put("addtime", ChatApi.now()));
		return PortalServer.ok().put("msg", "提交成功");
	}

	/** One page of the user's entries, newest first, older than id last when given. */
	static Object page(List<JSONObject> all, JSONObject u, PortalServer.Req r, String key) throws Exception {
		int last = r.i("last", Integer.MAX_VALUE);
		int size = r.i("size", 10);
		JSONArray list = new JSONArray();
		for (int i = all.size() - 1; i >= 0 && list.length() < size; i--) {
			JSONObject e = all.get(i);
			if (e.getString("uid").equals(u.getString("id")) && ChatApi.num(e.getString("id")) < last) {
				list.put(e);
			}
		}
		return PortalServer.ok().put(key, list.length() == 0 ? "null" : list.toString());
	}
}
