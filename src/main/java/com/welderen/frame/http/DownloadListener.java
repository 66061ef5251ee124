package com.welderen.frame.http;

/**
 * 下载回调, called on the main thread
 */
public interface DownloadListener {

	/**
	 * @param code
	 *            0 when the file is saved, otherwise failure
	 * @param msg
	 *            readable text; on failure it says what went wrong
	 */
	void result(int code, String msg);

	/**
	 * @param progress
	 *            percent done, 0..100
	 */
	void progress(int progress);

}
