/*
 * Shows the signed-in user's card from UserData (name, company, job and avatar) and lets each part
 * be edited. For the avatar, chooseIcon starts the camera or gallery, and onActivityResult sends
 * that result through tailor to a square crop. The cropped bitmap goes into mIconBitmap,
 * UploadUserIcon writes it to mTempFile off the main thread, and uploadIcon posts that file and
 * stores the returned URL under "ICON". Text edits share one dialog: modifyInfo sets modifyType
 * and the input limits, then updateInfo posts the value and, on success, writes it to UserData and
 * the button label. isRequest keeps a second edit from starting while one is pending.
 */
package com.welderen.mjkd.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welderen.frame.constant.FrameConstant;
import com.welderen.frame.https.NetWork;
import com.welderen.frame.https.TaskHandler;
import com.welderen.frame.manage.ActsManager;
import com.welderen.frame.utils.BitmapUtils;
import com.welderen.mjkd.data.UserData;
import com.welderen.mjkd.param.ModifyInfoParam;
import com.welderen.mjkd.param.UploadIconParam;
import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.yhh.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  我的名片 Activity
 */
public class MyCardActivity extends MjkdActivity{
	
	/**
	 * Request codes that tell onActivityResult which of the three returning activities it is
	 * handling.
	 */
	private static final int CODE_CAMERA = 100;	//拍照
	private static final int CODE_ALBUM = 101;	//相册
	private static final int CODE_TAILOR = 102;	//裁剪
	
	private Button bt_edit_icon;	//修改头像按钮
	private Button bt_logout;	//退出登录按钮
	private Button bt_edit_name;		//修改姓名按钮
	private Button bt_edit_company;		//修改公司按钮
	private Button bt_edit_job;	//修改职务按钮
	private Button bt_modify_pwd;	//修改密码按钮
	private ImageButton bt_back;	//返回按钮
	
	private ImageView iv_user_icon;		//头像显示
	/**
	 * Owned by this screen: recycleBmp frees it before a new crop replaces it, on a failed save,
	 * when the save task is cancelled and in onDestroy.
	 */
	private Bitmap mIconBitmap;	//用户头像缓存
	/**
	 * First the camera's output file, then the JPEG that UploadUserIcon writes, which is what
	 * uploadIcon posts; it is deleted after a successful upload.
	 */
	private File mTempFile; //头像暂存
	private ProgressDialog mProgressDialog;	//网络加载dialog
	
	/**
	 * Built on first use and reused for all three fields; et_content is its input view.
	 */
	private AlertDialog mModifyDialog;	//修改信息dialog
	private TextView et_content;	//修改编辑内容
	/**
	 * 0 is name, 1 company, 2 job. The network callback reads it again, so it must not change
	 * while a request runs.
	 */
	private int modifyType;		//修改类型
	private String modifyContent;	//修改编辑内容
	
	/**
	 * True while an edit request is in flight; modifyInfo returns early then, so modifyType and
	 * modifyContent stay as sent.
	 */
	private boolean isRequest = false;
	/**
	 * Kept so onDestroy can cancel a save that is still running.
	 */
	private UploadUserIcon mUploadTask;	//头像保存任务
	
	@Override
	protected int setLayoutResID() {
		return R.layout.my_card_activity;
	}

	@Override
	protected void onCreateView() {
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		iv_user_icon = (ImageView) findViewById(R.id.iv_user_icon);
		bt_logout = (Button) findViewById(R.id.bt_logout);
		bt_edit_name = (Button) findViewById(R.id.bt_edit_name);
		bt_edit_company = (Button) findViewById(R.id.bt_edit_company);
		bt_edit_job = (Button) findViewById(R.id.bt_edit_job);
		bt_modify_pwd = (Button) findViewById(R.id.bt_modify_pwd);
		bt_edit_icon = (Button) findViewById(R.id.bt_edit_icon);
		
		bt_back.setOnClickListener(this);
		bt_edit_icon.setOnClickListener(this);
		bt_logout.setOnClickListener(this);
		bt_edit_name.setOnClickListener(this);
		bt_edit_company.setOnClickListener(this);
		bt_edit_job.setOnClickListener(this);
		bt_modify_pwd.setOnClickListener(this);
		
		// One progress dialog shared by the avatar upload and the info edit.
		mProgressDialog = new ProgressDialog(context);
		
		UserData data = UserData.getInstance(context);
		bt_edit_name.setText("姓名：" + data.getString("NAME"));
		bt_edit_company.setText("公司：" + data.getString("COMPANY"));
		bt_edit_job.setText("职务：" + data.getString("JOB"));
		// Loads the avatar only when a non-empty URL is stored; otherwise the image from the
		// layout stays.
		if (data.getString("ICON") != null && !data.getString("ICON").equals(""))
			ImageLoader.getInstance().displayImage(data.getString("ICON"), iv_user_icon);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;

		case R.id.bt_edit_icon:		//修改头像
			chooseIcon();
			break;
			
		case R.id.bt_edit_name:		//修改姓名
			// The argument becomes modifyType: 0 name, 1 company, 2 job.
			modifyInfo(0);
			break;
			
		case R.id.bt_edit_company:		//修改公司
			modifyInfo(1);
			break;
			
		case R.id.bt_edit_job:	//修改职务
			modifyInfo(2);
			break;
			
		case R.id.bt_modify_pwd:	//修改密码
			Intent intent = new Intent(this, ModifyPwdActivity.class);
			startActivity(intent);
			break;
			
		case R.id.bt_logout:	//退出登录
			logout();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// A save still running keeps its bitmap until it ends, and onCancelled recycles it then.
		if (mUploadTask == null || !mUploadTask.cancel(false))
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
		// Without the restored path, a camera result that arrives after recreation would have no
		// file to crop.
		if (savedInstanceState.getString("mTempFile") != null)
			mTempFile = new File(savedInstanceState.getString("mTempFile"));
	}
	
	/**
	 * 退出登录
	 */
	private void logout() {
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("您确定要退出当前账号？").setNegativeButton("取消", null)
				.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stored user data is cleared before StartActivity is launched and
						// ActsManager.exit is called.
						UserData.getInstance(context).cleanData();
						Intent intent = new Intent(context, StartActivity.class);
						startActivity(intent);
						ActsManager.getInstance().exit(context);
					}
				}).create();
		dialog.show();
	}
	
	/**
	 * 选择图片
	 */
	private void chooseIcon() {
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("选择头像")
				.setItems(new String[] {"拍照", "相册", "取消"}, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0: //拍照
							// A timestamped name in the upload folder gives each capture a new
							// file; the camera writes the full image there through EXTRA_OUTPUT
							// instead of returning it in the intent.
							mTempFile = new File(FrameConstant.UPLOAD_FILE_DIR_PATH + System.currentTimeMillis() + ".jpg");
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							Uri imageCaptureUri = Uri.fromFile(mTempFile);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, imageCaptureUri);
							intent.putExtra("return-data", false);
							startActivityForResult(intent, CODE_CAMERA);
							break;
						case 1: //相册
							Intent intent2 = new Intent(Intent.ACTION_PICK, null);
							intent2.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									"image/*");
							startActivityForResult(intent2, CODE_ALBUM);
							break;

						// Index 2, the cancel item, lands here and does nothing.
						default:
							break;
						}
					}
					
				}).create();
		dialog.show();
	}
	
	/**
	 * 剪裁图片
	 */
	private void tailor(Uri uri) {
		// Requests a 1:1 crop scaled to 120×120 and returned inline (return-data true) as the
		// "data" extra, which the CODE_TAILOR branch reads.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 120);
		intent.putExtra("outputY", 120);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, CODE_TAILOR);
	}
	
	/**
	 * 回收bitmap
	 */
	private void recycleBmp() {
		if (mIconBitmap != null) {
			// Detaches the bitmap from the view before recycling it, so the view never draws a
			// recycled bitmap.
			iv_user_icon.setImageBitmap(null);
			mIconBitmap.recycle();
		}
		// Set to null on every path, so a second call does nothing.
		mIconBitmap = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera, gallery or crop step ends the flow with nothing changed.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case CODE_CAMERA:
			// Depends on mTempFile set by chooseIcon or restored by onRestoreInstanceState.
			tailor(Uri.fromFile(mTempFile));
			break;

		case CODE_ALBUM:
			// The gallery returns the chosen image's URI in the result intent.
			tailor(data.getData());
			break;
			
		case CODE_TAILOR:
			// Frees the previous crop before this one takes its place.
			recycleBmp();
			
			//网络上传数据
			mIconBitmap = data.getParcelableExtra("data");
			// The preview is shown at once; the stored avatar is shown again if saving or
			// uploading fails.
			iv_user_icon.setImageBitmap(mIconBitmap);
			
			// A new task is made each time because an AsyncTask can be executed only once.
			mUploadTask = new UploadUserIcon();
			mUploadTask.execute();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Saves the cropped bitmap to a file in the background, then continues on the main thread with
	 * uploadIcon, or rolls back the preview on failure.
	 */
	private class UploadUserIcon extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Removes the earlier temp file, such as the camera capture or an unsent earlier save,
			// before a new name is made.
			if (mTempFile != null && mTempFile.exists())
				mTempFile.delete();
			mTempFile = new File(FrameConstant.UPLOAD_FILE_DIR_PATH + System.currentTimeMillis() + ".jpg");
			// Writes JPEG at quality 90; the returned flag decides whether the upload happens.
			return BitmapUtils.saveBitmapToImageFile(context, Bitmap.CompressFormat.JPEG, mIconBitmap, mTempFile, 90);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				uploadIcon();
			} else {
				recycleBmp();
				// Clears the view's tag and reloads the stored avatar URL through mCache, undoing
				// the preview.
				iv_user_icon.setTag(null);
				mCache.displayImage(iv_user_icon, UserData.getInstance(context).getString("ICON"), -1);
				Toast.makeText(context, "头像上传失败，请选择后重试", Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		protected void onCancelled(Boolean result) {
			recycleBmp();
		}
		
	}
	
	/**
	 * 上传头像到服务器
	 */
	private void uploadIcon() {
		mProgressDialog.setMessage("正在上传...");
		mProgressDialog.show();
		// Sends the user's ID with the file that UploadUserIcon just wrote.
		UploadIconParam param = new UploadIconParam(UserData.getInstance(context).getString("ID"), mTempFile);
		NetWork.doPost(param, new TaskHandler() {

			@Override
			public void result(int code, String resMsg) {
				boolean success = false;
				// Success needs the request code OK and a JSON "ret" of 1; "data" then holds the
				// new avatar URL.
				if (code == OK) {
					try {
						JSONObject json = new JSONObject(resMsg);
						int ret = json.getInt("ret");
						if (ret == 1) {
							String iconUrl = json.getString("data");
							//保存用户头像地址
							UserData.getInstance(context).save("ICON", iconUrl);
							success = true;
							// The file is deleted only on success; after a failure it stays until
							// the next save removes it.
							if (mTempFile != null && mTempFile.exists())
								mTempFile.delete();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Any failure, including bad JSON, shows the stored avatar again.
				if (!success) {
					iv_user_icon.setTag(null);
					mCache.displayImage(iv_user_icon, UserData.getInstance(context).getString("ICON"), -1);
					Toast.makeText(context, "头像上传失败，请选择后重试", Toast.LENGTH_LONG).show();
				}else
					Toast.makeText(context, "头像修改成功", Toast.LENGTH_LONG).show();
				// Dismissed on every path, whether the upload succeeded or failed.
				mProgressDialog.dismiss();
			}
			
		});
	}
	
	/**
	 * 创建修改信息dialog
	 */
	private AlertDialog createModifyDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.view_alertdialog_edittext, null);
		// Kept in a field so modifyInfo and updateInfo reach the same input view.
		et_content = (TextView) v.findViewById(R.id.et_content);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(v);
		builder.setPositiveButton("修改", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The value is read and sent by updateInfo.
						updateInfo();	//上传网络
					}
				}).setNegativeButton("取消", null);

		return builder.create();
	}
	
	/**
	 * 修改信息
	 * @param type 0：姓名，1：公司，2：职务
	 */
	private void modifyInfo(int type) {
		if (isRequest)
			return;
		modifyType = type;
		if (mModifyDialog == null)
			mModifyDialog = createModifyDialog();
		
		// Clears text left from the last use of the shared dialog.
		et_content.setText("");
		switch (type) {
		case 0:
			mModifyDialog.setTitle("修改姓名");
			// Filters are replaced on each open because the view is shared; for example, type 0
			// caps input at 7 characters while type 1 allows 20.
			InputFilter[] filters1 = {new InputFilter.LengthFilter(7)};
			et_content.setFilters(filters1);
			et_content.setHint("1 ~ 7字");
			break;

		case 1:
			mModifyDialog.setTitle("修改公司");
			InputFilter[] filters2 = {new InputFilter.LengthFilter(20)};
			et_content.setFilters(filters2);
			et_content.setHint("1 ~ 20字");
			break;
			
		case 2:
			mModifyDialog.setTitle("修改职务");
			InputFilter[] filters3 = {new InputFilter.LengthFilter(10)};
			et_content.setFilters(filters3);
			et_content.setHint("1 ~ 10字");
			break;
			
		default:
			break;
		}
		mModifyDialog.show();
	}
	
	/**
	 * 更新信息
	 */
	private void updateInfo() {
		// Trimmed, so input of only spaces counts as empty and is rejected with a message for that
		// field.
		modifyContent = et_content.getText().toString().trim();
		
		ModifyInfoParam param = null;
		switch (modifyType) {
		case 0:
			if (modifyContent.equals("")) {
				Toast.makeText(context, "您没有填写姓名", Toast.LENGTH_LONG).show();
				return;
			}
			// Only the field being edited is filled; the other two are passed as null.
			param = new ModifyInfoParam(context, modifyContent, null, null);
			break;

		case 1:
			if (modifyContent.equals("")) {
				Toast.makeText(context, "您没有填写公司", Toast.LENGTH_LONG).show();
				return;
			}
			param = new ModifyInfoParam(context, null, modifyContent, null);
			break;
			
		case 2:
			if (modifyContent.equals("")) {
				Toast.makeText(context, "您没有填写职务", Toast.LENGTH_LONG).show();
				return;
			}
			param = new ModifyInfoParam(context, null, null, modifyContent);
			break;
		default:
			break;
		}
		
		// param stays null only for an unknown modifyType, and then nothing is sent.
		if (param != null) {
			
			mProgressDialog.setMessage("正在修改...");
			mProgressDialog.show();
			
			// Set just before the post and cleared at the end of the callback on every path.
			isRequest = true;
			
			NetWork.doPost(param, new TaskHandler() {

				@Override
				public void result(int code, String resMsg) {
					mProgressDialog.dismiss();
					boolean success = false;
					
					if (code == OK) {
						try {
							JSONObject json = new JSONObject(resMsg);
							int ret = json.getInt("ret");
							// On ret 1, both the button label and the value in UserData are
							// updated for the field in modifyType.
							if (ret == 1) {
								//网络请求成功
								//修改内容
								switch (modifyType) {
								case 0:
									bt_edit_name.setText("姓名：" + modifyContent);
									UserData.getInstance(context).save("NAME", modifyContent);
									break;
									
								case 1:
									bt_edit_company.setText("公司：" + modifyContent);
									UserData.getInstance(context).save("COMPANY", modifyContent);
									break;
									
								case 2:
									bt_edit_job.setText("职务：" + modifyContent);
									UserData.getInstance(context).save("JOB", modifyContent);
									break;
								default:
									break;
								}
								success = true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (!success) {
						Toast.makeText(context, "信息修改失败，请重试", Toast.LENGTH_LONG).show();
						// On failure, the label is set back from the value stored in UserData.
						switch (modifyType) {
						case 0:
							bt_edit_name.setText("姓名：" + UserData.getInstance(context).getString("NAME"));
							break;
							
						case 1:
							bt_edit_company.setText("公司：" + UserData.getInstance(context).getString("COMPANY"));
							break;
							
						case 2:
							bt_edit_job.setText("职务：" + UserData.getInstance(context).getString("JOB"));
							break;
						default:
							break;
						}
					} else
						Toast.makeText(context, "信息修改成功", Toast.LENGTH_LONG).show();
					isRequest = false;
				}
				
			});
		}
	}
	
}
