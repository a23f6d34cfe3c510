package com.elrinex.myview.swipelistview;

/**
 * SwipeListView 的回调, 需要哪个就重写哪个。
 */
public class BaseSwipeListViewListener {

	/** 点击了条目(前视图) */
	public void onClickFrontView(int position) {
	}

	/** 条目被删除, 位置从大到小排列 */
	public void onDismiss(int[] reverseSortedPositions) {
	}
}
