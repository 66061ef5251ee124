/*
 * Chains onto the existing default uncaught-exception handler. startCatchExcepteion remembers the
 * current handler and installs one instance in its place. uncaughtException logs the throwable
 * with its thread's name, then forwards it.
 */
package com.welderen.frame.manage;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception, then hands it to the previous handler.
 */
public class ExceptionManage implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "ExceptionManage";
	private static ExceptionManage instance;

	private final Thread.UncaughtExceptionHandler mDefaultHandler;

	private ExceptionManage(Thread.UncaughtExceptionHandler defaultHandler) {
		mDefaultHandler = defaultHandler;
	}

	/**
	 * Installs the handler once; later calls do nothing.
	 */
	public static synchronized void startCatchExcepteion(Context context) {
		if (instance == null) {
			// The saved handler is whatever was installed before, and may be null.
			instance = new ExceptionManage(Thread.getDefaultUncaughtExceptionHandler());
			Thread.setDefaultUncaughtExceptionHandler(instance);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
		// With no earlier handler, the exception is only logged.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

}
