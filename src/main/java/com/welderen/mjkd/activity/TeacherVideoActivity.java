/*
 * Lists the videos of one video type, named by the videoTypeId and videoTypeName extras, in a
 * pull-to-refresh list backed by VideoAdapter. It also keeps each row's download status current.
 * onCreateView starts the download service named by DownloadConstant.SERVICE_NAME and triggers the
 * first load. Between onResume and onPause a broadcast receiver listens for download status
 * broadcasts and asks the adapter to refresh its status. The download button opens the video
 * manager screen.
 */
package com.welderen.mjkd.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welderen.mjkd.adapter.VideoAdapter;
import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.mjkd.weidget.PullListView;
import com.welderen.yhh.R;
import com.welderen.yhh.download.DownloadConstant;

public class TeacherVideoActivity extends MjkdActivity {

	private PullListView lv_videos;
	private ImageButton bt_back;
	private ImageButton bt_download;
	private TextView tv_title;
	private ImageView iv_image;
	private TextView tv_video_name;

	private VideoAdapter mVideoAdapter;
	/**
	 * Created on the first resume and reused after that. It is registered in onResume and
	 * unregistered in onPause, so the two calls stay paired.
	 */
	private BroadcastReceiver mReceiver;

	@Override
	protected int setLayoutResID() {
		return R.layout.teacher_video_activity;
	}

	@Override
	protected void onCreateView() {
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		lv_videos = (PullListView) findViewById(R.id.lv_videos);
		bt_download = (ImageButton) findViewById(R.id.bt_download);
		tv_title = (TextView) findViewById(R.id.tv_title);

		bt_download.setOnClickListener(this);
		bt_back.setOnClickListener(this);

		// TeacherIndexActivity sends both extras for type-2 items. The name becomes the title, and
		// the id is handed to the adapter.
		String videoTypeId = getIntent().getStringExtra("videoTypeId");
		String videoTypeName = getIntent().getStringExtra("videoTypeName");
		tv_title.setText(videoTypeName);

		mVideoAdapter = new VideoAdapter(context, lv_videos, mCache,
				videoTypeId);
		lv_videos.setAdapter(mVideoAdapter);
		lv_videos.setOnActionListener(new PullListView.OnActionListener() {

			@Override
			public void refreshAction() {
				mVideoAdapter.refresh();
			}

			@Override
			public void loadMoreAction() {
				mVideoAdapter.loadmore();
			}
		});

		Intent serviceIntent = new Intent(
				DownloadConstant.SERVICE_NAME);
		startService(serviceIntent);

		// Starts the first load at once instead of waiting for a pull gesture.
		lv_videos.startRefresh();

		serviceIntent = new Intent(DownloadConstant.SERVICE_NAME);
		startService(serviceIntent);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Status is refreshed on every resume, so changes made while the screen was hidden, for
		// example in the manager screen, show when it returns.
		mVideoAdapter.refreshStatus();
		registerBoradcastReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Relies on onResume having registered the receiver; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(mReceiver);
	}

	/**
	 * Builds a header whose image is 0.534 of the screen width, so a 720 px screen gives 384.48,
	 * stored as 384. Image taps go to onClick.
	 */
	private void setListHeader() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.list_header_of_teacher_video,
				null);
		iv_image = (ImageView) view.findViewById(R.id.iv_image);
		tv_video_name = (TextView) view.findViewById(R.id.tv_video_name);

		iv_image.setOnClickListener(this);

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) iv_image
				.getLayoutParams();
		lp.height = (int) (displayMetrics.widthPixels * 0.534f);
		iv_image.setLayoutParams(lp);

		lv_videos.addHeaderView(view);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.bt_download:
			Intent intent = new Intent(this, VideoManageActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void registerBoradcastReceiver() {
		if (mReceiver == null) {
			mReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// Any matching broadcast triggers a full status refresh; the intent's contents
					// are not read.
					mVideoAdapter.refreshStatus();
					Log.e("BroadcastReceiver", "onReceive");
				}
			};
		}
		// A new filter is built on each registration and matches only
		// DownloadConstant.STATUS_BROADCAST_NAME.
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(DownloadConstant.STATUS_BROADCAST_NAME);
		// 注册广播
		registerReceiver(mReceiver, myIntentFilter);
	}
}
