package com.welderen.frame.manage;

import android.content.Context;

import com.welderen.mjkd.superclass.MjkdActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Tracks the open activities so they can be finished together. They are held weakly,
 * since an activity destroyed without finish() (e.g. on rotation) is never removed.
 */
public class ActsManager {

	private static ActsManager instance;

	private final ArrayList<WeakReference<MjkdActivity>> mActivities = new ArrayList<WeakReference<MjkdActivity>>();

	private ActsManager() {
	}

	public static synchronized ActsManager getInstance() {
		if (instance == null) {
			instance = new ActsManager();
		}
		return instance;
	}

	public void addActivity(MjkdActivity activity) {
		mActivities.add(new WeakReference<MjkdActivity>(activity));
	}

	/**
	 * Stops tracking the activity and finishes it. MjkdActivity.finish() calls this, so the real
	 * finish goes through MjkdActivity.finishActivity().
	 */
	public void finishActivity(MjkdActivity activity) {
		for (Iterator<WeakReference<MjkdActivity>> it = mActivities.iterator(); it.hasNext();) {
			MjkdActivity a = it.next().get();
			if (a == null || a == activity) {
				it.remove();
			}
		}
		activity.finishActivity();
	}

	/**
	 * Finishes every tracked activity. The process keeps running.
	 */
	public void exit(Context context) {
		ArrayList<WeakReference<MjkdActivity>> list = new ArrayList<WeakReference<MjkdActivity>>(mActivities);
		mActivities.clear();
		for (WeakReference<MjkdActivity> ref : list) {
			MjkdActivity a = ref.get();
			if (a != null) {
				a.finishActivity();
			}
		}
	}

}
