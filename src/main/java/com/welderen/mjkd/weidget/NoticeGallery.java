package com.welderen.mjkd.weidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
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

	/** Scrolls to the next item, animated. */
	public void next() {
		onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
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
