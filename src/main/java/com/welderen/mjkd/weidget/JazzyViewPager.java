package com.welderen.mjkd.weidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.welderen.yhh.R;

import java.util.HashMap;

/**
 * ViewPager that animates its pages while they scroll. Only CubeOut is animated (the pages turn
 * as a cube does); the other effects show the pages as a plain ViewPager does. The adapter
 * registers each page with setObjectForPosition so the pager can find it by position.
 */
public class JazzyViewPager extends ViewPager {

	/** The effects, in the order of the attr style and of R.array.jazzy_effects. */
	public enum TransitionEffect {
		Standard, Tablet, CubeIn, CubeOut, FlipVertical, FlipHorizontal, Stack, ZoomIn, ZoomOut, RotateUp, RotateDown, Accordion
	}

	private TransitionEffect mEffect;
	private boolean mFadeEnabled;
	private boolean mOutlineEnabled;
	private int mOutlineColor;
	private HashMap<Integer, Object> mObjs = new HashMap<Integer, Object>();

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JazzyViewPager);
		mEffect = TransitionEffect.values()[a.getInt(R.styleable.JazzyViewPager_style, 0)];
		mFadeEnabled = a.getBoolean(R.styleable.JazzyViewPager_fadeEnabled, false);
		mOutlineEnabled = a.getBoolean(R.styleable.JazzyViewPager_outlineEnabled, false);
		mOutlineColor = a.getColor(R.styleable.JazzyViewPager_outlineColor, Color.WHITE);
		a.recycle();
	}

	public void setTransitionEffect(TransitionEffect effect) {
		mEffect = effect;
	}

	/** Remembers the page object the adapter made for position. */
	public void setObjectForPosition(Object obj, int position) {
		mObjs.put(position, obj);
	}

	/** The child view holding the page object of position, or null. */
	public View findViewFromObject(int position) {
		Object obj = mObjs.get(position);
		if (obj == null) {
			return null;
		}
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			if (getAdapter().isViewFromObject(v, obj)) {
				return v;
			}
		}
		return null;
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);
		View left = findViewFromObject(position);
		View right = findViewFromObject(position + 1);
		if (mEffect == TransitionEffect.CubeOut) {
			// Each page turns about its edge shared with the other, up to 90 degrees.
			if (left != null) {
				left.setPivotX(left.getWidth());
				left.setPivotY(left.getHeight() / 2f);
				left.setRotationY(-90 * offset);
			}
			if (right != null) {
				right.setPivotX(0);
				right.setPivotY(right.getHeight() / 2f);
				right.setRotationY(90 * (1 - offset));
			}
		}
		if (mFadeEnabled) {
			if (left != null) {
				left.setAlpha(1 - offset);
			}
			if (right != null) {
				right.setAlpha(offset);
			}
		}
	}

	/**
	 * A frame for a page; draws an outline when the pager has outlineEnabled set.
	 */
	public static class OutlineContainer extends FrameLayout {

		private Paint mPaint = new Paint();

		public OutlineContainer(Context context) {
			super(context);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			super.dispatchDraw(canvas);
			if (getParent() instanceof JazzyViewPager && ((JazzyViewPager) getParent()).mOutlineEnabled) {
				mPaint.setColor(((JazzyViewPager) getParent()).mOutlineColor);
				canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
			}
		}
	}
}
