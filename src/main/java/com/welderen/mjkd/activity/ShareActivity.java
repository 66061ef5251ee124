/*
 * Shares a local picture with user text to Sina Weibo. The picture path comes from the extra keyed
 * by the share dialog's constant and is previewed on open; if that fails, the page reports it and
 * closes. The send button posts the text, prefixed with a fixed topic tag, together with the file,
 * and a boolean flag stops a second request while one is in flight.
 */
package com.welderen.mjkd.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.welderen.frame.https.NetWork;
import com.welderen.frame.https.TaskHandler;
import com.welderen.mjkd.param.ShareSinaParam;
import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.mjkd.weidget.ShareDialog;
import com.welderen.yhh.R;

import java.io.File;

/**
 * 分享页面，新浪微博分享
 */
public class ShareActivity extends MjkdActivity {
	private ImageButton bt_back, bt_edit;
	private EditText et_content;
	private ImageView iv_image;
	private String picPath;
	private ProgressDialog mProgressDialog;
	private boolean isReuqest = false;

	@Override
	protected int setLayoutResID() {
		return R.layout.share_activity;
	}

	@Override
	protected void onCreateView() {
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		bt_edit = (ImageButton) findViewById(R.id.bt_edit);
		iv_image = (ImageView) findViewById(R.id.iv_image);
		et_content = (EditText) findViewById(R.id.et_content);

		bt_back.setOnClickListener(this);
		bt_edit.setOnClickListener(this);

		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage("正在分享...");

		try {
			picPath = getIntent().getStringExtra(ShareDialog.SHARE_FILE_PATH);
			// Previews the file with 500 by 500 as the size arguments and a placeholder drawable;
			// any exception thrown while reading the extra or loading the image ends the page.
			mCache.displayLocalImage(iv_image, picPath, 500, 500,
					R.drawable.ic_edit_image);
		} catch (Exception e) {
			e.printStackTrace();
			error("页面信息错误");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.bt_edit:
			sinaAuthorize();
			break;
		}
	}

	private void sinaAuthorize() {
		// The first tap sends. While that share runs, further taps only show the dialog, until a
		// result clears the flag.
		if (isReuqest) {
			mProgressDialog.show();
		} else {
			isReuqest = true;
			shareToSina();
		}
	}

	private void shareToSina() {
		mProgressDialog.show();
		String content = et_content.getText().toString().trim();
		content = "#云海汇#" + content;
		ShareSinaParam param = new ShareSinaParam(context, content, new File(
				picPath));
		NetWork.doPost(param, new TaskHandler() {
			@Override
			public void result(int code, String resMsg) {
				mProgressDialog.dismiss();
				// Cleared on every result so a later tap can send again.
				isReuqest = false;
				if (code == OK) {
					// Success reuses error, which shows the message and then closes the page; a
					// failure keeps the page open and shows the response text.
					error("已分享到新浪微博");
				} else {
					Toast.makeText(context, "分享失败: " + resMsg,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows the message when one is given and always finishes the activity, whether called for a
	 * failure or a success.
	 */
	private void error(String msg) {
		if (msg != null) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
		finish();
	}

}
