package com.welderen.mjkd.weidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welderen.yhh.R;

/**
 * ListView with one header row (a refreshing bar, shown between refresh() and completeRefresh())
 * and a load-more footer. Dragging it folds a banner above it away and brings it back at the top.
 */
public class LesstenListView extends ListView {

	private View mRefreshBar;
	private boolean isRefreshing = false;

	private LoadmoreFooter mFooter;
	private OnLoadMoreListener mListener;

	private LinearLayout mTop;
	private int mMinPadding;
	private float lastY;

	public LesstenListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Wrapped so that hiding the bar leaves a header row of zero height.
		LinearLayout header = new LinearLayout(context);
		LayoutInflater.from(context).inflate(R.layout.pull_listview_header, header);
		mRefreshBar = header.getChildAt(0);
		((TextView) header.findViewById(R.id.tv_refresh_msg)).setText(R.string.pull_listview_refresing);
		header.findViewById(R.id.iv_refresh_arrow).setVisibility(View.GONE);
		header.findViewById(R.id.pb_refresh).setVisibility(View.VISIBLE);
		mRefreshBar.setVisibility(View.GONE);
		addHeaderView(header, null, false);

		mFooter = new LoadmoreFooter(context, new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.loadmore();
				}
			}
		});
		addFooterView(mFooter.view, null, false);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener l) {
		mListener = l;
	}

	/**
	 * Sets the banner to fold: its top padding moves between minPadding (folded) and 0.
	 */
	public void setLinearlayout(int minPadding, LinearLayout top) {
		mMinPadding = minPadding;
		mTop = top;
	}

	/** Shows the refreshing bar at the top. */
	public void refresh() {
		isRefreshing = true;
		mRefreshBar.setVisibility(View.VISIBLE);
		setSelection(0);
	}

	/** Hides the refreshing bar; does nothing when not refreshing. */
	public void completeRefresh() {
		if (isRefreshing) {
			isRefreshing = false;
			mRefreshBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the footer. Enabled, it offers loading more; disabled, it shows msg.
	 */
	public void loadmoreEnable(boolean enable, boolean isEmpty, String msg) {
		mFooter.enable(enable, msg);
	}

	/** Stops the footer's progress after a load-more answer. */
	public void completeLoadmore() {
		mFooter.complete();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Seen here rather than in onTouchEvent, so a press on a clickable row is tracked too.
		// Raw Y, because folding the banner moves the list on screen: the list moves with the
		// finger while the banner folds, so its rows do not scroll at the same time.
		float y = ev.getRawY();
		if (mTop != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				int padding = mTop.getPaddingTop();
				float dy = y - lastY;
				// Up folds the banner; down unfolds it only once the list is at its top.
				if ((dy < 0 && padding > mMinPadding) || (dy > 0 && padding < 0 && isAtTop())) {
					padding = (int) Math.max(mMinPadding, Math.min(0, padding + dy));
					mTop.setPadding(mTop.getPaddingLeft(), padding, mTop.getPaddingRight(), mTop.getPaddingBottom());
				}
				lastY = y;
				break;
			default:
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
	}

	public interface OnLoadMoreListener {
		void loadmore();
	}
}
