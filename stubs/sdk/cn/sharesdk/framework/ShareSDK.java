/*
 * Stand-in for the ShareSDK class of the same name, which no reachable registry serves. It is not
 * the real library: it has only the members the app calls, and they do nothing.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}
}
