/*
 * Immutable triple of name, column id and icon, all fixed by the constructor with no setters, so
 * changing an item means building a new one.
 */
package com.elrinex.bean;

/**
 * 首页轮播样式下的图标项: 名字, 栏目id, 图标
 */
public class HomeLunBoBean {
	private String name;
	private String id;
	private String pic;

	public HomeLunBoBean(String name, String id, String pic) {
		this.name = name;
		this.id = id;
		this.pic = pic;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public String getPic() {
		return pic;
	}
}
