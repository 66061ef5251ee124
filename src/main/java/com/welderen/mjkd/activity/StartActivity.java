/*
 * Splash screen that shows a layout, installs the exception catcher and re-sends stored login
 * details to refresh the cached profile. After roughly two seconds it opens MainActivity and
 * finishes itself. onCreate starts a worker thread running run(), which creates the upload
 * directory if it is absent and then spins until START_TIME_IN_MILLS has passed since run() began.
 * It then posts START_OVER to the handler, so navigation happens on the main thread. The login
 * request in refreshUserData is issued separately from that timer.
 */
package com.welderen.mjkd.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.welderen.frame.constant.FrameConstant;
import com.welderen.frame.https.NetWork;
import com.welderen.frame.https.Parameter;
import com.welderen.frame.https.TaskHandler;
import com.welderen.frame.manage.ExceptionManage;
import com.welderen.mjkd.data.UserData;
import com.welderen.mjkd.param.LoginParam;
import com.welderen.yhh.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends Activity implements Runnable {
	private static final int START_OVER = 1;
	/**
	 * Minimum splash time, measured from the start of run(), so directory creation counts toward
	 * it.
	 */
	private static final long START_TIME_IN_MILLS = 2000;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START_OVER:
				Intent intent = new Intent(StartActivity.this,
						MainActivity.class);
				startActivity(intent);
				// Finishing removes the splash from the back stack, so Back from MainActivity does
				// not return to it.
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_activity);
		ExceptionManage.startCatchExcepteion(getApplication());
		refreshUserData();
		new Thread(this).start();
	}

	/**
	 * Left empty so the user cannot back out while the splash is up.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void run() {
		long startTime = System.currentTimeMillis();
		File uploadDir = new File(FrameConstant.UPLOAD_FILE_DIR_PATH);
		if (!uploadDir.exists()) {
			uploadDir.mkdirs();
		}
		long endTime = System.currentTimeMillis();
		long diffTime = endTime - startTime;
		// Re-measures elapsed time on each pass and yields between checks. If mkdirs took 5 ms,
		// diffTime starts at 5 and the loop exits once it passes 2000.
		while (diffTime <= START_TIME_IN_MILLS) {
			diffTime = System.currentTimeMillis() - startTime;
			Thread.yield();
		}
		handler.sendEmptyMessage(START_OVER);
	}

	/**
	 * Does nothing unless both LoginId and LoginPwd are stored. On ret == 1 it overwrites six
	 * cached profile fields.
	 */
	private void refreshUserData() {
		UserData data = UserData.getInstance(this);
		String id = data.getString("LoginId");
		String pwd = data.getString("LoginPwd");
		if (id == null || pwd == null) {
			return;
		}
		Parameter p = new LoginParam(id, pwd);
		NetWork.doPost(p, new TaskHandler() {

			@Override
			public void result(int resultCode, String body) {
				if (resultCode == 0) {
					try {
						JSONObject jsonObject = new JSONObject(body);
						int ret = jsonObject.getInt("ret");
						if (ret == 1) {
							JSONObject data = jsonObject.getJSONObject("data");
							// keys and values are parallel arrays: the key at index i is saved
							// with values[i], so NAME takes S_RealName and PHONE takes S_Phone.
							String[] keys = { "ID", "NAME",
									"ICON", "COMPANY", "JOB",
									"PHONE" };
							String[] values = new String[keys.length];
							// Each getString throws JSONException if its field is missing, which
							// skips save, so nothing is stored unless all six fields are present.
							values[0] = data.getString("ID");
							values[1] = data.getString("S_RealName");
							values[2] = data.getString("S_Picture");
							values[3] = data.getString("S_Company");
							values[4] = data.getString("S_Jobs");
							values[5] = data.getString("S_Phone");
							UserData.getInstance(getApplicationContext()).save(keys, values);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
}
