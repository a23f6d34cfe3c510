/*
 * Chat endpoints of the backend replacement: messages (one-to-one, group, broadcast), groups and their
 * members, the new-message poll and the dialogue list.
 *
 * State (kept here, read by ConsultApi too):
 * - messages: {mid, uid (sender), isuser, id (target), mbody, attach, small, type, time}, mid ascending.
 *   isuser "1" one-to-one (id = the other user), "0" group (id = gid), "2" province (id = pid), "3" city
 *   (id = cid), "4" all users (id "1"). A broadcast (2/3/4) also makes a notice (ConsultApi.newNotice) and
 *   reaches its users once that notice is passed.
 * - groups: gid -> {gid, name, uid (creator), level ("2" 分组讨论, "3" 公共咨询, "4" 自由交流), intro, pic, time}.
 * - members: {id, gid, uid}, id ascending.
 * User fields read: login, name, pic, usign, admin, pid, cid, teacherlevel.
 *
 * message.php  last, size, isold (0: newer than last, oldest first; 1: older than last, newest first), isuser, id
 *              -> list[] {mid, uid, mbody, attach, small, type, time, login, memo, pic}; status "0" when empty.
 * post.php     isuser, id, type (-1 text, 0 image, 1 voice), mbody, file part attach -> msg {same fields}.
 * refresh.php  -> mid (newest one-to-one message to me), gmid (newest message of another in my groups),
 *              nmid (newest change among the notices I see); "" when none.
 * stranger.php page, size -> msg[] {new, id, mbody, type, attach, count, login, pic, time, small}: my one-to-one
 *              dialogues with users who are not my friends, newest first; status "0" when the page is empty.
 * mgroup.php   act=add name [level] | edt gid name | del gid | sel keywrod last size
 *              -> sel: list[] {id, name, uid, login, pic, time, member, level, intro, count}, newest first.
 * mgroupuser.php act=add gid ulist ("1,2,") -> status "1" added, "2" all were members already
 *              | sel gid last size -> list[] {id, uid, login, pic} | del gid uid.
 * grouplist.php level last size -> group<level>list[] {gid, pic, gname, level, intro, messageid, count}, newest
 *              first, "null" when empty.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class ChatApi {
	static final List<JSONObject> messages = new ArrayList<JSONObject>();
	static final Map<String, JSONObject> groups = new LinkedHashMap<String, JSONObject>();
	static final List<JSONObject> members = new ArrayList<JSONObject>();

	static void register() {
		PortalServer.on("message.php", ChatApi::message);
		PortalServer.on("post.php", ChatApi::post);
		PortalServer.on("refresh.php", ChatApi::refresh);
		PortalServer.on("stranger.php", ChatApi::stranger);
		PortalServer.on("mgroup.php", ChatApi::mgroup);
		PortalServer.on("mgroupuser.php", ChatApi::mgroupuser);
		PortalServer.on("grouplist.php", ChatApi::grouplist);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String field(String uid, String key) {
		JSONObject u = PortalServer.users.get(uid);
		return u == null ? "" : u.optString(key);
	}

	static boolean isTeacher(JSONObject u) {
		return "1".equals(u.optString("admin"));
	}

	/** Teacher level as a number: 0 for students, at least 1 for teachers. */
	static int level(JSONObject u) {
		int l = num(u.optString("teacherlevel"));
		return isTeacher(u) && l < 1 ? 1 : l;
	}

	/** Whether a broadcast to (isuser, id) covers user u. */
	static boolean covers(String isuser, String id, JSONObject u) {
		return "4".equals(isuser) || "2".equals(isuser) && id.equals(u.optString("pid"))
				|| "3".equals(isuser) && id.equals(u.optString("cid"));
	}

	/** A message as the clients read it, with the sender's login, signature and picture. */
	static JSONObject out(JSONObject m) throws Exception {
		String uid = m.getString("uid");
		return new JSONObject().put("mid", m.getString("mid")).put("uid", uid).put("mbody", m.getString("mbody"))
				.put("attach", m.getString("attach")).put("small", m.getString("small")).put("type", m.getString("type"))
				.put("time", m.getString("time")).put("login", field(uid, "login")).put("memo", field(uid, "usign"))
				.put("pic", field(uid, "pic"));
	}

	/** Whether message m belongs to the conversation (isuser, id) as user u sees it. */
	static boolean inConversation(JSONObject m, String isuser, String id, JSONObject u) {
		String me = u.optString("id");
		if (!isuser.equals(m.optString("isuser"))) {
			return false;
		}
		if ("1".equals(isuser)) {
			return m.optString("uid").equals(me) && m.optString("id").equals(id)
					|| m.optString("uid").equals(id) && m.optString("id").equals(me);
		}
		if ("0".equals(isuser)) {
			return m.optString("id").equals(id);
		}
		if (!m.optString("id").equals(id)) {
			return false;
		}
		if (m.optString("uid").equals(me)) {
			return true;
		}
		return ConsultApi.broadcastPassed(m.optString("mid")) && (isTeacher(u) || covers(isuser, id, u));
	}

	static Object message(PortalServer.Req r) throws Exception {
		JSONObject u = PortalServer.auth(r);
		if (u == null) {
			return PortalServer.status("-3");
		}
		String isuser = r.p("isuser");
		String id = r.p("id");
		boolean old = "1".equals(r.p("isold"));
		int size = r.i("size", old ? 10 : 30);
		if (size <= 0) {
			size = old ? 10 : 30;
		}
		String last = r.p("last").trim();
		int lastMid = num(last);
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (JSONObject m : messages) {
			if (inConversation(m, isuser, id, u)) {
				all.add(m);
			}
		}
		List<JSONObject> picked = new ArrayList<JSONObject>();
		if (old) {
			for (int i = all.size() - 1; i >= 0 && picked.size() < size; i--) {
				if (last.isEmpty() || num(all.get(i).getString("mid")) < lastMid) {
					picked.add(all.get(i));
				}
			}
		} else if (last.isEmpty()) {
			picked.addAll(all.subList(Math.max(0, all.size() - size), all.size()));
		} else {
			for (JSONObject m : all) {
				if (num(m.getString("mid")) > lastMid && picked.size() < size) {
					picked.add(m);
				}
			}
		}
		JSONArray list = new JSONArray();
		for (JSONObject m : picked) {
			list.put(out(m));
		}
		return PortalServer.status(picked.isEmpty() ? "0" : "1").put("list", list);
	}

	static Object post(PortalServer.Req r) throws Exception {
		JSONObject u = PortalServer.auth(r);
		if (u == null) {
			return PortalServer.status("-3");
		}
		String isuser = r.p("isuser");
		String id = r.p("id");
		String type = r.p("type", "-1");
		if ("1".equals(isuser) && !PortalServer.users.containsKey(id) || "0".equals(isuser) && !groups.containsKey(id)
				|| !isuser.matches("[0-4]")) {
			return PortalServer.status("0");
		}
		String attach = "";
		String small = "";
		byte[] file = r.files.get("attach");
		if (file != null) {
			String name = r.fileNames.get("attach");
			attach = PortalServer.saveUpload(name == null || name.isEmpty() ? "attach" : name, file);
			small = "0".equals(type) ? attach : "";
		} else if (!"-1".equals(type)) {
			return PortalServer.status("0");
		}
		JSONObject m = new JSONObject().put("mid", PortalServer.nextId("message")).put("uid", u.getString("id"))
				.put("isuser", isuser).put("id", id).put("mbody", r.p("mbody")).put("attach", attach).put("small", small)
				.put("type", type).put("time", now());
		messages.add(m);
		if (isuser.matches("[234]")) {
			ConsultApi.newNotice(m, u);
		}
		return PortalServer.ok().put("msg", out(m));
	}

	static boolean isMember(String gid, String uid) {
		for (JSONObject member : members) {
			if (member.optString("gid").equals(gid) && member.optString("uid").equals(uid)) {
				return true;
			}
		}
		return false;
	}

	static int memberCount(String gid) {
		int n = 0;
		for (JSONObject member : members) {
			if (member.optString("gid").equals(gid)) {
				n++;
			}
		}
		return n;
	}

	/** Newest mid of a group's messages, "" when it has none. */
	static String newestInGroup(String gid) {
		String newest = "";
		for (JSONObject m : messages) {
			if ("0".equals(m.optString("isuser")) && m.optString("id").equals(gid)) {
				newest = m.optString("mid");
			}
		}
		return newest;
	}

	/** Newest mid of the one-to-one conversation between a and b, "" when none. */
	static String newestBetween(String a, String b) {
		String newest = "";
		for (JSONObject m : messages) {
			if ("1".equals(m.optString("isuser")) && (m.optString("uid").equals(a) && m.optString("id").equals(b)
					|| m.optString("uid").equals(b) && m.optString("id").equals(a))) {
				newest = m.optString("mid");
			}
		}
		return newest;
	}

	static Object refresh(PortalServer.Req r) throws Exception {
		JSONObject u = PortalServer.auth(r);
		if (u == null) {
			return PortalServer.status("-3");
		}
		String me = u.getString("id");
		String mid = "";
		String gmid = "";
		for (JSONObject m : messages) {
			if (m.optString("uid").equals(me)) {
				continue;
			}
			if ("1".equals(m.optString("isuser")) && m.optString("id").equals(me)) {
				mid = m.optString("mid");
			} else if ("0".equals(m.optString("isuser")) && isMember(m.optString("id"), me)) {
				gmid = m.optString("mid");
			}
		}
		return PortalServer.ok().put("mid", mid).put("gmid", gmid).put("nmid", ConsultApi.newestNotice(u));
	}

	static Object stranger(PortalServer.Req r) throws Exception {
		JSONObject u = PortalServer.auth(r);
		if (u == null) {
			return PortalServer.status("-3");
		}
		String me = u.getString("id");
		// newest message and count per partner, partners ordered by their newest message, newest first
		Map<String, JSONObject> newest = new LinkedHashMap<String, JSONObject>();
		Map<String, Integer> count = new LinkedHashMap<String, Integer>();
		for (JSONObject m : messages) {
			if (!"1".equals(m.optString("isuser"))) {
				continue;
			}
			String other = m.optString("uid").equals(me) ? m.optString("id")
					: m.optString("id").equals(me) ? m.optString("uid") : null;
			if (other == null || other.equals(me) || ConsultApi.isFriend(me, other)) {
				continue;
			}
			newest.remove(other);
			newest.put(other, m);
			count.put(other, count.containsKey(other) ? count.get(other) + 1 : 1);
		}
		List<String> partners = new ArrayList<String>(newest.keySet());
		java.util.Collections.reverse(partners);
		int size = r.i("size", 10);
		if (size <= 0) {
			size = 10;
		}
		int from = Math.max(0, r.i("page", 0)) * size;
		JSONArray list = new JSONArray();
		for (int i = from; i < partners.size() && i < from + size; i++) {
			String other = partners.get(i);
			JSONObject m = newest.get(other);
			list.put(new JSONObject().put("new", m.getString("mid")).put("id", other).put("mbody", m.getString("mbody"))
					.put("type", m.getString("type")).put("attach", m.getString("attach"))
					.put("count", String.valueOf(count.get(other))).put("login", field(other, "login"))
					.put("pic", field(other, "pic")).put("time", m.getString("time")).put("small", m.getString("small")));
		}
		return PortalServer.status(list.length() == 0 ? "0" : "1").put("msg", list);
	}

	static JSONObject groupRow(JSONObject g) throws Exception {
		String gid = g.getString("gid");
		return new JSONObject().put("gid", gid).put("pic", g.getString("pic")).put("gname", g.getString("name"))
				.put("level", g.getString("level")).put("intro", g.getString("intro"))
				.put("messageid", newestInGroup(gid)).put("count", String.valueOf(memberCount(gid)));
	}

	static Object mgroup(PortalServer.Req r) throws Exception {
		JSONObject u = PortalServer.auth(r);
		if (u == null) {
			return PortalServer.status("-3");
		}
		String me = u.getString("id");
		String act = r.p("act");
		if ("add".equals(act)) {
			if (r.p("name").trim().isEmpty()) {
				return PortalServer.status("0");
			}
			String gid = PortalServer.nextId("group");
			String level = r.p("level").matches("[234]") ? r.p("level") : "2";
			groups.put(gid, new JSONObject().put("gid", gid).put("name", r.p("name")).put("uid", me).put("level", level)
					.put("intro", "").put("pic", "").put("time", now()));
			members.add(new JSONObject().put("id", PortalServer.nextId("member")).put("gid", gid).put("uid", me));
			return PortalServer.ok().put("gid", gid);
		}
		if ("sel".equals(act)) {
			String key = r.p("keywrod", r.p("keyword"));
			int last = num(r.p("last"));
			int size = r.i("size", 10);
			if (size <= 0) {
				size = 10;
			}
			List<JSONObject> all = new ArrayList<JSONObject>(groups.values());
			JSONArray list = new JSONArray();
			for (int i = all.size() - 1; i >= 0 && list.length() < size; i--) {
				JSONObject g = all.get(i);
				String gid = g.getString("gid");
				if (!r.p("last").trim().isEmpty() && num(gid) >= last || !g.getString("name").contains(key)) {
					continue;
				}
				String owner = g.getString("uid");
				list.put(new JSONObject().put("id", gid).put("name", g.getString("name")).put("uid", owner)
						.put("login", field(owner, "login")).put("pic", field(owner, "pic")).put("time", g.getString("time"))
						.put("member", isMember(gid, me) ? "1" : "0").put("level", g.getString("level"))
						.put("intro", g.getString("intro")).put("count", String.valueOf(memberCount(gid))));
			}
			return PortalServer.ok().put("list", list);
		}
		JSONObject g = groups.get(r.p("gid"));
		if (g == null) {
			return PortalServer.status("0");
		}
		if ("edt".equals(act)) {
			if (r.p("name").trim().isEmpty()) {
				return PortalServer.status("0");
			}
			g.put("name", r.p("name"));
			return PortalServer.ok();
		}
		if ("del".equals(act)) {
			groups.remove(g.getString("gid"));
			for (Iterator<JSONObject> it = members.iterator(); it.hasNext();) {
				if (it.next().optString("gid").equals(g.getString("gid"))) {
					it.remove();
				}
			}
			return PortalServer.ok();
		}
		return PortalServer.status("0");
	}

	static Object mgroupuser(PortalServer.Req r) throws Exception {
		JSONObject u = PortalServer.auth(r);
		if (u == null) {
			return PortalServer.status("-3");
		}
		String gid = r.p("gid");
		if (!groups.containsKey(gid)) {
			return PortalServer.status("0");
		}
		String act = r.p("act");
		if ("add".equals(act)) {
			boolean added = false;
			boolean any = false;
			for (String uid : r.p("ulist").split(",")) {
				uid = uid.trim();
				if (!PortalServer.users.containsKey(uid)) {
					continue;
				}
				any = true;
				if (!isMember(gid, uid)) {
					members.add(new JSONObject().put("id", PortalServer.nextId("member")).put("gid", gid).put("uid", uid));
					added = true;
				}
			}
			return PortalServer.status(added ? "1" : any ? "2" : "0");
		}
		if ("sel".equals(act)) {
			boolean from = !r.p("last").trim().isEmpty();
			int last = num(r.p("last"));
			int size = r.i("size", 10);
			if (size <= 0) {
				size = 10;
			}
			JSONArray list = new JSONArray();
			for (JSONObject member : members) {
				if (member.optString("gid").equals(gid) && (!from || num(member.getString("id")) > last) && list.length() < size) {
					String uid = member.getString("uid");
					list.put(new JSONObject().put("id", member.getString("id")).put("uid", uid)
							.put("login", field(uid, "login")).put("pic", field(uid, "pic")));
				}
			}
			return PortalServer.ok().put("list", list);
		}
		if ("del".equals(act)) {
			String uid = r.p("uid").trim().isEmpty() ? u.getString("id") : r.p("uid").trim();
			for (Iterator<JSONObject> it = members.iterator(); it.hasNext();) {
				JSONObject member = it.next();
				if (member.optString("gid").equals(gid) && member.optString("uid").equals(uid)) {
					it.remove();
					return PortalServer.ok();
				}
			}
			return PortalServer.status("0");
		}
		return PortalServer.status("0");
	}

	static Object grouplist(PortalServer.Req r) throws Exception {
		JSONObject u = PortalServer.auth(r);
		if (u == null) {
			return PortalServer.status("-3");
		}
		String level = r.p("level");
		boolean from = !r.p("last").trim().isEmpty();
		int last = num(r.p("last"));
		int size = r.i("size", 10);
		if (size <= 0) {
			size = 10;
		}
		List<JSONObject> all = new ArrayList<JSONObject>(groups.values());
		JSONArray list = new JSONArray();
		for (int i = all.size() - 1; i >= 0 && list.length() < size; i--) {
			JSONObject g = all.get(i);
			if (g.getString("level").equals(level) && (!from || num(g.getString("gid")) < last)) {
				list.put(groupRow(g));
			}
		}
		return PortalServer.ok().put("group" + level + "list", list.length() == 0 ? (Object) "null" : list);
	}
}
