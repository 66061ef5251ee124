/*
 * Lets the user change the password: modifyPwd checks the three fields locally, then posts a
 * ModifyPwdParam and handles the reply in a TaskHandler. The isRequest flag is set before the post
 * and cleared first thing in the callback, so taps made while a request is pending do nothing.
 */
package com.welderen.mjkd.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.welderen.frame.https.NetWork;
import com.welderen.frame.https.TaskHandler;
import com.welderen.mjkd.data.UserData;
import com.welderen.mjkd.param.ModifyPwdParam;
import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.yhh.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPwdActivity extends MjkdActivity {
	private ImageButton bt_back;
	private Button bt_modify;
	private EditText et_old_pwd, et_new_pwd, et_new_pwd_sure;
	private boolean isRequest = false;

	@Override
	protected int setLayoutResID() {
		return R.layout.modify_pwd_activity;
	}

	@Override
	protected void onCreateView() {
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		bt_modify = (Button) findViewById(R.id.bt_modify);
		et_old_pwd = (EditText) findViewById(R.id.et_old_pwd);
		et_new_pwd = (EditText) findViewById(R.id.et_new_pwd);
		et_new_pwd_sure = (EditText) findViewById(R.id.et_new_pwd_sure);
		bt_back.setOnClickListener(this);
		bt_modify.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.bt_modify:
			modifyPwd();
			break;
		}
	}

	private void modifyPwd() {
		if (!isRequest) {
			// Inputs are trimmed before the checks, so "  12345 " counts as 5 characters and is
			// rejected.
			String oldPwd = et_old_pwd.getText().toString().trim();
			String newPwd1 = et_new_pwd.getText().toString().trim();
			String newPwd2 = et_new_pwd_sure.getText().toString().trim();
			// The checks run in order and stop at the first failure: old length, then new length,
			// then whether the two new entries match.
			if (oldPwd.length() < 6) {
				Toast.makeText(context, "请输入正确的原密码", Toast.LENGTH_SHORT).show();
			} else if (newPwd1.length() < 6) {
				Toast.makeText(context, "请输入至少6位的新密码", Toast.LENGTH_SHORT).show();
			} else if (!newPwd1.equals(newPwd2)) {
				Toast.makeText(context, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
			} else {
				isRequest = true;
				ModifyPwdParam param = new ModifyPwdParam(context, oldPwd,
						newPwd1);
				NetWork.doPost(param, new TaskHandler() {

					@Override
					public void result(int code, String resMsg) {
						isRequest = false;
						if (code == OK) {
							try {
								int ret = new JSONObject(resMsg).getInt("ret");
								if (ret == 1) {
									// On success the new password replaces the stored LoginPwd
									// before the screen closes.
									UserData.getInstance(context).save(
											"LoginPwd", newPwd1);
									Toast.makeText(context,
											"密码修改成功，请牢记您的新密码",
											Toast.LENGTH_LONG).show();
									finish();
								} else {
									// Any ret other than 1 is treated as a wrong old password: all
									// three fields are cleared and focus returns to the old one.
									et_new_pwd.setText("");
									et_new_pwd_sure.setText("");
									et_old_pwd.setText("");
									et_old_pwd.requestFocus();
									Toast.makeText(context,
											"原密码错误，请重新输入",
											Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								// A response that cannot be parsed is told as a failed request, and
								// the screen stays open.
								e.printStackTrace();
								Toast.makeText(context, R.string.request_fail,
										Toast.LENGTH_SHORT).show();
							}
						} else {
							// For a non-OK code the handler's resMsg is shown directly as the
							// toast text.
							Toast.makeText(context, resMsg,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}
	}
}
