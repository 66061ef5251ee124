package com.welderen.frame.https;

import android.os.Handler;
import android.os.Message;

/**
 * The worker thread calls resultInThread(); result() then runs on this handler's looper thread.
 */
public abstract class TaskThreadHandler extends Handler {

	@Override
	public void handleMessage(Message msg) {
		Object[] obj = (Object[]) msg.obj;
		result(msg.what, (String) obj[0], obj[1]);
	}

	/**
	 * Sends code, message and object to result() on this handler's looper thread.
	 */
	public void goToResult(int code, String resMsg, Object object) {
		sendMessage(obtainMessage(code, new Object[] { resMsg, object }));
	}

	/**
	 * 在工作线程中处理返回的内容
	 * 
	 * @param resMsg
	 *            the response body
	 */
	public abstract void resultInThread(String resMsg);

	/**
	 * 返回任务的处理结果
	 * 
	 * @param code
	 *            任务结果状态码
	 * @param resMsg
	 *            任务结果字符串
	 * @param object
	 *            the object given to goToResult
	 */
	public abstract void result(int code, String resMsg, Object object);

}
