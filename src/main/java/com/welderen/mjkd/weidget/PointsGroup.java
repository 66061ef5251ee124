package com.welderen.mjkd.weidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welderen.yhh.R;

/**
 * A row of dots, one per notice, with the current one marked.
 */
public class PointsGroup extends LinearLayout {

	public PointsGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Makes count dots. Called on every selection, so the dots are rebuilt only when count changes.
	 */
	public void initPoints(int count) {
		if (count == getChildCount()) {
			return;
		}
		removeAllViews();
		int margin = (int) (3 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < count; i++) {
			ImageView point = new ImageView(getContext());
			point.setImageResource(R.drawable.ic_point_normal);
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(margin, 0, margin, 0);
			addView(point, params);
		}
	}

	/** Marks the dot at position and clears the others. */
	public void checkedPosition(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			((ImageView) getChildAt(i)).setImageResource(i == position ? R.drawable.ic_point_checked
					: R.drawable.ic_point_normal);
		}
	}
}
