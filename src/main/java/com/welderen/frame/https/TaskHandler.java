/*
 * Delivers an async task's status code and response string to result() through this handler's
 * message queue: goToResult packs them into a Message and handleMessage unpacks it on the
 * handler's thread.
 */
package com.welderen.frame.https;

import android.os.Handler;
import android.os.Message;

/**
 * 工作任务结果回调函数
 */
public abstract class TaskHandler extends Handler {

	public static final int OK = 0;
	public static final int ERROR = 1;

	@Override
	public void handleMessage(Message msg) {
		if (msg != null) {
			result(msg.what, (String) msg.obj);
		}
	}

	public void goToResult(int code, String resMsg) {
		Message message = obtainMessage();
		message.what = code;
		message.obj = resMsg;
		sendMessage(message);
	}

	/**
	 * 返回任务Handler的异步处理结果方法
	 * 
	 * @param code
	 *            任务结果状态码
	 * @param resMsg
	 *            任务结果字符串
	 */
	public abstract void result(int code, String resMsg);

}
