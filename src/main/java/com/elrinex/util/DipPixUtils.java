/*
 * Converts a dp length to whole pixels by the screen density, rounding halves up.
 */
package com.elrinex.util;

import android.content.Context;

/**
 * dip与px换算
 */
public class DipPixUtils {

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
