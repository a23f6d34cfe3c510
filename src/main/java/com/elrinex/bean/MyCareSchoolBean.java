package com.elrinex.bean;

/**
 * 我关注学校
 */
public class MyCareSchoolBean {
	// 图片
	public String schoolIcon;
	// 学校名字
	public String name;
	// 学校id
	public String schoolid;
	// 收藏id
	public String id;
}
