/*
 * Holds one group member as strings: a row id, the member's user id, nickname and avatar, each
 * stored by its setter without checks.
 */
package com.elrinex.bean;

/**
 * 群成员
 */
public class GroupUser {
	private String id;
	private String uid;//用户id
	private String login;//昵称
	private String pic;//头像

	public void setId(String id) {
		this.id = id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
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
}
