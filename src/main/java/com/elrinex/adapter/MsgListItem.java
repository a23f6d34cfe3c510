/*
 * Holds one conversation entry as plain strings, whether it is read from the local msglist table
 * or built from the stranger or consult session lists. Every field is a String, so ids, counts,
 * flags and times must be parsed by the caller before any arithmetic or ordering. The setters
 * store what they are given without checks, so a null stays null and the matching getter returns
 * null.
 */
package com.elrinex.adapter;

/**
 * 会话列表项 (本地 msglist 表, 以及 stranger.php / consult 的会话)
 */
public class MsgListItem {
	private String _id;
	/**
	 * Held as text, so a caller compares it with the string "1" or "0", not with a number.
	 */
	private String isuser;//1 用户 0 群
	private String newnum;//最新消息id
	private String id;//会话id (cid)
	private String mbody;//最后一条内容
	private String type;//类型
	private String attach;//附件
	private String time;//时间
	private String count;//条数
	private String login;//对方昵称
	private String pic;//对方头像
	private String memo;//备注
	private String small;//小图
	private String isread;//1 已读
	/**
	 * Milliseconds stored as text, so sorting conversations by it needs a numeric parse; plain
	 * text order puts "999" after "1000".
	 */
	private String otime;//本地更新时间 (毫秒)

	public void set_id(String _id) {
		this._id = _id;
	}

	public String getIsuser() {
		return isuser;
	}

	public void setIsuser(String isuser) {
		this.isuser = isuser;
	}

	public String getNewnum() {
		return newnum;
	}

	public void setNewnum(String newnum) {
		this.newnum = newnum;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMbody() {
		return mbody;
	}

	public void setMbody(String mbody) {
		this.mbody = mbody;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAttach() {
		return attach;
	}

	public void setAttach(String attach) {
		this.attach = attach;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getSmall() {
		return small;
	}

	public void setSmall(String small) {
		this.small = small;
	}

	public String getIsread() {
		return isread;
	}

	public void setIsread(String isread) {
		this.isread = isread;
	}

	public String getOtime() {
		return otime;
	}

	public void setOtime(String otime) {
		this.otime = otime;
	}
}
