package com.welderen.mjkd.weidget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welderen.yhh.R;

/**
 * The load-more footer (layout pull_listview_footer) shared by PullListView and LesstenListView.
 * It stays hidden until enable is first called.
 */
class LoadmoreFooter implements View.OnClickListener {

	/** The row to add to the list as a non-selectable footer. */
	final View view;

	private View rl_loadmore;
	private TextView tv_load_msg;
	private ProgressBar pb_loadmore;

	private Runnable mAction;
	private boolean enable = false;
	private boolean loading = false;
	private String msg;

	LoadmoreFooter(Context context, Runnable action) {
		mAction = action;
		// Wrapped so that hiding rl_loadmore leaves a footer row of zero height.
		LinearLayout box = new LinearLayout(context);
		LayoutInflater.from(context).inflate(R.layout.pull_listview_footer, box);
		rl_loadmore = box.findViewById(R.id.rl_loadmore);
		tv_load_msg = (TextView) box.findViewById(R.id.tv_load_msg);
		pb_loadmore = (ProgressBar) box.findViewById(R.id.pb_loadmore);
		rl_loadmore.setOnClickListener(this);
		rl_loadmore.setVisibility(View.GONE);
		view = box;
	}

	/**
	 * Shows the footer. Enabled, it offers "click to load"; disabled, it shows msg.
	 */
	void enable(boolean enable, String msg) {
		this.enable = enable;
		this.msg = msg;
		rl_loadmore.setVisibility(View.VISIBLE);
		update();
	}

	/** Ends the loading state. */
	void complete() {
		loading = false;
		update();
	}

	/** Hides the footer until the next enable. */
	void remove() {
		rl_loadmore.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// One action per tap, and none while a load is running.
		if (enable && !loading) {
			loading = true;
			update();
			mAction.run();
		}
	}

	private void update() {
		pb_loadmore.setVisibility(loading ? View.VISIBLE : View.GONE);
		if (loading) {
			tv_load_msg.setText(R.string.pull_listview_loading);
		} else if (enable) {
			tv_load_msg.setText(R.string.pull_listview_click_to_load);
		} else {
			tv_load_msg.setText(msg);
		}
	}
}
