/*
 * Holder that pairs a contact LXR with its shown name and the sort letter that PinyinComparator
 * orders by and SortGroupMemberAdapter groups on.
 */
package com.elrinex.sortlistview;

import com.elrinex.bean.LXR;

/**
 * 通讯录列表里的一个联系人: 联系人本身, 显示的名字, 以及按拼音排序用的首字母(A-Z 或 #)
 */
public class GroupMemberBean {

	private LXR lxr;
	private String name; // 显示的名字
	private String sortLetters; // 显示数据拼音的首字母

	public LXR getLxr() {
		return lxr;
	}

	public void setLxr(LXR lxr) {
		this.lxr = lxr;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
