/*
 * Draws the normal ImageView content into an offscreen layer, then clears every pixel outside the
 * inscribed circle, leaving a round picture. The mask path uses inverse fill, so drawing it with a
 * CLEAR xfermode erases the outside and keeps the circle.
 */
package com.elrinex.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片(头像): 图片按控件大小居中裁剪, 只显示内切圆里的部分。
 */
public class CircularImage extends ImageView {

	private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path maskPath = new Path();

	public CircularImage(Context context) {
		super(context);
		init(null);
	}

	public CircularImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public CircularImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		// 布局里没指定 scaleType 时按居中裁剪, 圆里不留空白
		if (attrs == null
				|| attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "scaleType") == null) {
			// Set only when the layout gives no scaleType in the Android namespace, so an explicit
			// one still wins.
			setScaleType(ScaleType.CENTER_CROP);
		}
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		maskPath.setFillType(Path.FillType.INVERSE_WINDING);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		// Nothing is drawn until layout gives the view a size.
		if (w == 0 || h == 0) {
			return;
		}
		// The layer confines CLEAR to this view's own pixels instead of erasing what was drawn
		// beneath it.
		int layer = canvas.saveLayer(0, 0, w, h, null);
		super.onDraw(canvas);
		// 把圆外面的部分擦掉
		maskPath.reset();
		// Example: a 100x80 view gets a circle centered at (50, 40) with radius 40, so the image's
		// left and right edges are cut away.
		maskPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
		canvas.drawPath(maskPath, maskPaint);
		canvas.restoreToCount(layer);
	}
}
