/*
 * Stand-in for the Umeng update SDK class of the same name, which no reachable registry serves.
 * It is not the real library: every update check answers "no update".
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

	private static UmengUpdateListener sListener;

	public static void update(Context context) {
		check();
	}

	public static void forceUpdate(Context context) {
		check();
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}

	/** Never reached: the stand-in reports no update. */
	public static void showUpdateDialog(Context context, UpdateResponse response) {
	}

	/**
	 * Reports status 1 (no update) with a null response. Posted to the main looper, so a listener
	 * set right after the check still receives it.
	 */
	private static void check() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (sListener != null) {
					sListener.onUpdateReturned(1, null);
				}
			}
		});
	}
}
