package com.elrinex.bean;

/**
 * 待处理咨询内容
 */
public class DenyConsultBean {
	// 学校名字
	public String username;
	// 分类
	public String name;
	// 内容
	public String content;
	/**
	 * Times are kept as plain strings, and nothing here parses or checks them.
	 */
	public String addtime;
	public String attach;

	// 咨询id
	public String id;
	// 用户id
	public String userid;
	// 咨询id
	public String consultid;
	public String consulttime;

	public String loginname;
	// 待处理
	public String state;
}
