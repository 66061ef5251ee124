/*
 * Drives the home screen: a notice gallery that scrolls on its own, a row of image buttons that
 * open other screens, a check-in button and text links. onCreateView binds the views, and
 * resetSize must run before the first refresh because it builds the adapter that refresh is called
 * on. onResume starts a Timer and onPause stops it. Its ticks pass through mHandler to advance the
 * gallery on the main thread, and they hold back for one tick after a touch. Gallery selection
 * keeps the title text and the dot indicator in step with the current notice, and the back key
 * asks before closing the app.
 */
package com.welderen.mjkd.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welderen.frame.https.NetWork;
import com.welderen.frame.https.TaskHandler;
import com.welderen.frame.manage.ActsManager;
import com.welderen.frame.utils.DemenUtil;
import com.welderen.mjkd.adapter.NoticeAdapter;
import com.welderen.mjkd.data.UserData;
import com.welderen.mjkd.model.NoticeModel;
import com.welderen.mjkd.param.CheckInParam;
import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.mjkd.weidget.NoticeGallery;
import com.welderen.mjkd.weidget.PointsGroup;
import com.welderen.yhh.R;
import com.umeng.update.UmengUpdateAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, item-click and item-selected listener, and onClick is registered
 * on every button and text link in onCreateView.
 */
public class MainActivity extends MjkdActivity implements
		AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {
	private FrameLayout fl_notice;
	private NoticeGallery gl_notice;
	private TextView tv_notice_title;
	/*** 选择的主要按钮控件 */
	private ImageView iv_wangyu, iv_course, iv_video, iv_forum, iv_product;
	/*** 选择的文字控件 */
	private TextView tv_about, tv_weixin, tv_individual;
	/*** 签到按钮 */
	private Button bt_check_in;
	private ProgressDialog mProgressDialog;
	/*** 适配器 */
	private NoticeAdapter mNoticeAdapter;
	/*** 选择提醒容器 */
	private PointsGroup pg_selected;
	/**
	 * False until the first onItemSelected call, which only moves the gallery to its starting
	 * position instead of showing a notice.
	 */
	private boolean hasInitSelected = false;
	/*** 滚动定时器 */
	private Timer mNoticeTimer;
	/*** 触摸停留标记 */
	private boolean noticeTouch = false;
	/*** 刷新列表提示 */
	private TextView tv_notice_loading;

	@Override
	protected int setLayoutResID() {
		return R.layout.main_activity;
	}

	@Override
	protected void onCreateView() {
		UmengUpdateAgent.update(this);
		fl_notice = (FrameLayout) findViewById(R.id.fl_notice);
		gl_notice = (NoticeGallery) findViewById(R.id.gl_notice);
		tv_notice_title = (TextView) findViewById(R.id.tv_notice_title);
		iv_wangyu = (ImageView) findViewById(R.id.iv_wangyu);
		iv_course = (ImageView) findViewById(R.id.iv_course);
		iv_video = (ImageView) findViewById(R.id.iv_video);
		iv_forum = (ImageView) findViewById(R.id.iv_forum);
		iv_product = (ImageView) findViewById(R.id.iv_product);
		tv_about = (TextView) findViewById(R.id.tv_about);
		tv_weixin = (TextView) findViewById(R.id.tv_weixin);
		tv_individual = (TextView) findViewById(R.id.tv_individual);
		pg_selected = (PointsGroup) findViewById(R.id.pg_selected);
		tv_notice_loading = (TextView) findViewById(R.id.tv_notice_loading);
		bt_check_in = (Button) findViewById(R.id.bt_check_in);
		gl_notice.setOnItemSelectedListener(this);
		gl_notice.setOnItemClickListener(this);
		tv_notice_loading.setOnClickListener(this);
		iv_wangyu.setOnClickListener(this);
		iv_course.setOnClickListener(this);
		iv_video.setOnClickListener(this);
		iv_forum.setOnClickListener(this);
		iv_product.setOnClickListener(this);
		tv_about.setOnClickListener(this);
		tv_weixin.setOnClickListener(this);
		tv_individual.setOnClickListener(this);
		bt_check_in.setOnClickListener(this);
		// resetSize creates mNoticeAdapter and sets it on the gallery, so it has to run before the
		// refresh below, which would otherwise meet a null adapter.
		resetSize();
		mNoticeAdapter.refresh();
	}

	@Override
	protected void onResume() {
		// Each resume starts a fresh timer, and its first tick has no delay, so the gallery may
		// advance as soon as the screen shows.
		startNoticeTimer();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Stopping the timer here means no ticks post to mHandler while the screen is hidden.
		endNoticeTimer();
		super.onPause();
	}

	@SuppressWarnings("deprecation")
	private void resetSize() {
		DemenUtil demenUtil = new DemenUtil(context);
		// Heights follow the screen width so the layout keeps its proportions. On a 1080 px wide
		// screen the notice area is (int)(1080 × 0.534) = 576 px and each button is (int)(1080 ×
		// 0.441) = 476 px.
		int adHeight = (int) (demenUtil.getWidthPx() * 0.534f);
		LinearLayout.LayoutParams adParams = (LinearLayout.LayoutParams) fl_notice.getLayoutParams();
		adParams.height = adHeight;
		fl_notice.setLayoutParams(adParams);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iv_wangyu.getLayoutParams();
		int btn_height = (int) (demenUtil.getWidthPx() * 0.441f);
		params.height = btn_height;
		iv_wangyu.getLayoutParams().height = btn_height;
		iv_course.getLayoutParams().height = btn_height;
		iv_video.getLayoutParams().height = btn_height;
		iv_forum.getLayoutParams().height = btn_height;
		iv_product.getLayoutParams().height = btn_height;
		// The adapter is given the same width and height that were used for the notice area.
		mNoticeAdapter = new NoticeAdapter(context, mCache,
				demenUtil.getWidthPx(), adHeight, tv_notice_loading);
		gl_notice.setAdapter(mNoticeAdapter);
	}

	@Override
	public void onBackPressed() {
		// Back does not close the screen directly but opens the exit confirmation.
		exit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_check_in: {
			// Check-in takes three paths: no stored user opens login, level "0" opens the
			// membership intro, and any other level posts the check-in request.
			if (UserData.getInstance(context).isEmpty()) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			} else {
				if ("0".equals(UserData.getInstance(context)
						.getString("LEVEL"))) {
					Intent intent = new Intent(this, MemberIntroActivity.class);
					startActivity(intent);
				} else {
					mProgressDialog = new ProgressDialog(context);
					mProgressDialog.setMessage(getString(R.string.check_in_ing));
					mProgressDialog.show();
					CheckInParam param = new CheckInParam(UserData
							.getInstance(context).getString("ID"));
					NetWork.doPost(param, new TaskHandler() {

						@Override
						public void result(int code, String resMsg) {
							// The dialog is dismissed first, so it closes on every outcome.
							mProgressDialog.dismiss();
							if (code == OK) {
								try {
									JSONObject json = new JSONObject(resMsg);
									int ret = json.getInt("ret");
									// Only ret 1 counts as success, and any other value shows the
									// server's msg text. A body that is not JSON or lacks these
									// keys lands in the catch and is shown as a failed request.
									if (ret == 1) {
										Toast.makeText(context,
												R.string.check_in_success,
												Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(context,
												json.getString("msg"),
												Toast.LENGTH_LONG).show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(context,
											R.string.request_fail,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(context,
										R.string.request_fail,
										Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}
			break;
		}
		case R.id.tv_notice_loading:
			// Tapping the loading text retries the notice load only when no request is already
			// running, so repeated taps do not stack requests.
			if (!mNoticeAdapter.isRequest()) {
				mNoticeAdapter.refresh();
			}
			break;
		case R.id.iv_wangyu: {
			Intent intent = new Intent(this, TeacherIndexActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.iv_course: {
			Intent intent = new Intent(this, LesstensActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.iv_video: {
			Intent intent = new Intent(this, VideoTypeActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.iv_forum: {
			if ("0".equals(UserData.getInstance(context).getString(
					"LEVEL"))) {
				// Level "0" users see the membership intro instead of the posts list.
				Intent intent = new Intent(this, MemberIntroActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, PostsActivity.class);
				startActivity(intent);
			}
			break;
		}
		case R.id.iv_product: {
			Intent intent = new Intent(this, ProductActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.tv_about: {
			Intent intent = new Intent(this, AboutUsActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.tv_weixin: {
			Intent intent = new Intent(this, WeiXinActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.tv_individual: {
			Intent intent;
			// Without stored user data the personal link opens login instead of the member center.
			if (UserData.getInstance(context).isEmpty()) {
				intent = new Intent(this, LoginActivity.class);
			} else {
				intent = new Intent(this, MemberCenterActivity.class);
			}
			startActivity(intent);
			break;
		}
		}
	}

	@SuppressWarnings("deprecation")
	private void exit() {
		// The cancel button has no listener, so it only closes the dialog.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("您确定要退出云海汇？")
				.setNegativeButton("取消", null)
				.setPositiveButton("退出",
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Exit goes through ActsManager with the context rather than
								// finishing just this activity.
								ActsManager.getInstance().exit(context);
							}
						}).create();
		dialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// The clicked notice is handed to NoticeActivity as the MODEL extra.
		NoticeModel model = mNoticeAdapter.getItem(position);
		Intent intent = new Intent(this, NoticeActivity.class);
		intent.putExtra("MODEL", model);
		startActivity(intent);
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// The first selection only moves the gallery to the middle of the adapter's range, rounded
		// down to a multiple of the real notice count. For example, a count of 1000 with 3 real
		// notices gives 500, minus 500 % 3 = 2, so 498.
		if (!hasInitSelected) {
			hasInitSelected = true;
			int initP = mNoticeAdapter.getCount() / 2;
			initP -= initP % mNoticeAdapter.getRealCount();
			gl_notice.setSelection(initP);
		} else {
			// Later selections show the notice title and rebuild the dots for the real count,
			// marking the one that getListPosition maps this position to.
			NoticeModel model = mNoticeAdapter.getItem(position);
			tv_notice_title.setText(model.notice_title);
			pg_selected.initPoints(mNoticeAdapter.getRealCount());
			pg_selected.checkedPosition(mNoticeAdapter.getListPosition(position));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	private void startNoticeTimer() {
		if (mNoticeTimer == null) {
			mNoticeTimer = new Timer();
			// Ticks start at once and repeat every 4000 ms.
			mNoticeTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// This runs on the Timer thread, so it changes no views itself and only posts
					// message 0 for mHandler.
					if (!gl_notice.isOnTouch()) {
						if (noticeTouch) {
							noticeTouch = false;
						} else {
							mHandler.sendEmptyMessage(0);
						}
					} else {
						noticeTouch = true;
					}
				}
			}, 0, 4000);
		}
	}

	private void endNoticeTimer() {
		// A cancelled Timer cannot be scheduled again, so the field is cleared and
		// startNoticeTimer builds a new one on the next resume.
		if (mNoticeTimer != null) {
			mNoticeTimer.cancel();
			mNoticeTimer = null;
		}
	}

	/**
	 * The handler is created with the activity on the main thread, so handleMessage runs there and
	 * may move the gallery. Every message, whatever its what value, advances one notice.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			gl_notice.next();
		};
	};
}
