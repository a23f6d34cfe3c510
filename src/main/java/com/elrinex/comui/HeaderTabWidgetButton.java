package com.elrinex.comui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.king.school.R;

/**
 * 招生页顶部标签栏的一个标签(TabHost 的 indicator)。
 * 当前标签被 TabWidget 设为 selected, 文字变成选中色。
 */
public class HeaderTabWidgetButton extends TextView {

	public HeaderTabWidgetButton(Context context) {
		super(context);
		init(context);
	}

	public HeaderTabWidgetButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		int selected = context.getResources().getColor(R.color.zhaosheng_color_pre);
		int normal = context.getResources().getColor(R.color.zhaosheng_color_nor);
		// The selected entry is listed first because a ColorStateList uses the first matching
		// state set; the empty set matches everything, so placing it first would make the label
		// always show the normal color.
		setTextColor(new ColorStateList(
				new int[][] { new int[] { android.R.attr.state_selected }, new int[] {} },
				new int[] { selected, normal }));
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		setGravity(Gravity.CENTER);
		setSingleLine(true);
	}
}
