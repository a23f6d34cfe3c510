/*
 * Holds one group entry as strings: its id and name, the creator's id and nickname, a picture, a
 * time and a membership flag. uid, login and time can only be set, so outside code reads just id,
 * name, pic and member.
 */
package com.elrinex.bean;

/**
 * 群组列表项 (mgroup.php list[])
 */
public class Qunlistitem {
	private String id;//群id
	private String name;//群名
	private String uid;//创建者id
	private String login;//创建者昵称
	private String pic;//图片
	private String time;//时间
	private String member;//1 已是成员

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUid(String uid) {
		this.uid = uid;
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

	public void setTime(String time) {
		this.time = time;
	}

	public String getMember() {
		return member;
	}

	public void setMember(String member) {
		this.member = member;
	}
}
