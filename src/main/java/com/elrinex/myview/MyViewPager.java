/*
 * Decides per gesture whether the pager or its parent handles touches: on press it stops the
 * parent from intercepting and keeps that block during horizontal drags. Once vertical travel
 * passes the touch slop and exceeds horizontal travel, the parent may intercept again, and release
 * or cancel always lifts the block.
 */
package com.elrinex.myview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;

/**
 * 放在ListView头部里的轮播ViewPager: 按下后先不让外层(列表)拦截事件, 横向拖动由自己翻页;
 * 看出是竖着拖时再交还给列表去滚动。
 */
public class MyViewPager extends ViewPager {

	private float downX;
	private float downY;
	private int touchSlop;

	public MyViewPager(Context context) {
		super(context);
		// The system touch slop in pixels, the distance a finger may move before it counts as a
		// drag.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		ViewParent parent = getParent();
		if (parent != null) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				parent.requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(ev.getX() - downX);
				float dy = Math.abs(ev.getY() - downY);
				// Example: with a slop of 16, dx 5 and dy 20 hand the gesture back to the parent;
				// dx 30 and dy 20 keep it here.
				if (dy > touchSlop && dy > dx) {
					parent.requestDisallowInterceptTouchEvent(false);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				parent.requestDisallowInterceptTouchEvent(false);
				break;
			}
		}
		// The event always reaches ViewPager itself, whichever way the parent was set.
		return super.dispatchTouchEvent(ev);
	}
}
