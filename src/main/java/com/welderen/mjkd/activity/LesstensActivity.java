/*
 * Two-tab course screen: a ViewFlipper switches between an intro list and a plan list while an
 * arrow image slides under the two tab buttons. onCreateView wires both lists to their adapters,
 * sizes the header image and arrow from the screen width, and loads only the intro list; the plan
 * list loads on its first visit, tracked by isPlanInit. The page field holds the current tab, so
 * tapping the current tab refreshes it and tapping the other animates the switch. Item taps open
 * the intro or plan detail screen with the chosen model under "MODEL".
 */
package com.welderen.mjkd.activity;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.welderen.mjkd.adapter.LesstenIntroAdapter;
import com.welderen.mjkd.adapter.LesstenPlanAdapter;
import com.welderen.mjkd.model.LesstenIntoModel;
import com.welderen.mjkd.model.LesstenPlanModel;
import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.mjkd.weidget.LesstenListView;
import com.welderen.yhh.R;

public class LesstensActivity extends MjkdActivity implements AdapterView.OnItemClickListener {
	private ImageButton bt_back;
	private ViewFlipper viewflipper;
	private Button bt_intro;
	private Button bt_plan;
	private ImageView iv_arrow;
	private LesstenListView lv_intro;
	private LesstenListView lv_plan;
	private LesstenIntroAdapter mIntroAdapter;
	private LesstenPlanAdapter mPlanAdapter;
	/**
	 * 0 is the intro tab and 1 the plan tab; it must stay in step with the flipper's shown child.
	 */
	private int page = 0;
	private boolean isPlanInit = false;
	private ImageView iv_image;
	private LinearLayout ll_top;
	private int mTransX;

	@Override
	protected int setLayoutResID() {
		return R.layout.lesstens_activity;
	}

	@Override
	protected void onCreateView() {
		ll_top = (LinearLayout) findViewById(R.id.ll_top);
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		iv_arrow = (ImageView) findViewById(R.id.iv_arrow);
		iv_image = (ImageView) findViewById(R.id.iv_image);
		bt_intro = (Button) findViewById(R.id.bt_intro);
		bt_plan = (Button) findViewById(R.id.bt_plan);
		viewflipper = (ViewFlipper) findViewById(R.id.viewflipper);
		lv_intro = (LesstenListView) findViewById(R.id.lv_intro);
		lv_plan = (LesstenListView) findViewById(R.id.lv_plan);

		bt_back.setOnClickListener(this);
		bt_intro.setOnClickListener(this);
		bt_plan.setOnClickListener(this);

		mIntroAdapter = new LesstenIntroAdapter(context, lv_intro);
		mPlanAdapter = new LesstenPlanAdapter(context, lv_plan);
		lv_intro.setAdapter(mIntroAdapter);
		lv_plan.setAdapter(mPlanAdapter);
		lv_intro.setOnItemClickListener(this);
		lv_plan.setOnItemClickListener(this);
		// Only the plan list pages further; the intro list gets no load-more listener.
		lv_plan.setOnLoadMoreListener(new LesstenListView.OnLoadMoreListener() {
			@Override
			public void loadmore() {
				mPlanAdapter.loadmore();
			}
		});
		resetSize();
		refreshIntro();
	}

	private void resetSize() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		LinearLayout.LayoutParams ivParams = (LinearLayout.LayoutParams) iv_image.getLayoutParams();
		// The header height is 0.534 of the screen width: on a 1080-pixel-wide screen (int) 576.72
		// gives 576.
		ivParams.height = (int) (metrics.widthPixels * 0.534f);
		iv_image.setLayoutParams(ivParams);
		// Both lists get the negated header height, -576 in that example, together with ll_top.
		int minP = 0 - ivParams.height;
		lv_intro.setLinearlayout(minP, ll_top);
		lv_plan.setLinearlayout(minP, ll_top);

		// The arrow is half the screen wide, one tab, and mTransX is also how far it slides, e.g.
		// 540 on a 1080 screen.
		mTransX = metrics.widthPixels / 2;
		FrameLayout.LayoutParams arrowParams = (FrameLayout.LayoutParams) iv_arrow.getLayoutParams();
		arrowParams.width = mTransX;
		iv_arrow.setLayoutParams(arrowParams);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.bt_intro:
			arrowMove(mTransX, 0);
			break;
		case R.id.bt_plan:
			arrowMove(0, mTransX);
			break;
		}
	}

	private void arrowMove(float fromXDelta, float toXDelta) {// 移动箭头和切换Flipper
		// Only the plan button passes 0 as fromXDelta, so 0 selects page 1; the intro button
		// starts from mTransX and keeps page 0.
		int targetPage = 0;
		if (fromXDelta == 0)
			targetPage = 1;
		if (page == targetPage) {
			switch (page) {
			case 0:
				refreshIntro();
				break;
			case 1:
				refreshPlan();
				break;
			}
		} else {
			page = targetPage;
			TranslateAnimation translate = new TranslateAnimation(fromXDelta, toXDelta, 0, 0);
			translate.setDuration(200);
			AnimationSet animSet = new AnimationSet(false);

			// fillAfter keeps the arrow at the end of its slide; without it the arrow would snap
			// back to its layout position, which never changes.
			animSet.setFillAfter(true);
			animSet.addAnimation(translate);

			switch (page) {
			case 0:
				viewflipper.setOutAnimation(context, R.anim.right_out);
				viewflipper.setInAnimation(context, R.anim.left_in);
				// With two children, showPrevious and showNext each land on the other child.
				viewflipper.showPrevious();
				break;
			case 1:
				viewflipper.setOutAnimation(context, R.anim.left_out);
				viewflipper.setInAnimation(context, R.anim.right_in);
				viewflipper.showNext();
				// The plan list loads once here; later switches keep its content until its tab is
				// tapped while already shown.
				if (!isPlanInit) {
					isPlanInit = true;
					refreshPlan();
				}
				break;
			}
			iv_arrow.startAnimation(animSet);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getId() == R.id.lv_intro) {
			// The position is shifted down by one before lookup, and a null model is skipped so no
			// detail screen opens.
			LesstenIntoModel model = mIntroAdapter.getItem(position - 1);
			if (model != null) {
				Intent intent = new Intent(this, LesstenIntroActivity.class);
				intent.putExtra("MODEL", model);
				startActivity(intent);
			}
		} else if (parent.getId() == R.id.lv_plan) {
			LesstenPlanModel model = mPlanAdapter.getItem(position - 1);
			if (model != null) {
				Intent intent = new Intent(this, LesstenPlanActivity.class);
				intent.putExtra("MODEL", model);
				startActivity(intent);
			}
		}

	}

	/**
	 * Reloads the adapter's data, then calls the list view's own refresh.
	 */
	private void refreshIntro() {
		mIntroAdapter.refresh();
		lv_intro.refresh();
	}

	private void refreshPlan() {
		mPlanAdapter.refresh();
		lv_plan.refresh();
	}
}
