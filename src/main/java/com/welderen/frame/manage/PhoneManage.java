package com.welderen.frame.manage;

import android.os.Environment;

/**
 * 手机状态
 */
public class PhoneManage {

	/**
	 * True when external storage is mounted and writable.
	 */
	public static boolean isSdCardExit() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

}
