/*
 * Exercises the app's list widgets directly: the load-more footer of a PullListView built without
 * an activity, and the banner fold of the course screen's LesstenListView, driven by synthetic
 * touch drags. The footer test checks one load per tap until the load completes, the disabled and
 * removed states and the messages shown. The fold test reads the top layout's top padding as the
 * amount folded.
 */
package com.welderen.mjkd;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.welderen.mjkd.activity.LesstensActivity;
import com.welderen.mjkd.weidget.LesstenListView;
import com.welderen.mjkd.weidget.PullListView;
import com.welderen.yhh.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the app's own list widgets.
 */
public class WidgetTest extends AppTestBase {

	@Test
	public void loadMoreFooterLoadsOncePerTapAndShowsItsMessage() {
		PullListView list = new PullListView(RuntimeEnvironment.getApplication(), null);
		int[] loads = { 0 };
		list.setOnActionListener(new PullListView.OnActionListener() {
			@Override
			public void refreshAction() {
			}

			@Override
			public void loadMoreAction() {
				loads[0]++;
			}
		});
		View footer = list.findViewById(R.id.rl_loadmore);
		View progress = list.findViewById(R.id.pb_loadmore);
		// Enabled, not finished and with no message, so the footer offers to load more.
		list.loadmoreEnable(true, false, null);
		assertEquals("点击加载更多", footerText(list));
		// The second tap comes while the first load is still open and must not call the listener
		// again.
		footer.performClick();
		footer.performClick();
		assertEquals(1, loads[0]);
		assertEquals("正在加载...", footerText(list));
		assertEquals(View.VISIBLE, progress.getVisibility());
		// Completing the load hides the progress and readies the footer for the next tap.
		list.completeLoadmore();
		assertEquals(View.GONE, progress.getVisibility());
		footer.performClick();
		assertEquals(2, loads[0]);

		// Disabled with a message: taps are ignored and the given text is shown.
		list.loadmoreEnable(false, true, "还没有帖子");
		list.completeLoadmore();
		footer.performClick();
		assertEquals(2, loads[0]);
		assertEquals("还没有帖子", footerText(list));
		// Removing twice must not fail, and enabling again brings the footer back.
		list.removeLoadmore();
		list.removeLoadmore();
		assertEquals(View.GONE, footer.getVisibility());
		list.loadmoreEnable(true, false, null);
		assertEquals(View.VISIBLE, footer.getVisibility());
	}

	/** Dragging the course list up folds the banner away; at the top, dragging down unfolds it. */
	@Test
	public void courseListFoldsTheBannerAsItIsDragged() {
		LesstensActivity courses = open(LesstensActivity.class);
		LesstenListView list = (LesstenListView) courses.findViewById(R.id.lv_intro);
		LinearLayout top = (LinearLayout) courses.findViewById(R.id.ll_top);
		int banner = courses.findViewById(R.id.iv_image).getLayoutParams().height;
		// A 100-pixel drag up moves the top padding to -100; the further 700-pixel drag stops at
		// the banner's full height.
		drag(list, 800, 700);
		assertEquals(-100, top.getPaddingTop());
		drag(list, 800, 0);
		assertEquals(-banner, top.getPaddingTop());
		// The first drag down scrolls the list back to its top, the next one unfolds the banner.
		drag(list, 0, 800);
		drag(list, 0, 800);
		assertEquals(0, top.getPaddingTop());

		// Clears any refresh state first, so refresh() must show the refresh progress.
		list.completeRefresh();
		list.refresh();
		assertEquals(View.VISIBLE, list.findViewById(R.id.pb_refresh).getVisibility());
	}


	/**
	 * One down, move and up sequence, 10 ms apart at x 10, so the view sees a single straight
	 * vertical drag.
	 */
	private static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, toY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, toY, 0));
	}
}
