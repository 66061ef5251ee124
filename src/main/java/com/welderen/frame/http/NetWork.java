/*
 * Fetches a URL into a local file on a shared worker pool and reports to a DownloadListener.
 * download() builds a main-looper Handler on the calling thread, and the worker then streams the
 * reply into a sibling temporary file. postProgress and postResult wrap every callback in a
 * Runnable for that Handler. A rename makes the finished file visible under its final name.
 */
package com.welderen.frame.http;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 文件下载
 */
public class NetWork {

	private static final int TIMEOUT = 15 * 1000;
	/**
	 * A cached pool starts a new thread whenever none is idle, so any number of downloads can run
	 * at once.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	/**
	 * Saves the URL to the file on a worker thread, creating its folder. The data goes to a ".tmp"
	 * file first, renamed when complete. The listener is called on the main thread.
	 */
	public static void download(final String url, final File file, final DownloadListener listener) {
		final Handler main = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(new Runnable() {

			@Override
			public void run() {
				// The temporary name is the target path plus ".tmp", e.g. "a.mp4" becomes
				// "a.mp4.tmp", so a partial file never sits under the final name.
				File tmp = new File(file.getPath() + ".tmp");
				try {
					file.getParentFile().mkdirs();
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(TIMEOUT);
					conn.setReadTimeout(TIMEOUT);
					try {
						if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
							throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
						}
						// getContentLength gives -1 when the reply has no length; then total > 0
						// fails and only the result is posted.
						long total = conn.getContentLength();
						InputStream in = conn.getInputStream();
						OutputStream out = new FileOutputStream(tmp);
						byte[] buf = new byte[4096];
						long done = 0;
						int percent = 0;
						int n;
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
							done += n;
							// A post goes out only when the whole percent rises: with total 10000,
							// reads of 4096 bytes give 40, then 81, then 100, at most 100 posts.
							if (total > 0 && done * 100 / total > percent) {
								percent = (int) (done * 100 / total);
								postProgress(main, listener, percent);
							}
						}
						out.close();
						in.close();
					} finally {
						conn.disconnect();
					}
					// Any earlier copy at the target is removed before the rename.
					file.delete();
					if (!tmp.renameTo(file)) {
						throw new IOException("cannot rename " + tmp + " to " + file);
					}
					postResult(main, listener, 0, "下载完成");
				} catch (IOException e) {
					e.printStackTrace();
					tmp.delete();
					// 1 is the only failure code this method sends.
					postResult(main, listener, 1, "下载失败，请检查网络或存储卡");
				}
			}
		});
	}

	private static void postProgress(Handler main, final DownloadListener listener, final int percent) {
		main.post(new Runnable() {

			@Override
			public void run() {
				listener.progress(percent);
			}
		});
	}

	private static void postResult(Handler main, final DownloadListener listener, final int code, final String msg) {
		main.post(new Runnable() {

			@Override
			public void run() {
				listener.result(code, msg);
			}
		});
	}

}
