/*
 * Draws a vertical strip of 27 index entries, A to Z and then "#", each in an equal slice of the
 * view height, and maps touches to slice indexes. Moving onto a new slice calls the listener and
 * shows that letter in the optional TextView. Release or cancel clears the choice, hides that
 * TextView and drops the background. choose holds the highlighted index, or -1 for none, and
 * onDraw reads it.
 */
package com.elrinex.sortlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.king.school.R;

/**
 * 通讯录右侧的 A-Z 字母条: 手指按在哪个字母上就回调哪个字母, 同时在 setTextView 传入的
 * TextView 里大字显示这个字母, 松手后隐藏。
 */
public class SideBar extends View {

	// 26个字母
	private static final String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	private int choose = -1;// 选中
	private Paint paint = new Paint();
	private TextView mTextDialog;

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 显示当前字母的TextView(居中的大字), 可以为null
	 */
	public void setTextView(TextView mTextDialog) {
		this.mTextDialog = mTextDialog;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		float singleHeight = (float) height / letters.length;
		// The text size is 80% of a slice, capped at 14 sp. For example a 540 px bar gives 20 px
		// slices and a 16 px size, unless 14 sp is smaller.
		float textSize = Math.min(singleHeight * 0.8f, 14 * getResources().getDisplayMetrics().scaledDensity);

		for (int i = 0; i < letters.length; i++) {
			paint.setColor(Color.rgb(0x61, 0x61, 0x61));
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);
			paint.setTextSize(textSize);
			// 选中的状态
			if (i == choose) {
				paint.setColor(Color.parseColor("#1E5AA8"));
				paint.setFakeBoldText(true);
			}
			// x坐标等于中间-字符串宽度的一半
			float xPos = width / 2f - paint.measureText(letters[i]) / 2f;
			// Roughly centres each baseline in its slice: with 20 px slices and 16 px text, entry
			// 2 is drawn at 40 + 18 = 58.
			float yPos = singleHeight * i + (singleHeight + textSize) / 2f;
			canvas.drawText(letters[i], xPos, yPos, paint);
			// reset drops the highlight colour and fake bold, so the next entry starts from the
			// plain settings made at the top of the loop.
			paint.reset();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY();// 点击y坐标
		final int oldChoose = choose;
		// 点击y坐标所占总高度的比例*letters数组的长度就等于点击letters中的个数
		final int index = (int) (y / getHeight() * letters.length);

		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundColor(Color.TRANSPARENT);
			choose = -1;
			invalidate();
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}
			break;

		default:
			setBackgroundResource(R.drawable.sidebar_background);
			// The oldChoose test fires the callback once per entry as the finger slides, not on
			// every move event.
			if (oldChoose != index && index >= 0 && index < letters.length) {
				if (onTouchingLetterChangedListener != null) {
					onTouchingLetterChangedListener.onTouchingLetterChanged(letters[index]);
				}
				if (mTextDialog != null) {
					mTextDialog.setText(letters[index]);
					mTextDialog.setVisibility(View.VISIBLE);
				}
				choose = index;
				invalidate();
			}
			break;
		}
		// Returning true claims the whole gesture, so move and up events keep coming here.
		return true;
	}

	/**
	 * 向外公开的方法
	 */
	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	/**
	 * 触摸字母时的回调
	 */
	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}
}
