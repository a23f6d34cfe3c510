/*
 * Holds the statistics row for one province or city: its id and name plus three counts, teachers,
 * users and consultations. Each count is kept as a string, so totals across rows need a numeric
 * parse.
 */
package com.elrinex.bean;

/**
 * 省/市 统计 (statsprovince.php list[])
 */
public class ProvTJ {
	private String id;
	private String name;//名称
	private String admin;//老师人数
	private String user;//用户人数
	private String talk;//咨询次数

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

	public String getAdmin() {
		return admin;
	}

	public void setAdmin(String admin) {
		this.admin = admin;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getTalk() {
		return talk;
	}

	public void setTalk(String talk) {
		this.talk = talk;
	}
}
