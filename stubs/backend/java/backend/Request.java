// Part of the stand-in for the app's .ashx backend: the parameters of one request, taken from the
// query string, an urlencoded form body or a multipart/form-data body alike.
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Request {

	/** A file part of a multipart body. */
	static final class Upload {
		final String fileName;
		final byte[] bytes;

		Upload(String fileName, byte[] bytes) {
			this.fileName = fileName;
			this.bytes = bytes;
		}
	}

	private static final Pattern NAME = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"");
	private static final Pattern FILE_NAME = Pattern.compile("(?i)(?:^|;)\\s*filename=\"([^\"]*)\"");

	final Map<String, String> params = new HashMap<>();
	final Map<String, Upload> files = new HashMap<>();
	/** "http://host:port" as the client addressed the server. */
	final String base;

	private Request(String base) {
		this.base = base;
	}

	/** A text parameter, "" when absent. */
	String p(String name) {
		String v = params.get(name);
		return v == null ? "" : v;
	}

	Upload file(String name) {
		return files.get(name);
	}

	static Request read(HttpExchange ex, int port) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null || host.isEmpty()) {
			host = "localhost:" + port;
		}
		Request r = new Request("http://" + host);
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			// "UploadPicture.ashx?" followed by "?a=b" leaves a leading '?'.
			while (query.startsWith("?")) {
				query = query.substring(1);
			}
			r.parseForm(query);
		}
		byte[] body = readAll(ex.getRequestBody());
		if (body.length > 0) {
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			String boundary = type == null ? null : boundaryOf(type);
			if (boundary != null) {
				r.parseMultipart(body, boundary);
			} else {
				r.parseForm(new String(body, StandardCharsets.UTF_8));
			}
		}
		return r;
	}

	private void parseForm(String s) {
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(decode(k), decode(v));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static String boundaryOf(String contentType) {
		if (!contentType.toLowerCase().startsWith("multipart/")) {
			return null;
		}
		for (String part : contentType.split(";")) {
			part = part.trim();
			if (part.toLowerCase().startsWith("boundary=")) {
				String b = part.substring(9).trim();
				if (b.length() > 1 && b.startsWith("\"") && b.endsWith("\"")) {
					b = b.substring(1, b.length() - 1);
				}
				return b.isEmpty() ? null : b;
			}
		}
		return null;
	}

	private void parseMultipart(byte[] body, String boundary) {
		byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, first, 0);
		if (pos < 0) {
			return;
		}
		pos += first.length;
		while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
			if (body[pos] == '\r' && body[pos + 1] == '\n') {
				pos += 2;
			}
			int h = indexOf(body, headEnd, pos);
			if (h < 0) {
				return;
			}
			String headers = new String(body, pos, h - pos, StandardCharsets.UTF_8);
			int start = h + headEnd.length;
			int end = indexOf(body, next, start);
			if (end < 0) {
				return;
			}
			addPart(headers, body, start, end);
			pos = end + next.length;
		}
	}

	private void addPart(String headers, byte[] body, int start, int end) {
		String disposition = null;
		for (String line : headers.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Disposition")) {
				disposition = line.substring(colon + 1).trim();
			}
		}
		if (disposition == null) {
			return;
		}
		Matcher name = NAME.matcher(disposition);
		if (!name.find()) {
			return;
		}
		byte[] bytes = new byte[end - start];
		System.arraycopy(body, start, bytes, 0, bytes.length);
		Matcher fileName = FILE_NAME.matcher(disposition);
		if (fileName.find()) {
			files.put(name.group(1), new Upload(fileName.group(1), bytes));
		} else {
			params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws IOException {
		return in.readAllBytes();
	}
}
