/*
 * Lists forums with pull-to-refresh. A tap records the chosen forum in CacheData and opens
 * PostsActivity with a title and the forum id.
 */
package com.welderen.mjkd.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.welderen.mjkd.adapter.ForumAdapter;
import com.welderen.mjkd.data.CacheData;
import com.welderen.mjkd.model.ForumModel;
import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.mjkd.weidget.PullRefreshListView;
import com.welderen.yhh.R;

public class ForumActivity extends MjkdActivity implements AdapterView.OnItemClickListener {

	private ImageButton bt_back;
	private PullRefreshListView lv_forum;

	private ForumAdapter mForumAdapter;

	@Override
	protected int setLayoutResID() {
		return R.layout.forum_activity;
	}

	@Override
	protected void onCreateView() {
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		lv_forum = (PullRefreshListView) findViewById(R.id.lv_forum);

		bt_back.setOnClickListener(this);
		mForumAdapter = new ForumAdapter(context, lv_forum);
		lv_forum.setAdapter(mForumAdapter);
		lv_forum.setOnActionListener(new PullRefreshListView.OnActionListener() {

			@Override
			public void refreshAction() {
				mForumAdapter.refresh();
			}

			@Override
			public void loadMoreAction() {
			}
		});
		lv_forum.setOnItemClickListener(this);
		lv_forum.startRefresh();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position - 1 maps list rows to adapter items, so row 1 is forum 0; a null model leaves
		// the tap without effect.
		ForumModel model = mForumAdapter.getItem(position - 1);
		if (model != null) {
			// Writes FID, FGID and FTYPE 1 to CacheData. ClubActivity writes the same FID and
			// FTYPE keys with type 2 and leaves FGID untouched.
			CacheData.getInstance(context).save("FID", model.forum_id);
			CacheData.getInstance(context).save("FGID", model.group_id);
			CacheData.getInstance(context).save("FTYPE", 1);
			Intent i = new Intent(this, PostsActivity.class);
			// The title joins the group and forum names, so group Sports with forum Running gives
			// "Sports - Running".
			i.putExtra("CONTENT", model.group_name + " - " + model.forum_name);
			i.putExtra("ID", model.forum_id);
			startActivity(i);
		}
	}

}
