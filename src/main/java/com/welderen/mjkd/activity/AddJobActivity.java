/*
 * Shows one job passed in by the starting Intent and lets the user write and submit their work for
 * it. onCreateView fills the views from the JobModel, the submit button calls addPost, and addPost
 * posts an AddUserWorkParam through NetWork. The TaskHandler callback then reports the outcome.
 * The isReuqest flag ties addPost and the callback together so that only one submission is in
 * flight at a time.
 */
package com.welderen.mjkd.activity;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welderen.frame.https.NetWork;
import com.welderen.frame.https.TaskHandler;
import com.welderen.mjkd.data.UserData;
import com.welderen.mjkd.model.JobModel;
import com.welderen.mjkd.param.AddUserWorkParam;
import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.yhh.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AddJobActivity extends MjkdActivity {
	private ImageButton bt_back;
	private Button bt_submit;
	private EditText et_content;

	private TextView tv_title;
	private TextView tv_time;

	private TextView tv_intro;

	JobModel model;

	private ProgressDialog mProgressDialog;
	/**
	 * Set when a post starts and cleared in the callback. While it is true, a tap only shows the
	 * dialog again.
	 */
	private boolean isReuqest = false;

	@Override
	protected int setLayoutResID() {
		return R.layout.add_job_activity;
	}

	@Override
	protected void onCreateView() {
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		bt_submit = (Button) findViewById(R.id.bt_submit);
		et_content = (EditText) findViewById(R.id.et_content);

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_intro = (TextView) findViewById(R.id.tv_intro);

		bt_back.setOnClickListener(this);
		bt_submit.setOnClickListener(this);

		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage("正在提交...");

		// The starting Intent must carry a JobModel under "model". If it is absent, model is null
		// and the next line throws.
		model = (JobModel) getIntent().getSerializableExtra("model");

		// A non-empty earlier submission means this is a resubmission, so the button is relabelled
		// and the old text is preloaded for editing.
		if (model.UserWork != null && !model.UserWork.equals("")) {
			bt_submit.setText("重新提交");
		}

		tv_title.setText(model.Title);
		tv_time.setText(model.StartTime + "~" + model.EndTime);
		tv_intro.setText(model.Explain);
		et_content.setText(model.UserWork);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.bt_submit:
			addPost();
		default:
			break;
		}
	}

	private void addPost() {
		if (isReuqest) {
			mProgressDialog.show();
			return;
		}
		// The content is trimmed, so text made only of spaces counts as empty and is rejected
		// before any request.
		String content = et_content.getText().toString().trim();
		if (content.equals("")) {
			Toast.makeText(context, "怎么可以没有内容呢！", Toast.LENGTH_SHORT).show();
			return;
		}
		mProgressDialog.show();
		isReuqest = true;
		// The request carries the logged-in user's stored "ID", the job's ID and the trimmed
		// content.
		AddUserWorkParam param = new AddUserWorkParam(UserData.getInstance(
				context).getString("ID"), model.ID, content);
		NetWork.doPost(param, new TaskHandler() {
			@Override
			public void result(int code, String resMsg) {
				// The dialog and the flag are reset before the reply is parsed, so the user can
				// retry after any outcome.
				mProgressDialog.dismiss();
				isReuqest = false;
				if (code == OK) {
					try {
						JSONObject json = new JSONObject(resMsg);
						// Only ret == 1 counts as success and closes the screen. Any other value
						// shows the server's "msg".
						int ret = json.getInt("ret");
						if (ret == 1) {
							Toast.makeText(context, "作业已提交", Toast.LENGTH_LONG)
									.show();

							finish();
						} else {
							Toast.makeText(context, json.getString("msg"),
									Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						// A reply that is not JSON, or that lacks "ret", falls back to the generic
						// request_fail message.
						e.printStackTrace();
						Toast.makeText(context, R.string.request_fail,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(context, R.string.request_fail,
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
