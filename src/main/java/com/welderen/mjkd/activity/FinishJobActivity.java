/*
 * Binds the views in onCreateView and fills them from the JobModel in the starting intent. One
 * ShareDialog is created per activity and reused for each share click. The activity is the
 * listener for both buttons.
 */
package com.welderen.mjkd.activity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welderen.mjkd.model.JobModel;
import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.mjkd.weidget.ShareDialog;
import com.welderen.yhh.R;

/**
 * A handed-in homework, read-only. The starting intent carries a JobModel under "model" (lower
 * case, as for AddJobActivity). bt_share shares the homework text.
 */
public class FinishJobActivity extends MjkdActivity {

	private ImageButton bt_back;	//返回按钮
	private ImageButton bt_share;	//分享按钮
	private TextView tv_title;
	private TextView tv_time;
	private TextView tv_intro;
	private TextView tv_content;

	private JobModel model;
	private ShareDialog mShareDialog;

	@Override
	protected int setLayoutResID() {
		return R.layout.finish_job_activity;
	}

	@Override
	protected void onCreateView() {
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		bt_share = (ImageButton) findViewById(R.id.bt_share);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_intro = (TextView) findViewById(R.id.tv_intro);
		tv_content = (TextView) findViewById(R.id.tv_content);
		bt_back.setOnClickListener(this);
		bt_share.setOnClickListener(this);

		mShareDialog = new ShareDialog(this);

		// The key is case-sensitive; a missing "model" gives null and the field reads below throw.
		model = (JobModel) getIntent().getSerializableExtra("model");

		// The time is shown as AddJobActivity shows it.
		tv_title.setText(model.Title);
		// The start and end are joined with "~", e.g. "9:00" and "10:00" give "9:00~10:00"; a null
		// field appears as "null".
		tv_time.setText(model.StartTime + "~" + model.EndTime);
		tv_intro.setText(model.Explain);
		tv_content.setText(model.UserWork);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.bt_share:
			// Only UserWork, the handed-in text, is shared, not the title or explanation.
			mShareDialog.show(model.UserWork);
			break;
		default:
			break;
		}
	}
}
