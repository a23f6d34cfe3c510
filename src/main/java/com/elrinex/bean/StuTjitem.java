/*
 * Holds one student list entry as strings: account id, nickname, real name, avatar, middle school,
 * consultation count, a teacher value and a role, each with a plain getter and setter that stores
 * values unchecked.
 */
package com.elrinex.bean;

/**
 * 学生列表项 (student.php list[])
 */
public class StuTjitem {
	private String uid;//用户id
	private String login;//昵称
	private String name;//姓名
	private String pic;//头像
	private String mschool;//中学
	/**
	 * Text, so sorting students by it needs a numeric parse; text order puts "10" before "9".
	 */
	private String talk;//咨询数
	private String teacher;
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

	public String getMschool() {
		return mschool;
	}

	public void setMschool(String mschool) {
		this.mschool = mschool;
	}

	public String getTalk() {
		return talk;
	}

	public void setTalk(String talk) {
		this.talk = talk;
	}

	public String getTeacher() {
		return teacher;
	}

	public void setTeacher(String teacher) {
		this.teacher = teacher;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}
}
