/*
 * Shows the member's profile header and task list, and routes the check-in, task, forum, club and
 * card entries. onCreateView binds the views and creates the shared ProgressDialog, UserData and
 * JobAdapter. onResume then uses these to redraw the header from stored fields and refresh the
 * list. Check-in and task requests go through NetWork.doPost and show the dialog until the
 * TaskHandler result arrives, and users at level "0" are sent to the membership intro instead.
 */
package com.welderen.mjkd.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welderen.frame.https.NetWork;
import com.welderen.frame.https.TaskHandler;
import com.welderen.mjkd.adapter.JobAdapter;
import com.welderen.mjkd.data.UserData;
import com.welderen.mjkd.model.JobModel;
import com.welderen.mjkd.param.CheckInParam;
import com.welderen.mjkd.param.GetWorkInfoParam;
import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.mjkd.weidget.CircleImageView;
import com.welderen.yhh.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberCenterActivity extends MjkdActivity {
	private ImageButton bt_back; // 返回按钮
	private LinearLayout ll_check_in; // 签到按钮
	private LinearLayout ll_job; // 完成任务按钮
	private RelativeLayout rl_head; // 头像栏目
	private TextView tv_name; // 文本名称
	private CircleImageView iv_head; // 头像
	private ListView lv_job; // 任务列表
	private JobAdapter mAdapter; // 适配器
	private TextView tv_not_job; // 无任务提示
	private ProgressBar progress_bar; // 进度条
	private ImageView iv_level; // 等级控制
	private ImageView iv_founding; // 创始人标志
	private UserData data; // 用户数据
	private ProgressDialog mProgressDialog; // 进度条显示

	@Override
	protected int setLayoutResID() {
		return R.layout.member_center_activity;
	}

	@Override
	protected void onResume() {
		// The header and the homework list are rebuilt on every resume, so changes made on other
		// screens show when the user returns.
		super.onResume();
		// data and mAdapter are set in onCreateView, which must have run before this.
		tv_name.setText(data.getString("NAME"));
		// The default head is set first, so a missing or empty ICON value shows it instead of the
		// previous image.
		iv_head.setImageResource(R.drawable.ic_head);
		if (data.getString("ICON") != null
				&& !data.getString("ICON").equals("")) {
			ImageLoader.getInstance().displayImage(
					data.getString("ICON"), iv_head);
		}
		// Only levels "0", "1" and "2" have icons, and any other value leaves iv_level as it was.
		if ("0".equals(data.getString("LEVEL"))) {
			iv_level.setImageResource(R.drawable.ico_putong);
		} else if ("1".equals(data.getString("LEVEL"))) {
			iv_level.setImageResource(R.drawable.ico_baijin);
		} else if ("2".equals(data.getString("LEVEL"))) {
			iv_level.setImageResource(R.drawable.ico_zuanshi);
		}
		// This code only hides the founder badge, for any IS_FOUNDING other than "1", and never
		// makes it visible again.
		if (!"1".equals(data.getString("IS_FOUNDING"))) {
			iv_founding.setVisibility(View.GONE);
		}
		mAdapter.refresh();
	}

	@Override
	protected void onCreateView() {
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		ll_check_in = (LinearLayout) findViewById(R.id.ll_check_in);
		ll_job = (LinearLayout) findViewById(R.id.ll_job);
		rl_head = (RelativeLayout) findViewById(R.id.rl_head);
		tv_name = (TextView) findViewById(R.id.tv_name);
		iv_head = (CircleImageView) findViewById(R.id.iv_head);
		lv_job = (ListView) findViewById(R.id.lv_job);
		tv_not_job = (TextView) findViewById(R.id.tv_not_job);
		progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
		iv_level = (ImageView) findViewById(R.id.iv_level);
		iv_founding = (ImageView) findViewById(R.id.iv_founding);
		bt_back.setOnClickListener(this);
		ll_check_in.setOnClickListener(this);
		ll_job.setOnClickListener(this);
		rl_head.setOnClickListener(this);
		findViewById(R.id.ll_forum).setOnClickListener(this);
		findViewById(R.id.ll_club).setOnClickListener(this);
		lv_job.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				// The tapped job is passed to FinishJobActivity as the model extra.
				Intent intent = new Intent(context, FinishJobActivity.class);
				intent.putExtra("model", mAdapter.getItem(i));
				startActivity(intent);
			}
		});

		// One ProgressDialog is reused by the check-in and task requests, with its message changed
		// for each request.
		mProgressDialog = new ProgressDialog(context);
		data = UserData.getInstance(context);
		mAdapter = new JobAdapter(context, "", tv_not_job, progress_bar);
		lv_job.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.ll_check_in:
			if ("0".equals(UserData.getInstance(context).getString(
					"LEVEL"))) {
				Intent intent = new Intent(this, MemberIntroActivity.class);
				startActivity(intent);
			} else {
				// Check-in reads the reply the same way as on the home screen: ret 1 is success,
				// another ret shows msg, and unparseable JSON or a failed call shows request_fail.
				mProgressDialog.setMessage(getString(R.string.check_in_ing));
				mProgressDialog.show();
				CheckInParam param = new CheckInParam(data
						.getString("ID"));
				NetWork.doPost(param, new TaskHandler() {

					@Override
					public void result(int code, String resMsg) {
						// The dialog is dismissed before the outcome is read, so every branch
						// closes it.
						mProgressDialog.dismiss();
						if (code == OK) {
							try {
								JSONObject json = new JSONObject(resMsg);
								int ret = json.getInt("ret");
								if (ret == 1) {
									Toast.makeText(context,
											R.string.check_in_success,
											Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(context,
											json.getString("msg"),
											Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(context,
										R.string.request_fail,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(context,
									R.string.request_fail, Toast.LENGTH_LONG)
									.show();
						}
					}
				});
			}
			break;
		case R.id.ll_job:
			if ("0".equals(UserData.getInstance(context).getString(
					"LEVEL"))) {
				Intent intent = new Intent(this, MemberIntroActivity.class);
				startActivity(intent);
			} else {
				mProgressDialog.setMessage(getString(R.string.get_job_ing));
				mProgressDialog.show();
				GetWorkInfoParam params = new GetWorkInfoParam(data
						.getString("ID"));
				NetWork.doPost(params, new TaskHandler() {

					@Override
					public void result(int code, String resMsg) {
						mProgressDialog.dismiss();
						if (code == OK) {
							try {
								JSONObject json = new JSONObject(resMsg);
								int ret = json.getInt("ret");
								// On ret 1 the data object becomes a JobModel and opens
								// AddJobActivity. A missing data object throws JSONException and
								// is shown as a failed request.
								if (ret == 1) {
									Intent intent = new Intent(context,
											AddJobActivity.class);
									intent.putExtra("model",
											new JobModel(json
													.getJSONObject("data")));
									startActivity(intent);
								} else {
									Toast.makeText(context,
											json.getString("msg"),
											Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(context,
										R.string.request_fail,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(context,
									R.string.request_fail, Toast.LENGTH_LONG)
									.show();
						}
					}
				});
			}
			break;
		case R.id.ll_forum:
			// The forum needs a level other than "0", while the club entry below has no level
			// check.
			if ("0".equals(UserData.getInstance(context).getString(
					"LEVEL"))) {
				startActivity(new Intent(this, MemberIntroActivity.class));
			} else {
				startActivity(new Intent(this, ForumActivity.class));
			}
			break;
		case R.id.ll_club:
			startActivity(new Intent(this, ClubActivity.class));
			break;
		case R.id.rl_head:
			// The header row opens the member's card.
			Intent intent = new Intent(this, MyCardActivity.class);
			startActivity(intent);
			break;
		}

	}
}
