/*
 * Shows a list of managed videos and lets the user delete one by long-pressing it. onCreateView
 * finds the views, builds a VideoManageAdapter from the inherited context and mCache plus the
 * empty-state text, and loads it once with refresh(). While the activity is in the foreground, a
 * broadcast receiver for DownloadConstant.REFRESH_BROADCAST_NAME reloads the adapter. The receiver
 * is registered in onResume and unregistered in onPause, so those two calls must stay paired. A
 * confirmed delete is not done here; it is handed to the download service as an intent.
 */
package com.welderen.mjkd.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welderen.mjkd.adapter.VideoManageAdapter;
import com.welderen.mjkd.model.VideoManageModel;
import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.yhh.R;
import com.welderen.yhh.download.DownloadConstant;

public class VideoManageActivity extends MjkdActivity implements AdapterView.OnItemLongClickListener{

	private ImageButton bt_back;
	private ListView lv_videos;
	private TextView tv_empty;
	
	private VideoManageAdapter mManageAdapter;
	
	private BroadcastReceiver mReceiver;
	
	@Override
	protected int setLayoutResID() {
		return R.layout.video_manage_activity;
	}
	
	@Override
	protected void onCreateView() {
		bt_back = (ImageButton)findViewById(R.id.bt_back);
		lv_videos = (ListView)findViewById(R.id.lv_videos);
		tv_empty = (TextView)findViewById(R.id.tv_empty);
		
		bt_back.setOnClickListener(this);
		tv_empty.setOnClickListener(this);
		
		mManageAdapter= new VideoManageAdapter(context,mCache,tv_empty);
		lv_videos.setAdapter(mManageAdapter);
		lv_videos.setOnItemLongClickListener(this);
		// This is the only direct refresh; later reloads come only from the broadcast receiver
		// while the screen is resumed.
		mManageAdapter.refresh();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerBoradcastReceiver();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
		// Tapping the empty-state text leaves the screen, the same as the back button.
		case R.id.tv_empty:
			finish();
			break;
		default:
			break;
		}
	}

	private void registerBoradcastReceiver() {
        // The receiver is built once and reused, so the object registered on each resume is the
        // same one onPause unregisters.
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                	mManageAdapter.refresh();
                    Log.e("BroadcastReceiver", "onReceive");
                }
            };
        }
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(DownloadConstant.REFRESH_BROADCAST_NAME);
        registerReceiver(mReceiver, myIntentFilter);
    }
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// While isClickPause() is true, long presses do nothing, so no second delete dialog can be
		// opened from here.
		if(!mManageAdapter.isClickPause()){
			VideoManageModel model = mManageAdapter.getItem(position);
			if(model != null){
				// Held in a final local so the dialog's click listener can capture it.
				final String vid = model.id;
				AlertDialog alertDialog = new AlertDialog.Builder(
						context).setTitle("是否删除视频？")
						.setPositiveButton("删除", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(DownloadConstant.SERVICE_NAME);
								intent.putExtra(DownloadConstant.ACTION_TYPE, DownloadConstant.ACTION_DELETE);
								intent.putExtra("ID", vid);
								startService(intent);
								// The pause is set only after the user confirms and the service
								// intent is sent; choosing cancel leaves long presses active.
								mManageAdapter.setClickPause();
							}
						}).setNegativeButton("取消", null).create();
				alertDialog.show();
			}
		}
		// Returning false leaves the long press unconsumed.
		return false;
	}

}
