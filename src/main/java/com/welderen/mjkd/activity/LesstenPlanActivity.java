/*
 * Shows one course's details from the "MODEL" intent extra and, for a user with stored data, lists
 * its jobs and offers check-in and job writing. onCreateView reads the model and fills the header;
 * onResume then wires the check-in, job and list listeners and builds a JobAdapter only when
 * UserData is not empty, otherwise it shows the login panel. Check-in and job each send level "0"
 * users to the member intro screen, require model.status 4, then post a request whose JSON reply
 * decides between a toast and opening AddJobActivity. The shared ProgressDialog is shown before
 * each post and dismissed first in each result callback.
 */
package com.welderen.mjkd.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welderen.frame.https.NetWork;
import com.welderen.frame.https.TaskHandler;
import com.welderen.mjkd.adapter.JobAdapter;
import com.welderen.mjkd.data.UserData;
import com.welderen.mjkd.model.JobModel;
import com.welderen.mjkd.model.LesstenPlanModel;
import com.welderen.mjkd.param.CheckInParam;
import com.welderen.mjkd.param.GetWorkInfoParam;
import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.yhh.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LesstenPlanActivity extends MjkdActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	ImageButton bt_back;
	ImageView iv_sign_up;
	LinearLayout ll_check_in;
	LinearLayout ll_job;
	ListView lv_job;
	JobAdapter mAdapter;

	LesstenPlanModel model;
	UserData data;
	TextView tv_name;
	TextView tv_address;
	TextView tv_time;
	TextView tv_date;

	LinearLayout not_login;
	LinearLayout already_login;
	Button bt_login;
	ProgressDialog mProgressDialog;
	TextView tv_not_job;
	ProgressBar progress_bar;

	/**
	 * onResume runs after onCreateView, so model and data are already set; because the adapter is
	 * rebuilt on every resume, coming back from LoginActivity after signing in enables the panel
	 * without restarting this screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!data.isEmpty()) {
			ll_check_in.setOnClickListener(this);
			ll_job.setOnClickListener(this);

			lv_job.setOnItemClickListener(this);
			// The adapter gets the course id plus the empty-text view and progress bar, so it
			// handles its own loading and empty states.
			mAdapter = new JobAdapter(context, model.id, tv_not_job,
					progress_bar);
			lv_job.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			mAdapter.refresh();
			not_login.setVisibility(View.GONE);
		} else
			not_login.setVisibility(View.VISIBLE);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mAdapter stays null when the screen was never resumed with user data, hence the guard.
		if (mAdapter != null) {
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected int setLayoutResID() {
		return R.layout.lessten_plan_activity;
	}

	@Override
	protected void onCreateView() {
		iv_sign_up = (ImageView) findViewById(R.id.iv_sign_up);
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		ll_check_in = (LinearLayout) findViewById(R.id.ll_check_in);
		ll_job = (LinearLayout) findViewById(R.id.ll_job);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_date = (TextView) findViewById(R.id.tv_date);
		lv_job = (ListView) findViewById(R.id.lv_job);
		not_login = (LinearLayout) findViewById(R.id.not_login);
		already_login = (LinearLayout) findViewById(R.id.already_login);
		bt_login = (Button) findViewById(R.id.bt_login);
		tv_not_job = (TextView) findViewById(R.id.tv_not_job);
		progress_bar = (ProgressBar) findViewById(R.id.progress_bar);

		bt_login.setOnClickListener(this);
		bt_back.setOnClickListener(this);
		iv_sign_up.setOnClickListener(this);
		// The cast expects a LesstenPlanModel under "MODEL", as LesstensActivity puts it; without
		// that extra model is null and the setText calls below throw.
		model = (LesstenPlanModel) getIntent().getSerializableExtra("MODEL");
		mProgressDialog = new ProgressDialog(context);
		data = UserData.getInstance(context);

		tv_name.setText(model.name);
		tv_date.setText(model.date);
		tv_time.setText(model.time);
		tv_address.setText(model.address);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.iv_sign_up:
			Intent intent = new Intent(Intent.ACTION_DIAL,
					Uri.parse("tel:4000000000"));
			startActivity(intent);
			break;
		case R.id.ll_check_in:
			// A "LEVEL" of "0", saved at login from S_Level, routes to the membership intro; any
			// other value, including null, goes on to the check-in path.
			if ("0".equals(UserData.getInstance(context).getString("LEVEL"))) {
				Intent intentMember = new Intent(this, MemberIntroActivity.class);
				startActivity(intentMember);
			} else {
				Log.e("ll_check_in", "ll_check_in");
				// only a course in status 4 accepts check-in
				if (model.status == 4) {
					mProgressDialog.setMessage(getString(R.string.check_in_ing));
					mProgressDialog.show();
					// The request carries only the stored user "ID"; no course field from model is
					// sent.
					CheckInParam param = new CheckInParam(data.getString("ID"));
					NetWork.doPost(param, new TaskHandler() {
						@Override
						public void result(int code, String resMsg) {
							mProgressDialog.dismiss();
							// code OK means the request itself succeeded; ret 1 in the body means
							// the server accepted it, otherwise the server's "msg" is shown as is.
							// A body that is not valid JSON or lacks "ret" lands in the catch and
							// shows the generic failure.
							if (code == OK) {
								try {
									JSONObject json = new JSONObject(resMsg);
									int ret = json.getInt("ret");
									if (ret == 1)
										Toast.makeText(context,
												R.string.check_in_success, Toast.LENGTH_LONG)
												.show();
									else
										Toast.makeText(context,
												json.getString("msg"), Toast.LENGTH_LONG)
												.show();
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(context,
											R.string.request_fail, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(context, R.string.request_fail,
										Toast.LENGTH_LONG).show();
							}
						}
					});
				} else {
					// Any other status shows a fixed message and sends no request.
					Toast.makeText(context, "此课程当前不能签到", Toast.LENGTH_LONG).show();
				}
			}

			break;
		case R.id.ll_job:
			if ("0".equals(UserData.getInstance(context).getString("LEVEL"))) {
				Intent intentMember = new Intent(this, MemberIntroActivity.class);
				startActivity(intentMember);
			} else {
				if (model.status == 4) {
					mProgressDialog.setMessage(getString(R.string.get_job_ing));
					mProgressDialog.show();
					GetWorkInfoParam params = new GetWorkInfoParam(
							data.getString("ID"));
					NetWork.doPost(params, new TaskHandler() {
						@Override
						public void result(int code, String resMsg) {
							mProgressDialog.dismiss();
							if (code == OK) {
								try {
									JSONObject json = new JSONObject(resMsg);
									int ret = json.getInt("ret");
									if (ret == 1) {
										Intent intentWork = new Intent(context,
												AddJobActivity.class);
										// On ret 1 the reply's "data" object is wrapped in a
										// JobModel and handed to AddJobActivity under "model".
										intentWork.putExtra("model",
												new JobModel(json
														.getJSONObject("data")));
										startActivity(intentWork);
									} else
										Toast.makeText(context,
												json.getString("msg"), Toast.LENGTH_LONG)
												.show();
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(context,
											R.string.request_fail, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(context, R.string.request_fail,
										Toast.LENGTH_LONG).show();
							}
						}
					});
				} else {
					Toast.makeText(context, "此课程当前不能写作业", Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.bt_login:
			Intent intentLogin = new Intent(this, LoginActivity.class);
			startActivity(intentLogin);
			break;
		}
	}

	/**
	 * Opens FinishJobActivity with the adapter item at the tapped position under the "model"
	 * extra.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(context, FinishJobActivity.class);
		intent.putExtra("model", mAdapter.getItem(position));
		startActivity(intent);
	}

}
