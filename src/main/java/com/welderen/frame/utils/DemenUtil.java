/*
 * Reads the display metrics once in the constructor. dipToPx adds 0.5 before truncating, so 3 dp
 * at density 1.5 gives 5 (4.5 + 0.5).
 */
package com.welderen.frame.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸工具
 */
public class DemenUtil {

	private final DisplayMetrics mMetrics;

	public DemenUtil(Context context) {
		mMetrics = context.getResources().getDisplayMetrics();
	}

	/**
	 * 屏幕宽度(px)
	 */
	public int getWidthPx() {
		return mMetrics.widthPixels;
	}

	/**
	 * dp转px, rounded
	 */
	public int dipToPx(int dp) {
		return (int) (dp * mMetrics.density + 0.5f);
	}

}
