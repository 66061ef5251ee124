/*
 * Collects an id and password, posts them as a LoginParam and, on a successful reply, copies the
 * user's profile fields into UserData before closing. isLogin blocks a second request while one is
 * pending, so a repeat tap only shows the progress dialog again. Other screens read the stored
 * "ID" and "LEVEL", for example the course plan screen to send check-in requests and choose the
 * member intro route.
 */
package com.welderen.mjkd.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.welderen.frame.https.NetWork;
import com.welderen.frame.https.TaskHandler;
import com.welderen.mjkd.data.UserData;
import com.welderen.mjkd.param.LoginParam;
import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.yhh.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends MjkdActivity {
	private ImageButton bt_back;
	private EditText et_login_id;
	private EditText et_login_pwd;
	private Button bt_login;
	private Button bt_register;

	private UserData data;
	private ProgressDialog mProgressDialog;

	/**
	 * True from the moment a request is sent until its callback runs, whatever the outcome.
	 */
	private boolean isLogin = false;

	@Override
	protected int setLayoutResID() {
		return R.layout.login_activity;
	}

	@Override
	protected void onCreateView() {
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		et_login_id = (EditText) findViewById(R.id.et_login_id);
		et_login_pwd = (EditText) findViewById(R.id.et_login_pwd);
		bt_login = (Button) findViewById(R.id.bt_login);
		bt_register = (Button) findViewById(R.id.bt_register);

		bt_back.setOnClickListener(this);
		bt_login.setOnClickListener(this);
		bt_register.setOnClickListener(this);

		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage(getString(R.string.is_login));
		data = UserData.getInstance(context);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.bt_login:
			login();
			break;
		case R.id.bt_register:
			Intent intent = new Intent(this, RegisterActivity.class);
			startActivity(intent);
			break;
		}
	}

	private void login() {
		if (isLogin) {
			mProgressDialog.show();
		} else {
			String id = et_login_id.getText().toString().trim();
			String pwd = et_login_pwd.getText().toString().trim();
			// Both fields are trimmed first, so whitespace-only input counts as empty; focus moves
			// to the first empty field.
			if (id.equals("")) {
				et_login_id.requestFocus();
				Toast.makeText(context, R.string.input_id, Toast.LENGTH_LONG).show();
			} else if (pwd.equals("")) {
				et_login_pwd.requestFocus();
				Toast.makeText(context, R.string.input_pwd, Toast.LENGTH_LONG).show();
			} else {
				// Credentials are saved before the request, so they remain stored even when the
				// login then fails.
				data.save("LoginId", id);
				data.save("LoginPwd", pwd);
				isLogin = true;
				mProgressDialog.show();
				LoginParam param = new LoginParam(id, pwd);
				NetWork.doPost(param, new TaskHandler() {

					@Override
					public void result(int code, String resMsg) {
						// Cleared before anything else so every outcome, errors included, lets the
						// user try again.
						isLogin = false;
						mProgressDialog.dismiss();
						if (code == OK) {
							try {
								JSONObject json = new JSONObject(resMsg);
								int ret = json.getInt("ret");
								if (ret == 1) {
									Toast.makeText(context, R.string.login_success, Toast.LENGTH_LONG).show();
									JSONObject info = json.getJSONObject("data");
									// keys and values are parallel arrays: each index maps a
									// server field to a stored key, e.g. index 7 copies S_Level
									// into "LEVEL", so a new field must be added to both in the
									// same position. A missing field throws before save, so
									// nothing is stored and the generic failure shows.
									String[] keys = new String[] { "ID", "NAME",
											"ICON", "COMPANY", "JOB", "PHONE", "EMAIL", "LEVEL" ,"IS_FOUNDING"};
									String[] values = new String[keys.length];
									values[0] = info.getString("ID");
									values[1] = info.getString("S_RealName");
									values[2] = info.getString("S_Picture");
									values[3] = info.getString("S_Company");
									values[4] = info.getString("S_Jobs");
									values[5] = info.getString("S_Phone");
									values[6] = info.getString("S_Email");
									values[7] = info.getString("S_Level");
									values[8] = info.getString("IsFounding");
									data.save(keys, values);
									// Closing returns to the caller, such as LesstenPlanActivity,
									// whose onResume then sees the saved data.
									finish();
								} else {
									Toast.makeText(context, R.string.login_fail, Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(context, R.string.request_fail, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(context, R.string.request_fail, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}
	}
}
