/*
 * Holds one teacher list entry as strings: account id, nickname, real name, avatar, fans,
 * consultation count, gtail and role, each with a plain getter and setter that stores values
 * unchecked.
 */
package com.elrinex.bean;

/**
 * 老师列表项 (teacher.php list[])
 */
public class TeaListItem {
	private String uid;//用户id
	private String login;//昵称
	private String name;//姓名
	private String pic;//头像
	private String fans;
	/**
	 * Text like fans, so both counts must be parsed before comparing teachers numerically.
	 */
	private String talk;//咨询数
	private String gtail;
	private String role;//角色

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getFans() {
		return fans;
	}

	public void setFans(String fans) {
		this.fans = fans;
	}

	public String getTalk() {
		return talk;
	}

	public void setTalk(String talk) {
		this.talk = talk;
	}

	public String getGtail() {
		return gtail;
	}

	public void setGtail(String gtail) {
		this.gtail = gtail;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}
}
