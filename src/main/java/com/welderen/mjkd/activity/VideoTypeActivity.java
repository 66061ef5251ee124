/*
 * Shows video categories in a grid and opens TeacherVideoActivity for the tapped one.
 * VideoTypeAdapter is built from the inherited context and mCache and filled once by refresh() in
 * onCreateView.
 */
package com.welderen.mjkd.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import com.welderen.mjkd.adapter.VideoTypeAdapter;
import com.welderen.mjkd.model.VideoTypeModel;
import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.yhh.R;

public class VideoTypeActivity extends MjkdActivity implements
		AdapterView.OnItemClickListener {
	private ImageButton bt_back;
	private GridView gv_video_type;

	private VideoTypeAdapter mVideoTypeAdapter;

	@Override
	protected int setLayoutResID() {
		return R.layout.video_type_activity;
	}

	@Override
	protected void onCreateView() {
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		gv_video_type = (GridView) findViewById(R.id.gv_video_type);

		bt_back.setOnClickListener(this);

		mVideoTypeAdapter = new VideoTypeAdapter(context, mCache);
		gv_video_type.setAdapter(mVideoTypeAdapter);
		gv_video_type.setOnItemClickListener(this);
		mVideoTypeAdapter.refresh();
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
		// Nothing starts when getItem returns null; otherwise the category's id and name travel as
		// the videoTypeId and videoTypeName extras for the next screen.
		VideoTypeModel model = mVideoTypeAdapter.getItem(position);
		if (model != null) {
			Intent intent = new Intent(this, TeacherVideoActivity.class);
			intent.putExtra("videoTypeId", model.id);
			intent.putExtra("videoTypeName", model.name);
			startActivity(intent);
		}
	}

}
