/*
 * Public-field record for one consultation entry, carrying ids, dates, content, attachment,
 * picture fields and several name fields, with no behavior of its own.
 */
package com.elrinex.bean;

public class QunZuBean {
	// 咨询id
	public String id;
	// 用户id
	public String uid;
	public String consultid;
	// 日期
	public String consulttime;
	// 教师身份提示语
	public String teacherlevel;
	// 咨询内容
	public String content;
	public String loginname;
	// 咨询日期
	public String addtime;
	public String attach;
	// type
	public String type;
	public String consultlevel;
	// 咨询图片
	public String pic;
	// 缩略图
	public String small;
	public String cPic;
	public String cLoginName;
	public String tTrueName;
	public String cTrueName;
}
