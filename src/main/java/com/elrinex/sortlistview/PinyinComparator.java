/*
 * Orders members by sort-letter string and puts "#" after every other value. Both sort letters
 * must be non-null.
 */
package com.elrinex.sortlistview;

import java.util.Comparator;

/**
 * 按首字母排序联系人: A-Z 在前, "#" 排在最后; 首字母相同的保持原来的顺序。
 */
public class PinyinComparator implements Comparator<GroupMemberBean> {

	public int compare(GroupMemberBean o1, GroupMemberBean o2) {
		String l1 = o1.getSortLetters();
		String l2 = o2.getSortLetters();
		boolean other1 = l1.equals("#");
		boolean other2 = l2.equals("#");
		if (other1 && other2) {
			return 0;
		} else if (other1) {
			return 1;
		} else if (other2) {
			return -1;
		}
		// Equal letters return 0, so a stable sort keeps their order.
		return l1.compareTo(l2);
	}
}
