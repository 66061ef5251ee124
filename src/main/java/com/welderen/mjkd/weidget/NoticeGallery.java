package com.welderen.mjkd.weidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Gallery for the notice banner. It tells whether a finger is on it (read from a timer thread)
 * and can advance itself by one item.
 */
@SuppressWarnings("deprecation")
public class NoticeGallery extends Gallery {

	private volatile boolean onTouch = false;

	public NoticeGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Whether a finger is on the gallery now. */
	public boolean isOnTouch() {
		return onTouch;
	}

	/**
	 * Moves to the next item. The items are as wide as the gallery, so the next one is not laid
	 * out yet and a right-key scroll (which scrolls only to a laid-out item) would not move.
	 */
	public void next() {
		setSelection(getSelectedItemPosition() + 1, true);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onTouch = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			onTouch = false;
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
