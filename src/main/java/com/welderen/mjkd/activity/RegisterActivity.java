/*
 * Collects registration details, checks them on the device, and posts them to the registration
 * endpoint. The checks run in a fixed order and stop at the first failure, marking that field with
 * an error and moving focus to it. A progress dialog covers the request. A "ret" of 1 closes the
 * page, any other value shows the server's message, and a transport or parse failure shows a
 * generic failure message.
 */
package com.welderen.mjkd.activity;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.welderen.frame.https.NetWork;
import com.welderen.frame.https.Parameter;
import com.welderen.frame.https.TaskHandler;
import com.welderen.frame.utils.StringUtil;
import com.welderen.mjkd.data.UserData;
import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.yhh.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册页
 */
public class RegisterActivity extends MjkdActivity {
	private ImageButton bt_back;
	private EditText et_name, et_company, et_job, et_phone, et_email,
			et_password, et_confirm_password;
	private Button bt_register;
	private ProgressDialog mProgressDialog;
	private UserData data;

	@Override
	protected int setLayoutResID() {
		return R.layout.register_activity;
	}

	@Override
	protected void onCreateView() {
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		et_name = (EditText) findViewById(R.id.et_name);
		et_company = (EditText) findViewById(R.id.et_company);
		et_job = (EditText) findViewById(R.id.et_job);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_email = (EditText) findViewById(R.id.et_email);
		et_password = (EditText) findViewById(R.id.et_password);
		et_confirm_password = (EditText) findViewById(R.id.et_confirm_password);
		bt_register = (Button) findViewById(R.id.bt_register);

		bt_back.setOnClickListener(this);
		bt_register.setOnClickListener(this);

		// Built once here and reused for every attempt.
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage(getString(R.string.register_ing));
		data = UserData.getInstance(context);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.bt_register:
			// 姓名、公司、职位、手机号码、邮箱、密码、确认密码
			String name = et_name.getText().toString().trim();
			String company = et_company.getText().toString().trim();
			String job = et_job.getText().toString().trim();
			String phone = et_phone.getText().toString().trim();
			String email = et_email.getText().toString().trim();
			String password = et_password.getText().toString().trim();
			String confirm_password = et_confirm_password.getText().toString()
					.trim();
			// The name has no length limit; only emptiness is rejected.
			if (name.equals("")) {
				et_name.setError("请输入姓名");
				et_name.requestFocus();
				return;
			}
			// Lengths count characters after trimming, so a 21-character company or an
			// 11-character job title is rejected.
			if (company.equals("") || company.length() > 20) {
				et_company.setError("请输入公司名称1~20个字");
				et_company.requestFocus();
				return;
			}
			if (job.equals("") || job.length() > 10) {
				et_job.setError("请输入您的职位1~10个字");
				et_job.requestFocus();
				return;
			}
			if (!StringUtil.isMobileNO(phone)) {
				et_phone.setError("手机号码格式不正确");
				et_phone.requestFocus();
				return;
			}
			if (!StringUtil.isEmail(email)) {
				et_email.setError("邮箱格式不正确");
				et_email.requestFocus();
				return;
			}
			// The password is trimmed before this check, so spaces at either end neither count
			// toward the six nor reach the server.
			if (password.length() < 6) {
				et_password.setError("请输入至少6位的密码");
				et_password.requestFocus();
				return;
			}
			// Both values are compared after trimming; the confirmation is checked only here and
			// is not sent.
			if (!password.equals(confirm_password)) {
				et_confirm_password.setError("两次密码输入不一致");
				et_confirm_password.requestFocus();
				return;
			}
			mProgressDialog.show();
			RegisterParam param = new RegisterParam(name, company, job, phone,
					email, password);
			NetWork.doPost(param, new TaskHandler() {

				@Override
				public void result(int code, String resMsg) {
					// Dismissed first so the dialog closes on every outcome.
					mProgressDialog.dismiss();
					if (code == OK) {
						JSONObject json;
						try {
							json = new JSONObject(resMsg);
							int ret = json.getInt("ret");
							if (ret == 1) {
								Toast.makeText(context,
										R.string.register_success,
										Toast.LENGTH_LONG).show();
								RegisterActivity.this.finish();
							} else {
								// A non-1 "ret" without a "msg" field throws here and lands in the
								// catch, which shows the generic failure.
								Toast.makeText(context,
										json.getString("msg"),
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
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
			break;
		}
	}

	/**
	 * Request for the registration endpoint; the six values go under the server's field names, for
	 * example the job title as "jobs" and the name as "realName".
	 */
	public class RegisterParam extends Parameter {
		public RegisterParam(String realName, String company, String jobs,
				String phone, String email, String password) {
			super("Register.ashx");
			this.setParam("realName", realName);
			this.setParam("company", company);
			this.setParam("jobs", jobs);
			this.setParam("phone", phone);
			this.setParam("email", email);
			this.setParam("password", password);
		}
	}
}
