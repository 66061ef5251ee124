/*
 * Base activity that, on creation, records the screen size in MjkdApplication, registers with
 * ActsManager, sets the subclass's layout and then calls its onCreateView hook. Finishing is
 * routed through ActsManager, and finishActivity is the path to the platform finish. Pause and
 * resume are reported to MobclickAgent, and pause also stops the image cache. The keyboard helpers
 * hide input at once or show it after a 500 ms timer.
 */
package com.welderen.mjkd.superclass;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.welderen.frame.imgcache.ImageCache;
import com.welderen.frame.manage.ActsManager;
import com.welderen.mjkd.app.MjkdApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public abstract class MjkdActivity extends Activity implements View.OnClickListener {

	protected Context context;
	protected ImageCache mCache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		MjkdApplication.getInstance().mScreenWidth = metric.widthPixels;
		MjkdApplication.getInstance().mScreenHeight = metric.heightPixels;

		ActsManager.getInstance().addActivity(this);
		// setContentView runs before onCreateView so the subclass can find its views there, and
		// context and mCache are also set before the hook.
		setContentView(setLayoutResID());
		context = this;
		mCache = ImageCache.from(this);
		onCreateView();
	}

	protected abstract int setLayoutResID();

	protected abstract void onCreateView();

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		// The image cache is stopped whenever the activity leaves the foreground.
		mCache.stop();
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void finish() {
		// This override does not call the platform finish; finishActivity below does.
		ActsManager.getInstance().finishActivity(this);
	}

	public void finishActivity() {
		super.finish();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	protected void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		if (focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	protected void openKeyboard() {
		delayToDo(new TimerTask() {

			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(getCurrentFocus(), 0);
			}

		}, 500);
	}

	protected void delayToDo(final TimerTask timerTask, long delay) {
		// Each call makes a new Timer, and the task runs once after delay ms; the Timer's thread
		// then ends.
		final Timer t = new Timer();
		t.schedule(new TimerTask() {

			@Override
			public void run() {
				timerTask.run();
				t.cancel();
			}

		}, delay);
	}
}
