/*
 * Public-field record for one certification entry; every value is a string.
 */
package com.elrinex.bean;

public class RenZhengBean {
	// 认证
	public String id;
	public String allowcoubt;
	public String totalcount;
	public String validatelevel;
	public String addtime;
	// 内容
	public String content;
	public String endtime;
}
