/*
 * Read-only holder of a teacher statistic: name plus user, fans and utalk values, all strings
 * exposed through getters only.
 */
package com.elrinex.bean;

/**
 * 老师统计项
 */
public class TaeaTJmsg {
	private String name;
	private String user;
	private String fans;
	private String utalk;

	public String getName() {
		return name;
	}

	public String getUser() {
		return user;
	}

	public String getFans() {
		return fans;
	}

	public String getUtalk() {
		return utalk;
	}
}
