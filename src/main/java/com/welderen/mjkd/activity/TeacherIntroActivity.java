/*
 * Shows the teacher introduction text and picture, first from a local cache and then from the
 * server. onCreateView renders any cached JSON stored under CACHE_KEY straight away and then calls
 * getTeacherInto. That method fetches fresh data, writes the raw data object back to the cache and
 * redraws the screen; the refresh button repeats the fetch. The isRequest flag allows only one
 * request at a time, and a progress dialog covers the wait.
 */
package com.welderen.mjkd.activity;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welderen.frame.https.NetWork;
import com.welderen.frame.https.Parameter;
import com.welderen.frame.https.TaskHandler;
import com.welderen.frame.utils.DemenUtil;
import com.welderen.mjkd.data.CacheDataBase;
import com.welderen.mjkd.model.TeacherIntroModel;
import com.welderen.mjkd.param.TeacherIntroParam;
import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.yhh.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TeacherIntroActivity extends MjkdActivity {

	private static final String CACHE_KEY = "TeacherIntro";

	private ImageView iv_image;
	private TextView tv_intro;
	private ImageButton bt_back;
	private ImageButton bt_refresh;
	private ProgressDialog mProgressDialog;

	/**
	 * True from the moment a request is sent until its callback finishes, whatever the outcome.
	 */
	private boolean isRequest = false;

	@Override
	protected int setLayoutResID() {
		return R.layout.teacher_intro_activity;
	}

	@Override
	protected void onCreateView() {
		iv_image = (ImageView) findViewById(R.id.iv_image);
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		bt_refresh = (ImageButton) findViewById(R.id.bt_refresh);
		tv_intro = (TextView) findViewById(R.id.tv_intro);

		bt_back.setOnClickListener(this);
		bt_refresh.setOnClickListener(this);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("正在刷新...");

		CacheDataBase cacheDataBase = new CacheDataBase(context);
		String cacheData = cacheDataBase.getCacheData(CACHE_KEY);
		// The cache holds the same data object that the fetch stores, so it parses into the same
		// model. A malformed entry is only logged, and the screen then relies on the network
		// result.
		if (cacheData != null) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(cacheData);
				TeacherIntroModel model = new TeacherIntroModel(jsonObject);
				tv_intro.setText(model.content);
				mCache.displayImage(iv_image, model.image,
						R.drawable.default_image);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		getTeacherInto();
	}

	/**
	 * Sets the image height to 0.534 of the screen width less 10 dp. If dipToPx(10) is 30 on a
	 * 1080 px screen, the height is (1080 - 30) * 0.534 = 560.7, stored as 560.
	 */
	private void resetSize() {
		DemenUtil demenUtil = new DemenUtil(context);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv_image.getLayoutParams();
		int width = demenUtil.getWidthPx() - demenUtil.dipToPx(10);

		float height = width * (0.534f);

		lp.height = (int) height;
		iv_image.setLayoutParams(lp);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.bt_refresh:
			getTeacherInto();
			break;
		default:
			break;
		}
	}

	private void getTeacherInto() {
		// The dialog is shown even when a request is already running; that request's callback
		// dismisses it.
		mProgressDialog.show();
		if (!isRequest) {
			isRequest = true;
			Parameter parameter = new TeacherIntroParam();
			NetWork.doGet(parameter, new TaskHandler() {

				@Override
				public void result(int resultCode, String body) {
					TeacherIntroModel result = null;
					if (resultCode == 0) {
						try {
							JSONObject jsonObject = new JSONObject(body);
							int ret = jsonObject.getInt("ret");
							if (ret == 1) {
								result = new TeacherIntroModel(jsonObject.getJSONObject("data"));
								CacheDataBase cacheDataBase = new CacheDataBase(context);
								// The data object is stored as text, in the same shape
								// onCreateView parses on the next open.
								cacheDataBase.updateCacheData(CACHE_KEY, jsonObject.getString("data"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							result = null;
						}
					}
					// A null result covers a network failure, a ret other than 1 and a parse
					// error. All three show the same retry toast and keep the text already on
					// screen.
					if (result != null) {
						tv_intro.setText(result.content);
						iv_image.setTag(null);
						mCache.displayImage(iv_image, result.image,
								R.drawable.default_image);
					} else {
						Toast.makeText(context, "简介更新失败，请点击刷新重试",
								Toast.LENGTH_SHORT).show();
					}
					// Flag and dialog are reset on every outcome, so the refresh button can start
					// a new request afterwards.
					isRequest = false;
					mProgressDialog.dismiss();
				}
			});
		}
	}
}
