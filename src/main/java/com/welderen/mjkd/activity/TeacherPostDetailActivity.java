/*
 * Shows one teacher post passed in the intent and lets the user share it with a picture supplied
 * by the server. Sharing runs as a chain. loadPic asks the server for the picture URL, getPic
 * downloads it into the save directory under a name derived from the URL, and showShare hands the
 * text and the local file to the one-key share panel. isLoading and the progress dialog cover the
 * whole chain; they are reset when the URL request fails and when the download ends. ShareSDK is
 * initialised in onCreateView and stopped in onDestroy.
 */
package com.welderen.mjkd.activity;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.welderen.frame.constant.FrameConstant;
import com.welderen.frame.encode.MD5;
import com.welderen.frame.http.DownloadListener;
import com.welderen.frame.https.NetWork;
import com.welderen.frame.https.Parameter;
import com.welderen.frame.https.TaskHandler;
import com.welderen.frame.utils.StringUtil;
import com.welderen.mjkd.model.TeacherPostModel;
import com.welderen.mjkd.param.GetTeacherPostSharePicParam;
import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.yhh.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class TeacherPostDetailActivity extends MjkdActivity {
	private TextView tv_content;
	private TextView tv_time;
	private ImageView iv_image;
	private ImageButton bt_back, bt_share;

	private ProgressDialog mProgressDialog;

	private String picUrl;
	private TeacherPostModel model;
	private File mPicFile;

	private boolean isLoading = false;

	@Override
	protected int setLayoutResID() {
		return R.layout.teacher_post_detail_activity;
	}

	@Override
	protected void onCreateView() {
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		bt_share = (ImageButton) findViewById(R.id.bt_share);
		tv_content = (TextView) findViewById(R.id.tv_content);
		tv_time = (TextView) findViewById(R.id.tv_time);
		iv_image = (ImageView) findViewById(R.id.iv_image);

		bt_back.setOnClickListener(this);
		bt_share.setOnClickListener(this);

		// The caller must put a TeacherPostModel under MODEL, as the list screens in this package
		// do.
		model = (TeacherPostModel) getIntent().getSerializableExtra("MODEL");
		tv_content.setText(model.content);
		tv_time.setText(model.time);

		// A post without a picture hides the image view and clears its bitmap; otherwise the
		// picture is loaded with a 600 by 600 size.
		if (model.picture != null) {
			iv_image.setVisibility(View.VISIBLE);
			mCache.displayImage(iv_image, model.picture, 600, 600, -1);
		} else {
			iv_image.setVisibility(View.GONE);
			iv_image.setImageBitmap(null);
		}

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("正在加载分享内容...");
		ShareSDK.initSDK(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ShareSDK.stopSDK(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.bt_share:
			loadPic();
			break;
		default:
			break;
		}
	}

	/**
	 * 加载分享的图片
	 */
	private void loadPic() {
		mProgressDialog.show();
		// Repeated taps while loading only reshow the dialog; just the first tap starts the chain.
		if (!isLoading) {
			isLoading = true;
			Parameter p = new GetTeacherPostSharePicParam(model.id);
			NetWork.doGet(p, new TaskHandler() {

				@Override
				public void result(int resultCode, String body) {
					boolean result = false;
					if (resultCode == 0) {
						try {
							JSONObject jsonObject = new JSONObject(body);
							int ret = jsonObject.getInt("ret");
							if (ret == 1) {
								picUrl = jsonObject.getString("data");
								result = true;
							} else {
								result = false;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							result = false;
						}
					} else {
						result = false;
					}
					// On success isLoading stays true and the dialog stays up until getPic's
					// download callback runs.
					if (result) {
						getPic();
					} else {
						mProgressDialog.dismiss();
						isLoading = false;
						toastMsg("分享内容加载失败，请重试");
					}
				}
			});
		}
	}

	private void toastMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * 获取分享内容图片
	 */
	private void getPic() {
		String extension = StringUtil.extension(picUrl);
		// The file name is the MD5 of the URL plus its extension, so the same URL always maps to
		// the same file in SAVE_FILE_DIR_PATH; a .jpg URL keeps its .jpg ending.
		mPicFile = new File(FrameConstant.SAVE_FILE_DIR_PATH
				+ MD5.md5Encode(picUrl) + extension);

		com.welderen.frame.http.NetWork.download(picUrl, mPicFile, new DownloadListener() {

			@Override
			public void result(int code, String msg) {
				// Reset comes before the result check, so both success and failure end the loading
				// state.
				isLoading = false;
				mProgressDialog.dismiss();
				if (code == 0) {
					// Called not silent and with no fixed platform, so the user chooses the target
					// in the share panel.
					showShare(false, null);
				} else {
					toastMsg("分享内容加载失败:" + msg);
				}
			}

			@Override
			public void progress(int progress) {

			}
		});
	}

	/**
	 * silent and platform are passed through to OnekeyShare, and a null platform leaves the choice
	 * to the user. The text is the app's yulu string between hash signs followed by the post
	 * content. The image path comes from mPicFile, so getPic must have set it first.
	 */
	private void showShare(boolean silent, String platform) {
		final OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.ic_launcher,
				getString(R.string.app_name));
		oks.setTitle(getResources().getString(R.string.yulu));
		oks.setText("#"+getResources().getString(R.string.yulu)+"#"+model.content);
		oks.setImagePath(mPicFile.getAbsolutePath());
		oks.setSilent(silent);
		if (platform != null) {
			oks.setPlatform(platform);
		}
		oks.show(this);
	}
}
