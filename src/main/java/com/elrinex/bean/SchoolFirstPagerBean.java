/*
 * Public-field record of one school's details (id, name, contacts, type, level, province) plus
 * text and image fields; every value, ids included, is kept as a String.
 */
package com.elrinex.bean;

public class SchoolFirstPagerBean {
	// 学校id
	public String id;
	// 学校全称
	public String name;
	// 学校电话
	public String phone;
	// 学校代码
	public String code;
	// 邮箱
	public String email;
	// 网址
	public String website;
	// 地址
	public String address;
	public String logo;
	// 学校类型
	public String type;
	// 学校层次
	public String level;
	public String jianzhang;
	public String state;
	public String title;
	public String pic;
	public String small;
	public String jieshao;
	public String url;
	public String body;
	public String major;
	public String type_id;
	public String level_id;
	public String province_id;
	public String province;

}
