/*
 * Consult-tab endpoints of the backend replacement: the consult list, notices and their review, province and
 * city statistics, teacher and student lists, profiles and friends.
 *
 * State:
 * - friends: {id, uid (owner), fuid (the friend)}: each user's own contact list, id ascending.
 * - notices: made by every broadcast (post.php isuser 2/3/4, see ChatApi): {id, mid, uid (sender), isuser,
 *   target, content, attach, small, addtime, state ("wait", "pass", "deny"), consultid (reviewer), consulttime,
 *   seq}. A sender of teacher level 2 or more needs no review (passed, reviewer himself); level 1 waits for a
 *   reviewer of level 2 or more (notice.php). seq grows at every change, so refresh.php's nmid moves.
 *   Who sees what (noticelist.php): students the passed notices that reach them (all users, their pid or cid);
 *   teachers of level 2 or more every notice; level 1 teachers their own.
 * User fields read: id, login, name, pic, usign, admin, teacherlevel, type (register role 1..4), pid, cid,
 * province, city, mschool, mobile, tel, email, im, sex, grade, spe_skill, prize, social, self_evaluation,
 * regtime, lasttime. data.json: provinces[] {id, name, cities[] {id, name}}. Followed schools: SchoolApi.follows.
 *
 * consult.php    -> num_group2/3/4, num_two (groups of that level not listed), pteacherlist/cteacherlist[]
 *                   {uid, pic, sign, loginname, talkcount, messageid} (teachers of my province outside my city /
 *                   of my city), group2list/group3list/group4list[] (ChatApi.groupRow, at most 3 each, newest).
 * noticelist.php ispass (pass/wait/deny), last, size -> passlist, reviewlist, denylist (the asked one, the others
 *                "null").
 * notice.php     nid, ispass (1 pass, -1 refuse).
 * statsprovince.php -> list[] {id, name, admin (teachers), user (other users), talk (one-to-one messages sent)}.
 * statscity.php  province -> the same per city.
 * teacher.php / student.php  city (cid), keyword, last (uid), size -> list[]; status "0" when empty.
 * teacherinfo.php / userinfo.php  id -> the profile.
 * friend.php     act=add flist ("1" added, "-1" already friends) | sel [last size] -> list[] {id, uid, memo, login,
 *                pic, usign} | del flist.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves the consult-tab requests from shared in-memory state: the friends and notices lists here,
 * ChatApi's messages and groups, PortalServer's users and SchoolApi's follows, so answers change
 * as other areas post messages or add groups. Each handler first calls PortalServer.auth and
 * answers status "-3" when it yields no user. Paged lists treat last as an exclusive cursor on a
 * numeric id: notices and groups are walked from the end of their insertion-ordered lists and keep
 * ids below last, while teachers, students and friends are walked in ascending id order and keep
 * ids above it. Counts such as talk, gtalk and talkcount are recomputed on every request by
 * scanning ChatApi.messages. Several empty arrays go out as the string "null" through orNull.
 */
class ConsultApi {
	static final List<JSONObject> friends = new ArrayList<JSONObject>();
	static final List<JSONObject> notices = new ArrayList<JSONObject>();

	static void register() {
		PortalServer.on("consult.php", ConsultApi::consult);
		PortalServer.on("noticelist.php", ConsultApi::noticelist);
		PortalServer.on("notice.php", ConsultApi::notice);
		PortalServer.on("statsprovince.php", ConsultApi::statsprovince);
		PortalServer.on("statscity.php", ConsultApi::statscity);
		PortalServer.on("teacher.php", r -> people(r, true));
		PortalServer.on("student.php", r -> people(r, false));
		PortalServer.on("teacherinfo.php", ConsultApi::teacherinfo);
		PortalServer.on("userinfo.php", ConsultApi::userinfo);
		PortalServer.on("friend.php", ConsultApi::friend);
	}

	static boolean isFriend(String owner, String other) {
		for (JSONObject f : friends) {
			if (f.optString("uid").equals(owner) && f.optString("fuid").equals(other)) {
				return true;
			}
		}
		return false;
	}

	/** Users sorted by numeric id, the order the lists page in. */
	static List<JSONObject> users() {
		List<JSONObject> all = new ArrayList<JSONObject>(PortalServer.users.values());
		Collections.sort(all, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Integer.compare(ChatApi.num(a.optString("id")), ChatApi.num(b.optString("id")));
			}
		});
		return all;
	}

	static String role(JSONObject u) {
		if (ChatApi.isTeacher(u)) {
			return "1" + Math.min(ChatApi.level(u), 3) + "0";
		}
		int type = ChatApi.num(u.optString("type"));
		return "00" + (type >= 1 && type <= 4 ? type - 1 : 0);
	}

	static String sexCode(String sex) {
		if (sex.equals("男") || sex.equals("1")) {
			return "1";
		}
		return sex.equals("女") || sex.equals("-1") ? "-1" : "0";
	}

	/** Distinct users a user has one-to-one messages with (either way), in order of first message. */
	static Set<String> partners(String uid) {
		Set<String> s = new LinkedHashSet<String>();
		for (JSONObject m : ChatApi.messages) {
			if ("1".equals(m.optString("isuser"))) {
				if (m.optString("uid").equals(uid)) {
					s.add(m.optString("id"));
				} else if (m.optString("id").equals(uid)) {
					s.add(m.optString("uid"));
				}
			}
		}
		return s;
	}

	/** Messages sent by a user with the given isuser ("" any). */
	static int sent(String uid, String isuser) {
		int n = 0;
		for (JSONObject m : ChatApi.messages) {
			if (m.optString("uid").equals(uid) && (isuser.isEmpty() || isuser.equals(m.optString("isuser")))) {
				n++;
			}
		}
		return n;
	}

	static JSONArray names(String name, String key) throws Exception {
		JSONArray a = new JSONArray();
		if (!name.isEmpty()) {
			a.put(new JSONObject().put(key, name));
		}
		return a;
	}

	static Object orNull(JSONArray a) {
		return a.length() == 0 ? "null" : a;
	}

	// ---- notices

	static void newNotice(JSONObject m, JSONObject sender) throws Exception {
		JSONObject n = new JSONObject().put("id", PortalServer.nextId("notice")).put("mid", m.getString("mid"))
				.put("uid", sender.getString("id")).put("isuser", m.getString("isuser")).put("target", m.getString("id"))
				.put("content", m.getString("mbody")).put("attach", m.getString("attach")).put("small", m.getString("small"))
				.put("addtime", m.getString("time")).put("state", "wait").put("consultid", "").put("consulttime", "")
				.put("seq", Integer.parseInt(PortalServer.nextId("noticeseq")));
		if (ChatApi.level(sender) > 1) {
			n.put("state", "pass").put("consultid", sender.getString("id")).put("consulttime", m.getString("time"));
		}
		notices.add(n);
	}

	static boolean broadcastPassed(String mid) {
		for (JSONObject n : notices) {
			if (n.optString("mid").equals(mid)) {
				return "pass".equals(n.optString("state"));
			}
		}
		return false;
	}

	static boolean sees(JSONObject u, JSONObject n) {
		if (!ChatApi.isTeacher(u)) {
			return "pass".equals(n.optString("state")) && ChatApi.covers(n.optString("isuser"), n.optString("target"), u);
		}
		return ChatApi.level(u) > 1 || n.optString("uid").equals(u.optString("id"));
	}

	/** The highest change number among the notices u sees, "" when none. */
	static String newestNotice(JSONObject u) {
		int seq = 0;
		for (JSONObject n : notices) {
			if (sees(u, n)) {
				seq = Math.max(seq, n.optInt("seq"));
			}
		}
		return seq == 0 ? "" : String.valueOf(seq);
	}

	static JSONObject noticeRow(JSONObject n) throws Exception {
		String uid = n.getString("uid");
		JSONObject sender = PortalServer.users.get(uid);
		String cid = n.getString("consultid");
		JSONObject reviewer = PortalServer.users.get(cid);
		return new JSONObject().put("addtime", n.getString("addtime")).put("uid", uid)
				.put("teacherlevel", String.valueOf(sender == null ? 0 : ChatApi.level(sender)))
				.put("loginname", ChatApi.field(uid, "login")).put("name", ChatApi.field(uid, "name"))
				.put("content", n.getString("content")).put("attach", n.getString("attach")).put("id", n.getString("id"))
				.put("pic", ChatApi.field(uid, "pic")).put("small", n.getString("small")).put("consultid", cid)
				.put("consulttime", n.getString("consulttime")).put("consultname", ChatApi.field(cid, "name"))
				.put("consultloginname", ChatApi.field(cid, "login"))
				.put("consultlevel", reviewer == null ? "null" : String.valueOf(ChatApi.level(reviewer)))
				.put("consultpic", ChatApi.field(cid, "pic"));
	}

	static Object noticelist(PortalServer.Req r) throws Exception {
		JSONObject u = PortalServer.auth(r);
		if (u == null) {
			return PortalServer.status("-3");
		}
		String state = r.p("ispass");
		boolean from = !r.p("last").trim().isEmpty();
		int last = ChatApi.num(r.p("last"));
		int size = r.i("size", 10);
		if (size <= 0) {
			size = 10;
		}
		JSONArray list = new JSONArray();
		for (int i = notices.size() - 1; i >= 0 && list.length() < size; i--) {
			JSONObject n = notices.get(i);
			if (n.optString("state").equals(state) && sees(u, n) && (!from || ChatApi.num(n.getString("id")) < last)) {
				list.put(noticeRow(n));
			}
		}
		return PortalServer.ok().put("passlist", "pass".equals(state) ? orNull(list) : "null")
				.put("reviewlist", "wait".equals(state) ? orNull(list) : "null")
				.put("denylist", "deny".equals(state) ? orNull(list) : "null");
	}

	static Object notice(PortalServer.Req r) throws Exception {
		JSONObject u = PortalServer.auth(r);
		if (u == null) {
			return PortalServer.status("-3");
		}
		String pass = r.p("ispass");
		if (!ChatApi.isTeacher(u) || ChatApi.level(u) < 2 || !pass.equals("1") && !pass.equals("-1")) {
			return PortalServer.status("0");
		}
		for (JSONObject n : notices) {
			if (n.optString("id").equals(r.p("nid")) && "wait".equals(n.optString("state"))) {
				n.put("state", pass.equals("1") ? "pass" : "deny").put("consultid", u.getString("id"))
						.put("consulttime", ChatApi.now()).put("seq", Integer.parseInt(PortalServer.nextId("noticeseq")));
				return PortalServer.ok();
			}
		}
		return PortalServer.status("0");
	}

	// ---- consult list

	static JSONObject teacherRow(JSONObject t, String me) throws Exception {
		String uid = t.getString("id");
		return new JSONObject().put("uid", uid).put("pic", t.optString("pic")).put("sign", t.optString("usign"))
				.put("loginname", t.optString("login")).put("talkcount", String.valueOf(partners(uid).size()))
				.put("messageid", ChatApi.newestBetween(me, uid));
	}

	static Object consult(PortalServer.Req r) throws Exception {
		JSONObject u = PortalServer.auth(r);
		if (u == null) {
			return PortalServer.status("-3");
		}
		String me = u.getString("id");
		String pid = u.optString("pid");
		String cid = u.optString("cid");
		JSONArray plist = new JSONArray();
		JSONArray clist = new JSONArray();
		for (JSONObject t : users()) {
			if (!ChatApi.isTeacher(t) || t.optString("id").equals(me)) {
				continue;
			}
			if (!cid.isEmpty() && cid.equals(t.optString("cid"))) {
				clist.put(teacherRow(t, me));
			} else if (!pid.isEmpty() && pid.equals(t.optString("pid"))) {
				plist.put(teacherRow(t, me));
			}
		}
		JSONObject o = PortalServer.ok().put("pteacherlist", orNull(plist)).put("cteacherlist", orNull(clist))
				.put("num_two", 0);
		List<JSONObject> all = new ArrayList<JSONObject>(ChatApi.groups.values());
		for (int level = 2; level <= 4; level++) {
			JSONArray list = new JSONArray();
			int more = 0;
			for (int i = all.size() - 1; i >= 0; i--) {
				JSONObject g = all.get(i);
				if (g.getString("level").equals(String.valueOf(level))) {
					if (list.length() < 3) {
						list.put(ChatApi.groupRow(g));
					} else {
						more++;
					}
				}
			}
			o.put("group" + level + "list", orNull(list)).put("num_group" + level, more);
		}
		return o;
	}

	// ---- statistics and lists

	static JSONObject statsRow(String id, String name, String key) throws Exception {
		int teachers = 0;
		int others = 0;
		int talk = 0;
		for (JSONObject u : PortalServer.users.values()) {
			if (!id.equals(u.optString(key))) {
				continue;
			}
			if (ChatApi.isTeacher(u)) {
				teachers++;
			} else {
				others++;
			}
			talk += sent(u.optString("id"), "1");
		}
		return new JSONObject().put("id", id).put("name", name).put("admin", String.valueOf(teachers))
				.put("user", String.valueOf(others)).put("talk", String.valueOf(talk));
	}

	static Object statsprovince(PortalServer.Req r) throws Exception {
		if (PortalServer.auth(r) == null) {
			return PortalServer.status("-3");
		}
		JSONArray provinces = PortalServer.data.getJSONArray("provinces");
		JSONArray list = new JSONArray();
		for (int i = 0; i < provinces.length(); i++) {
			JSONObject p = provinces.getJSONObject(i);
			list.put(statsRow(p.getString("id"), p.getString("name"), "pid"));
		}
		return PortalServer.ok().put("list", list);
	}

	static Object statscity(PortalServer.Req r) throws Exception {
		if (PortalServer.auth(r) == null) {
			return PortalServer.status("-3");
		}
		JSONArray provinces = PortalServer.data.getJSONArray("provinces");
		for (int i = 0; i < provinces.length(); i++) {
			JSONObject p = provinces.getJSONObject(i);
			if (p.getString("id").equals(r.p("province"))) {
				JSONArray cities = p.getJSONArray("cities");
				JSONArray list = new JSONArray();
				for (int j = 0; j < cities.length(); j++) {
					JSONObject c = cities.getJSONObject(j);
					list.put(statsRow(c.getString("id"), c.getString("name"), "cid"));
				}
				return PortalServer.ok().put("list", list);
			}
		}
		return PortalServer.status("0");
	}

	static boolean matches(JSONObject u, String keyword) {
		if (keyword.isEmpty()) {
			return true;
		}
		for (String k : new String[] { "id", "login", "name", "mobile", "mschool" }) {
			if (u.optString(k).contains(keyword)) {
				return true;
			}
		}
		return false;
	}

	static Object people(PortalServer.Req r, boolean teachers) throws Exception {
		if (PortalServer.auth(r) == null) {
			return PortalServer.status("-3");
		}
		String city = r.p("city").trim();
		String keyword = r.p("keyword").trim();
		boolean from = !r.p("last").trim().isEmpty();
		int last = ChatApi.num(r.p("last"));
		int size = r.i("size", teachers ? 10 : 20);
		if (size <= 0) {
			size = teachers ? 10 : 20;
		}
		JSONArray list = new JSONArray();
		for (JSONObject u : users()) {
			String uid = u.optString("id");
			if (list.length() >= size) {
				break;
			}
			if (ChatApi.isTeacher(u) != teachers || !city.isEmpty() && !city.equals(u.optString("cid"))
					|| !matches(u, keyword) || from && ChatApi.num(uid) <= last) {
				continue;
			}
			JSONObject row = new JSONObject().put("uid", uid).put("login", u.optString("login"))
					.put("name", u.optString("name")).put("pic", u.optString("pic")).put("sign", u.optString("usign"))
					.put("role", role(u));
			if (teachers) {
				row.put("talk", String.valueOf(sent(uid, "1"))).put("gtalk", String.valueOf(sent(uid, "0")));
			} else {
				row.put("mschool", u.optString("mschool")).put("talk", String.valueOf(sent(uid, "")));
			}
			list.put(row);
		}
		return PortalServer.status(list.length() == 0 ? "0" : "1").put("list", list);
	}

	// ---- profiles

	static Object teacherinfo(PortalServer.Req r) throws Exception {
		if (PortalServer.auth(r) == null) {
			return PortalServer.status("-3");
		}
		JSONObject t = PortalServer.users.get(r.p("id"));
		if (t == null) {
			return PortalServer.status("0");
		}
		String uid = t.getString("id");
		return PortalServer.ok().put("id", uid).put("pic", t.optString("pic")).put("login", t.optString("login"))
				.put("name", t.optString("name")).put("fans", String.valueOf(partners(uid).size()))
				.put("talk", String.valueOf(sent(uid, "1"))).put("gtalk", String.valueOf(sent(uid, "0")))
				.put("regtime", t.optString("regtime")).put("lasttime", t.optString("lasttime")).put("role", role(t))
				.put("usign", t.optString("usign")).put("mobile", t.optString("mobile")).put("tel", t.optString("tel"))
				.put("provincelist", orNull(names(t.optString("province"), "name")))
				.put("citylist", orNull(names(t.optString("city"), "name")));
	}

	static Object userinfo(PortalServer.Req r) throws Exception {
		JSONObject me = PortalServer.auth(r);
		if (me == null) {
			return PortalServer.status("-3");
		}
		JSONObject u = PortalServer.users.get(r.p("id"));
		if (u == null) {
			return PortalServer.status("0");
		}
		String uid = u.getString("id");
		JSONArray teachers = new JSONArray();
		for (String p : partners(uid)) {
			JSONObject t = PortalServer.users.get(p);
			if (t != null && ChatApi.isTeacher(t)) {
				teachers.put(new JSONObject().put("loginname", t.optString("login")));
			}
		}
		int fans = 0;
		int friendCount = 0;
		for (JSONObject f : friends) {
			if (f.optString("fuid").equals(uid)) {
				fans++;
			}
			if (f.optString("uid").equals(uid)) {
				friendCount++;
			}
		}
		JSONObject o = PortalServer.ok().put("id", uid);
		for (String k : new String[] { "email", "im", "province", "city", "grade", "spe_skill", "prize", "social",
				"self_evaluation", "name", "login", "pic", "usign", "mobile", "regtime", "lasttime", "mschool", "tel" }) {
			o.put(k, u.optString(k));
		}
		return o.put("sex", sexCode(u.optString("sex"))).put("admin", ChatApi.isTeacher(u) ? "1" : "0")
				.put("role", role(u)).put("teacherlist", orNull(teachers)).put("schoollist", orNull(schools(uid)))
				.put("fans", String.valueOf(fans)).put("friend", String.valueOf(friendCount))
				.put("isfriend", isFriend(me.getString("id"), uid) ? "1" : "0");
	}

	/** The schools a user follows (SchoolApi.follows), as [{name}]. */
	static JSONArray schools(String uid) throws Exception {
		JSONArray a = new JSONArray();
		List<String> ids = SchoolApi.follows.get(uid);
		for (int i = 0; ids != null && i < ids.size(); i++) {
			JSONObject s = SchoolApi.byId(ids.get(i));
			if (s != null) {
				a.put(new JSONObject().put("name", s.getString("name")));
			}
		}
		return a;
	}

	// ---- friends

	static Object friend(PortalServer.Req r) throws Exception {
		JSONObject u = PortalServer.auth(r);
		if (u == null) {
			return PortalServer.status("-3");
		}
		String me = u.getString("id");
		String act = r.p("act");
		if ("add".equals(act)) {
			boolean added = false;
			boolean any = false;
			for (String f : r.p("flist").split(",")) {
				f = f.trim();
				if (f.equals(me) || !PortalServer.users.containsKey(f)) {
					continue;
				}
				any = true;
				if (!isFriend(me, f)) {
					friends.add(new JSONObject().put("id", PortalServer.nextId("friend")).put("uid", me).put("fuid", f));
					added = true;
				}
			}
			return PortalServer.status(added ? "1" : any ? "-1" : "0");
		}
		if ("sel".equals(act)) {
			boolean from = !r.p("last").trim().isEmpty();
			int last = ChatApi.num(r.p("last"));
			int size = r.i("size", 0);
			JSONArray list = new JSONArray();
			for (JSONObject f : friends) {
				if (!f.optString("uid").equals(me) || from && ChatApi.num(f.getString("id")) <= last
						|| size > 0 && list.length() >= size) {
					continue;
				}
				String fuid = f.getString("fuid");
				list.put(new JSONObject().put("id", f.getString("id")).put("uid", fuid)
						.put("memo", ChatApi.field(fuid, "usign")).put("login", ChatApi.field(fuid, "login"))
						.put("pic", ChatApi.field(fuid, "pic")).put("usign", ChatApi.field(fuid, "usign")));
			}
			return PortalServer.ok().put("list", list);
		}
		if ("del".equals(act)) {
			boolean removed = false;
			for (String f : r.p("flist").split(",")) {
				for (Iterator<JSONObject> it = friends.iterator(); it.hasNext();) {
					JSONObject row = it.next();
					if (row.optString("uid").equals(me) && row.optString("fuid").equals(f.trim())) {
						it.remove();
						removed = true;
					}
				}
			}
			return PortalServer.status(removed ? "1" : "0");
		}
		return PortalServer.status("0");
	}
}
