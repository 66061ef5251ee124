/*
 * Sends a GET or POST built from a Parameter on a shared worker pool and hands the reply body to
 * the caller's handler. Both TaskHandler entry points go through execute(), which runs request()
 * and passes TaskHandler.OK with the body, or TaskHandler.ERROR with ERROR_MSG, to goToResult. The
 * TaskThreadHandler variant instead gives the body to resultInThread() on the worker thread.
 * request() builds the URL and picks the body format through hasFile(). formEncode() and
 * writeMultipart() emit the params in the Parameter's insertion order, and text() turns each
 * non-file value into a string.
 */
package com.welderen.frame.https;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each request on a worker thread and reports through the handler.
 */
public class NetWork {

	/**
	 * Every failure shows this same text, whatever the status or exception was.
	 */
	private static final String ERROR_MSG = "网络连接失败，请检查网络";
	private static final int TIMEOUT = 15 * 1000;
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	/**
	 * GET with the params in the query string.
	 */
	public static void doGet(Parameter param, TaskHandler handler) {
		execute(param, false, handler);
	}

	/**
	 * POST as a form, or as multipart/form-data when a param is a File.
	 */
	public static void doPost(Parameter param, TaskHandler handler) {
		execute(param, true, handler);
	}

	/**
	 * GET whose body goes to resultInThread() on the worker thread; a failure goes straight to
	 * goToResult(ERROR, msg, null).
	 */
	public static void doGet(final Parameter param, final TaskThreadHandler handler) {
		EXECUTOR.execute(new Runnable() {

			@Override
			public void run() {
				String body;
				try {
					body = request(param, false);
				} catch (IOException e) {
					e.printStackTrace();
					// On failure resultInThread is never called; result() gets ERROR with a null
					// object.
					handler.goToResult(TaskHandler.ERROR, ERROR_MSG, null);
					return;
				}
				// This runs on the pool thread and outside the try, so an exception it throws does
				// not become an ERROR result.
				handler.resultInThread(body);
			}
		});
	}

	private static void execute(final Parameter param, final boolean post, final TaskHandler handler) {
		EXECUTOR.execute(new Runnable() {

			@Override
			public void run() {
				try {
					// request() finishes before goToResult runs; only IOException is mapped to
					// ERROR here.
					handler.goToResult(TaskHandler.OK, request(param, post));
				} catch (IOException e) {
					e.printStackTrace();
					handler.goToResult(TaskHandler.ERROR, ERROR_MSG);
				}
			}
		});
	}

	/**
	 * Sends the request and returns the body of a 200 reply; anything else throws.
	 */
	private static String request(Parameter param, boolean post) throws IOException {
		String url = param.getUrl();
		Map<String, Object> params = param.getParams();
		// Only GET puts params in the URL, and empty params leave it alone: with page=1,
		// "List.ashx" becomes "List.ashx?page=1" and "X.ashx?id=2" becomes "X.ashx?id=2&page=1".
		if (!post && !params.isEmpty()) {
			// "X.ashx?" already ends the path with '?', so it gets no second one.
			if (url.indexOf('?') < 0) {
				url += "?";
			} else if (!url.endsWith("?") && !url.endsWith("&")) {
				url += "&";
			}
			url += formEncode(params);
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (post) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				if (hasFile(params)) {
					// The boundary is "----" plus the current milliseconds.
					String boundary = "----" + System.currentTimeMillis();
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					OutputStream out = conn.getOutputStream();
					writeMultipart(out, params, boundary);
					out.close();
				} else {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream out = conn.getOutputStream();
					// After URL encoding the form text is plain ASCII, so its UTF-8 bytes match
					// its characters.
					out.write(formEncode(params).getBytes("UTF-8"));
					out.close();
				}
			}
			// getResponseCode sends the request and reads the status; any code but 200 becomes an
			// IOException.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				body.write(buf, 0, n);
			}
			in.close();
			// The whole body is buffered, then decoded as UTF-8 whatever charset the reply
			// declares.
			return new String(body.toByteArray(), "UTF-8");
		} finally {
			// disconnect runs both on return and when an exception leaves the try.
			conn.disconnect();
		}
	}

	/**
	 * A single File value is enough to send the whole request as multipart.
	 */
	private static boolean hasFile(Map<String, Object> params) {
		for (Object value : params.values()) {
			if (value instanceof File) {
				return true;
			}
		}
		return false;
	}

	private static String formEncode(Map<String, Object> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// URLEncoder turns a space into "+" and non-ASCII characters into %XX escapes of their
			// UTF-8 bytes, e.g. "a b" becomes "a+b".
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
			sb.append(URLEncoder.encode(text(e.getValue()), "UTF-8"));
		}
		return sb.toString();
	}

	private static void writeMultipart(OutputStream out, Map<String, Object> params, String boundary)
			throws IOException {
		for (Map.Entry<String, Object> e : params.entrySet()) {
			StringBuilder head = new StringBuilder();
			head.append("--").append(boundary).append("\r\n");
			// The key is written into the header as it is, without escaping.
			head.append("Content-Disposition: form-data; name=\"").append(e.getKey()).append('"');
			if (e.getValue() instanceof File) {
				File file = (File) e.getValue();
				// The type is guessed from the extension, e.g. "x.jpg" gives "image/jpeg"; an
				// unknown extension gives null, which falls back to octet-stream.
				String type = URLConnection.guessContentTypeFromName(file.getName());
				head.append("; filename=\"").append(file.getName()).append("\"\r\n");
				head.append("Content-Type: ").append(type == null ? "application/octet-stream" : type).append("\r\n\r\n");
				out.write(head.toString().getBytes("UTF-8"));
				InputStream in = new FileInputStream(file);
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				in.close();
			} else {
				head.append("\r\n\r\n").append(text(e.getValue()));
				out.write(head.toString().getBytes("UTF-8"));
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The closing boundary ends with "--" after the last part's CRLF.
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
	}

	private static String text(Object value) {
		// A null value is sent as an empty string, e.g. "k=" in a form.
		return value == null ? "" : (String) value;
	}

}
