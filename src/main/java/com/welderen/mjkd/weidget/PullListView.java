package com.welderen.mjkd.weidget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * PullRefreshListView with a load-more footer. A tap on the enabled footer calls
 * OnActionListener.loadMoreAction() once; completeLoadmore() ends that load.
 */
public class PullListView extends PullRefreshListView {

	private OnActionListener mListener;
	private LoadmoreFooter mFooter;

	public PullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFooter = new LoadmoreFooter(context, new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.loadMoreAction();
				}
			}
		});
		addFooterView(mFooter.view, null, false);
	}

	@Override
	public void setOnActionListener(OnActionListener l) {
		super.setOnActionListener(l);
		mListener = l;
	}

	/**
	 * Shows the footer. Enabled, it offers loading more; disabled, it shows msg (with isEmpty the
	 * list has no rows, so msg reads as the empty-state text).
	 */
	public void loadmoreEnable(boolean enable, boolean isEmpty, String msg) {
		mFooter.enable(enable, msg);
	}

	/** Stops the footer's progress after a load-more answer. */
	public void completeLoadmore() {
		mFooter.complete();
	}

	/** Hides the footer; the next loadmoreEnable shows it again. */
	public void removeLoadmore() {
		mFooter.remove();
	}
}
