/*
 * Draws a horizontal bar with rounded ends: a solid track across the whole view, then a
 * gradient-filled rounded rectangle from the left edge covering currentCount / maxCount of the
 * width. Both setters request a redraw at once.
 */
package com.elrinex.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆角进度条(资料完善度): 灰色底, 已完成的部分从左往右画成渐变色。
 */
public class SpringProgressView extends View {

	// 已完成部分的渐变色
	private static final int[] SECTION_COLORS = { 0xFF64B5F6, 0xFF1E5AA8 };
	private static final int BACKGROUND_COLOR = 0xFFE0E0E0;

	private float maxCount;
	private float currentCount;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public SpringProgressView(Context context) {
		super(context);
	}

	public SpringProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpringProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		// A corner radius of half the height makes both ends semicircles.
		float round = height / 2f;

		// Clears the shader left from the previous frame so the track is drawn in a solid color.
		mPaint.setShader(null);
		mPaint.setColor(BACKGROUND_COLOR);
		rect.set(0, 0, width, height);
		canvas.drawRoundRect(rect, round, round, mPaint);

		// Only the track is drawn when either value is zero or negative, which also avoids a
		// division by zero.
		if (maxCount <= 0 || currentCount <= 0) {
			return;
		}
		float section = currentCount / maxCount;
		// Example: maxCount 10 and currentCount 4 on a 300 px wide view fill 120 px.
		float right = width * section;
		rect.set(0, 0, right, height);
		// The gradient spans only the filled part, so its end color always sits at the bar's tip.
		mPaint.setShader(new LinearGradient(0, 0, right, 0, SECTION_COLORS, null, Shader.TileMode.CLAMP));
		canvas.drawRoundRect(rect, round, round, mPaint);
	}

	/** 进度条的最大值 */
	public void setMaxCount(float maxCount) {
		this.maxCount = maxCount;
		invalidate();
	}

	/** 当前进度, 超过最大值时按最大值画 */
	public void setCurrentCount(float currentCount) {
		// Clamped against maxCount as it is now, so set the maximum first: while maxCount is still
		// 0 any positive value becomes 0, and a later smaller maximum does not re-clamp it.
		this.currentCount = currentCount > maxCount ? maxCount : currentCount;
		invalidate();
	}
}
