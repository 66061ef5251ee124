/*
 * Stand-in for the Umeng analytics SDK class of the same name, which no reachable registry serves.
 * It is not the real library: it has only the members the app calls, and they do nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
