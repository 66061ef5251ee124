/*
 * Lists teacher posts in a pull-to-refresh list backed by TeacherPostsAdapter. Refresh and
 * load-more gestures are forwarded to the adapter, and a first refresh starts as the screen opens.
 * Tapping a post opens TeacherPostDetailActivity with that post under the MODEL extra.
 */
package com.welderen.mjkd.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.welderen.mjkd.adapter.TeacherPostsAdapter;
import com.welderen.mjkd.model.TeacherPostModel;
import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.mjkd.weidget.PullListView;
import com.welderen.yhh.R;

public class TeacherPostsActivity extends MjkdActivity implements
		AdapterView.OnItemClickListener {
	private ImageButton bt_back;
	private PullListView lv_posts;
	private TeacherPostsAdapter mPostsAdapter;

	@Override
	protected int setLayoutResID() {
		return R.layout.teacher_posts_activity;
	}

	@Override
	protected void onCreateView() {
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		lv_posts = (PullListView) findViewById(R.id.lv_posts);

		bt_back.setOnClickListener(this);

		mPostsAdapter = new TeacherPostsAdapter(context, lv_posts, mCache);
		lv_posts.setAdapter(mPostsAdapter);
		lv_posts.setOnItemClickListener(this);
		lv_posts.setOnActionListener(new PullListView.OnActionListener() {

			@Override
			public void refreshAction() {
				mPostsAdapter.refresh();
			}

			@Override
			public void loadMoreAction() {
				mPostsAdapter.loadmore();
			}
		});
		// Starts the first load at once instead of waiting for a pull gesture.
		lv_posts.startRefresh();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// One list row comes before the adapter's items here, so position 1 reads adapter item 0.
		// A null item opens nothing.
		TeacherPostModel model = mPostsAdapter.getItem(position - 1);
		if (model != null) {
			Intent intent = new Intent(this, TeacherPostDetailActivity.class);
			intent.putExtra("MODEL", model);
			startActivity(intent);
		}
	}
}
