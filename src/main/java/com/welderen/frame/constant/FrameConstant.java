package com.welderen.frame.constant;

import android.os.Environment;

/**
 * The backend address and the app's folders on external storage.
 */
public class FrameConstant {

	/** Base URL of the backend, ending in '/'; set with the system property "mjkd.server". */
	public static final String BASE_URL = System.getProperty("mjkd.server", "http://127.0.0.1:8080/");

	private static final String ROOT_DIR_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/yhh/";

	/** 下载的分享图片 */
	public static final String SAVE_FILE_DIR_PATH = ROOT_DIR_PATH + "save/";

	/** 拍照及待上传的图片 */
	public static final String UPLOAD_FILE_DIR_PATH = ROOT_DIR_PATH + "upload/";

	/** 下载的视频 */
	public static final String VIDEO_DIR_PATH = ROOT_DIR_PATH + "video/";

}
