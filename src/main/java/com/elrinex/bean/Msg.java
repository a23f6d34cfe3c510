/*
 * Holds one chat message as strings, whether it is parsed from message.php or read from the local
 * msg table. The pair yourid and isuser tells which conversation the message belongs to, and uid
 * tells who sent it. Every value, including the time and the flags, stays text, so comparisons and
 * ordering need parsing by the caller.
 */
package com.elrinex.bean;

/**
 * 一条聊天消息 (message.php list[] 与本地 msg 表)
 */
public class Msg {
	private String mid;//消息id
	private String uid;//发送者id
	private String mbody;//内容
	private String attach;//附件
	private String small;//小图
	private String type;//类型
	/**
	 * Text, so ordering messages by it depends on the format the source supplies.
	 */
	private String time;//时间
	private String login;//发送者昵称
	private String memo;//备注
	private String pic;//发送者头像
	private String yourid;//会话对方id或群id
	private String isuser;//1 用户 0 群
	/**
	 * Starts as null on a new object rather than any flag string, so a caller has to treat null as
	 * a valid value.
	 */
	private String isplay;//语音是否在播放

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getMbody() {
		return mbody;
	}

	public void setMbody(String mbody) {
		this.mbody = mbody;
	}

	public String getAttach() {
		return attach;
	}

	public void setAttach(String attach) {
		this.attach = attach;
	}

	public String getSmall() {
		return small;
	}

	public void setSmall(String small) {
		this.small = small;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getYourid() {
		return yourid;
	}

	public void setYourid(String yourid) {
		this.yourid = yourid;
	}

	public String getIsuser() {
		return isuser;
	}

	public void setIsuser(String isuser) {
		this.isuser = isuser;
	}

	public String getIsplay() {
		return isplay;
	}

	public void setIsplay(String isplay) {
		this.isplay = isplay;
	}
}
