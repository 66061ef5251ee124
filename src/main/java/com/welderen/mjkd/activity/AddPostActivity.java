/*
 * Lets the user write a post with a required title and content and an optional picture. The
 * picture comes from the camera or the album into mTempFile. SaveImageProgress then re-encodes it
 * off the UI thread into a JPEG at mImageFile and shows a scaled preview, and addPost uploads that
 * file as "pic". isCreateImgFile blocks picking again and posting while the picture is being
 * processed, and isReuqest blocks a second upload while one is running.
 */
package com.welderen.mjkd.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.welderen.frame.constant.FrameConstant;
import com.welderen.frame.https.NetWork;
import com.welderen.frame.https.Parameter;
import com.welderen.frame.https.TaskHandler;
import com.welderen.frame.utils.BitmapUtils;
import com.welderen.mjkd.data.UserData;
import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.yhh.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPostActivity extends MjkdActivity {

	/** 拍照申请码 code */
	private static final int CODE_CAMERA = 100;
	/** 相册申请码 code */
	private static final int CODE_ALBUM = 101;

	private ImageButton bt_back;
	private ImageButton bt_edit;
	private Button bt_image;
	private ImageView iv_image;

	private EditText et_content;
	private EditText et_title;

	/**
	 * The re-encoded JPEG that gets uploaded. It is owned by this screen: it is deleted when a new
	 * picture replaces it and in onDestroy.
	 */
	private File mImageFile;

	/**
	 * The source picture: either the file the camera writes to or the album file the user picked.
	 * It is cleared once the background task has read it.
	 */
	private File mTempFile;

	/** 封面bitmap */
	private Bitmap mImgBitmap;

	private ProgressDialog mProgressDialog;

	/**
	 * True while the upload request is running. It is cleared in the network callback.
	 */
	private boolean isReuqest = false;

	/**
	 * True from onPreExecute to onPostExecute of SaveImageProgress; while set, another image
	 * cannot be picked and the post cannot be sent.
	 */
	private boolean isCreateImgFile = false;

	@Override
	protected int setLayoutResID() {
		return R.layout.add_post_activity;
	}

	@Override
	protected void onCreateView() {
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		bt_edit = (ImageButton) findViewById(R.id.bt_edit);
		bt_image = (Button) findViewById(R.id.bt_image);
		iv_image = (ImageView) findViewById(R.id.iv_image);
		et_content = (EditText) findViewById(R.id.et_content);
		et_title = (EditText) findViewById(R.id.et_title);

		bt_back.setOnClickListener(this);
		bt_image.setOnClickListener(this);
		bt_edit.setOnClickListener(this);

		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage("正在提交...");
	}

	@Override
	protected void onDestroy() {
		// Only the generated upload copy is deleted here. An album original is never touched.
		if (mImageFile != null && mImageFile.exists()) {
			mImageFile.delete();
		}
		mImageFile = null;
		recycleBmp();
		super.onDestroy();
	}

	// The camera's file outlives a recreation of this screen, so its result still finds it.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mTempFile != null)
			outState.putString("mTempFile", mTempFile.getPath());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Rebuilds mTempFile from the saved path, so a camera result that arrives after recreation
		// can still be processed.
		if (savedInstanceState.getString("mTempFile") != null)
			mTempFile = new File(savedInstanceState.getString("mTempFile"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.bt_edit:
			addPost();
			break;
		case R.id.bt_image:
			// 图片仍在处理中时不再弹出选择
			if (!isCreateImgFile) {
				chooseImage();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 选择照片，或通过相机拍照选择
	 */
	private void chooseImage() {
		final String[] items = { "拍照", "相册", "取消" };
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("选择图片")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int which) {
						switch (which) {
						case 0:
							// The name comes from the millisecond clock, for example a clock of
							// 1234 gives UPLOAD_FILE_DIR_PATH + "1234.jpg".
							mTempFile = new File(FrameConstant.UPLOAD_FILE_DIR_PATH
									+ System.currentTimeMillis() + ".jpg");
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							Uri imageCaptureUri = Uri.fromFile(mTempFile);
							// The camera writes the full image into mTempFile, so the result
							// Intent is not needed and the CODE_CAMERA case has nothing to read.
							intent.putExtra(MediaStore.EXTRA_OUTPUT,
									imageCaptureUri);
							intent.putExtra("return-data", false);
							startActivityForResult(intent, CODE_CAMERA);
							break;
						case 1:
							Intent intent1 = new Intent(Intent.ACTION_PICK, null);
							intent1.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
							startActivityForResult(intent1, CODE_ALBUM);
							break;
						default:
							break;
						}
					}
				}).create();
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored, and unknown request codes return before any processing
		// starts.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case CODE_CAMERA:
				break;
			case CODE_ALBUM:
				// The picked Uri is resolved to a file path through the DATA column. Any failure,
				// such as a null Uri, an empty cursor or a missing column, shows a toast and
				// clears mTempFile so that no task is started.
				try {
					// 获取图片的绝对路径
					String[] proj = { MediaStore.Images.Media.DATA };

					// 查询android多媒体数据库
					Cursor cursor = managedQuery(data.getData(), proj, null,
							null, null);

					// 获得用户选择的图片的索引值
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

					// 将光标移至开头 ，这个很重要，不小心很容易引起越界
					cursor.moveToFirst();

					// 根据索引值获取图片路径
					String img_path = cursor.getString(column_index);
					mTempFile = new File(img_path);
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "所选择的的图片不存在或已删除",
							Toast.LENGTH_SHORT).show();
					mTempFile = null;
				}
				break;
			default:
				return;
			}
			if (mTempFile != null) {
				// The request code is passed on so the background task knows whether the source
				// file is its own to delete.
				new SaveImageProgress().execute(requestCode);
			}
		}
	}

	/**
	 * The bitmap is detached from the ImageView before it is recycled, so the view is never left
	 * drawing a recycled bitmap.
	 */
	private void recycleBmp() {
		if (mImgBitmap != null) {
			iv_image.setImageBitmap(null);
			mImgBitmap.recycle();
		}
		mImgBitmap = null;
	}

	/**
	 * 保存图片封面
	 */
	private class SaveImageProgress extends AsyncTask<Integer, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// This runs on the UI thread before the background work, so the flag is already set by
			// the time another tap could arrive.
			isCreateImgFile = true;
			recycleBmp();
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			int type = params[0];
			// A missing or deleted source returns false, which leads to the failure toast.
			if (mTempFile == null || !mTempFile.exists()) {
				return false;
			}
			Bitmap bmp = BitmapUtils.getBitmapFromFile(mTempFile, -1);
			// Only camera captures are deleted, because they are temporary files this screen
			// created. Album originals stay.
			if (type == CODE_CAMERA) {
				mTempFile.delete();
			}
			mTempFile = null;
			// The previous upload copy is removed before a new one is made, so at most one
			// generated file exists at a time.
			if (mImageFile != null && mImageFile.exists()) {
				mImageFile.delete();
			}
			mImageFile = null;
			if (bmp != null) {
				mImageFile = new File(FrameConstant.UPLOAD_FILE_DIR_PATH
						+ System.currentTimeMillis() + ".jpg");
				// The picture is saved as JPEG at quality 90. The full bitmap is recycled whether
				// or not saving succeeded, and the save result decides success.
				boolean saved = BitmapUtils.saveBitmapToImageFile(
						getApplicationContext(), Bitmap.CompressFormat.JPEG,
						bmp, mImageFile, 90);
				bmp.recycle();
				System.gc();
				return saved;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// The preview is decoded again from the saved file rather than kept from the
				// full-size bitmap.
				mImgBitmap = BitmapUtils
						.getBitmapFromFile(mImageFile, 40000);
				iv_image.setImageBitmap(mImgBitmap);
			} else {
				Toast.makeText(context, "图片选择失败", Toast.LENGTH_SHORT).show();
				iv_image.setImageResource(R.drawable.ic_edit_image);
				// On failure the preview goes back to the placeholder and mImageFile is cleared,
				// so a post sent afterwards has no picture.
				mImageFile = null;
			}
			// The flag is cleared only after the preview or the placeholder is set, which lets
			// picking and posting resume.
			isCreateImgFile = false;
		}
	}

	private void addPost() {
		if (isReuqest) {
			mProgressDialog.show();
			return;
		}
		// The checks run in order: busy request, title, content, then picture processing. The
		// first one that fails stops the post.
		String title = et_title.getText().toString().trim();
		String content = et_content.getText().toString().trim();

		if (title.equals("")) {
			Toast.makeText(context, "给帖子加个标题吧", Toast.LENGTH_SHORT).show();
			return;
		}

		if (content.equals("")) {
			Toast.makeText(context, "怎么可以没有内容呢！", Toast.LENGTH_SHORT).show();
			return;
		}

		// The picture is still being saved, so mImageFile is not ready to send.
		if (isCreateImgFile) {
			Toast.makeText(context, "图片处理中，请稍后提交", Toast.LENGTH_SHORT).show();
			return;
		}
		mProgressDialog.show();
		isReuqest = true;
		Parameter param = new Parameter("SeasCloudsServices.ashx");
		param.setParam("t", "AddPosts");
		param.setParam("sid", UserData.getInstance(context).getString(
				"ID"));
		param.setParam("title", title);
		param.setParam("content", content);
		// The picture is optional. Without one, only the text fields are sent.
		if (mImageFile != null) {
			param.setParam("pic", mImageFile);
		}
		NetWork.doPost(param, new TaskHandler() {
			@Override
			public void result(int code, String resMsg) {
				boolean success = false;
				// A non-OK code replaces this default with resMsg. A reply that is not valid JSON
				// keeps the default.
				String message = "帖子提交失败，请检查网络后重试";
				
				if (code == OK) {
					try {
						JSONObject json = new JSONObject(resMsg);
						int ret = json.getInt("ret");
						if (ret == 1) {
							success = true;
						} else {
							Toast.makeText(context, json.getString("msg"),
									Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else {
					message = resMsg;
				}
				
				// The dialog and the flag are reset only after parsing, and then either the
				// success toast closes the screen or the failure message is shown.
				mProgressDialog.dismiss();
				isReuqest = false;
				if (success) {
					Toast.makeText(context, "帖子已提交审核，请耐心等待", Toast.LENGTH_LONG)
							.show();
					finish();
				} else {
					Toast.makeText(context, message,
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
