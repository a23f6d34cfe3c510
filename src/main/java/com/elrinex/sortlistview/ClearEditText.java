/*
 * Adds a clear icon in the right compound-drawable slot of an EditText. init picks the icon and
 * sizes it, and focus and text changes put it into the slot or take it out. onTouchEvent treats a
 * filled slot as the icon being shown, so a release on that spot clears the text.
 */
package com.elrinex.sortlistview;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.king.school.R;

/**
 * 带删除按钮的输入框: 有焦点且有文字时右边显示删除图标, 点图标清空输入。
 */
public class ClearEditText extends EditText {

	/**
	 * 删除按钮的引用
	 */
	private Drawable mClearDrawable;

	public ClearEditText(Context context) {
		this(context, null);
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		// 这里构造方法也很重要, 不加这个很多属性不能在XML里面定义
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// 获取EditText的DrawableRight, 假如没有设置我们就使用默认的图片
		mClearDrawable = getCompoundDrawables()[2];
		if (mClearDrawable == null) {
			mClearDrawable = getResources().getDrawable(R.drawable.emotionstore_progresscancelbtn);
		}
		// The icon is 20 dp square, for example 40 px at density 2.0. Bounds must be set because
		// setCompoundDrawables draws with the bounds already on the drawable.
		int size = (int) (20 * getResources().getDisplayMetrics().density);
		mClearDrawable.setBounds(0, 0, size, size);
		// Starts hidden because the field has no focus yet.
		setClearIconVisible(false);
	}

	/**
	 * 按下删除图标的位置(输入框右边, 图标宽度加右内边距的范围)松开时清空输入
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			boolean touchable = event.getX() > (getWidth() - getTotalPaddingRight())
					&& (event.getX() < ((getWidth() - getPaddingRight())));
			if (touchable) {
				this.setText("");
			}
		}
		// The event is still passed on, so a release on the icon also gets the normal EditText
		// touch handling.
		return super.onTouchEvent(event);
	}

	/**
	 * 焦点变化时, 有文字才显示删除图标
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		setClearIconVisible(focused && getText().length() > 0);
	}

	/**
	 * 输入框里面内容发生变化时回调
	 */
	@Override
	protected void onTextChanged(CharSequence s, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(s, start, lengthBefore, lengthAfter);
		// mClearDrawable is null until init runs, so a text change before then leaves the slots
		// untouched.
		if (mClearDrawable != null) {
			setClearIconVisible(hasFocus() && s.length() > 0);
		}
	}

	/**
	 * 设置清除图标的显示与隐藏
	 */
	private void setClearIconVisible(boolean visible) {
		Drawable right = visible ? mClearDrawable : null;
		// The other three drawables are read back and passed again, so only the right slot
		// changes.
		setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], right,
				getCompoundDrawables()[3]);
	}
}
