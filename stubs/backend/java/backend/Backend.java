// Stand-in for the app's .ashx backend (the real one cannot be had), on the JDK's built-in HTTP
// server and org.json. It answers /<Name>.ashx for every endpoint the app calls, from its own
// data (stubs/backend/data.json, or the file named by the system property backend.data) kept in
// memory while it runs; serves pictures and videos from the media/ folder next to the data file
// (or the folder named by backend.media) and uploaded pictures at /media/<name>, with Range
// support; and stands in for Weibo's POST /2/statuses/upload.json. All URLs it hands out are
// absolute, built from the request's Host header.
// The media/*.mp4 files are placeholder bytes (deterministic random bytes), not real videos.
//
// Run: java -Dbackend.port=8080 -cp <classes>:<org.json jar> backend.Backend  (from the repo root)
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Backend {

	private final HttpServer server;
	private final ExecutorService pool;
	private final Store store;
	private final File mediaDir;
	/** Bytes per second for media replies; 0 sends them at once. */
	private volatile int mediaRate;

	private Backend(HttpServer server, ExecutorService pool, Store store, File mediaDir) {
		this.server = server;
		this.pool = pool;
		this.store = store;
		this.mediaDir = mediaDir;
	}

	public static void main(String[] args) {
		Backend b = start(Integer.getInteger("backend.port", 8080));
		System.out.println("Backend listening on http://localhost:" + b.port() + "/ (media: " + b.mediaDir + ")");
	}

	/** Starts a fresh server with fresh state loaded from the data file; port 0 picks a free port. */
	public static Backend start(int port) {
		File data = new File(System.getProperty("backend.data", "stubs/backend/data.json"));
		String media = System.getProperty("backend.media");
		File mediaDir = media != null ? new File(media) : new File(data.getAbsoluteFile().getParentFile(), "media");
		try {
			Store store = new Store(new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)));
			HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
			ExecutorService pool = Executors.newCachedThreadPool();
			Backend b = new Backend(server, pool, store, mediaDir);
			server.createContext("/", b::handle);
			server.setExecutor(pool);
			server.start();
			return b;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (Exception e) {
			throw new IllegalStateException("cannot load " + data.getAbsolutePath(), e);
		}
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/**
	 * Sends media replies at about this many bytes per second from now on (0: at once), so a
	 * download stays in progress for a while.
	 */
	public void throttle(int bytesPerSecond) {
		mediaRate = bytesPerSecond;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			while (path.endsWith("?")) {
				path = path.substring(0, path.length() - 1);
			}
			if (path.startsWith("/media/")) {
				media(ex, path.substring("/media/".length()));
			} else if (path.equals("/2/statuses/upload.json")) {
				JSONObject reply = store.weiboUpload(Request.read(ex, port()));
				send(ex, reply.has("error") ? 400 : 200, "application/json; charset=utf-8", utf8(reply));
			} else if (path.toLowerCase().endsWith(".ashx") && path.lastIndexOf('/') == 0) {
				String name = path.substring(1, path.length() - ".ashx".length()).toLowerCase();
				JSONObject reply = store.call(name, Request.read(ex, port()));
				if (reply == null) {
					send(ex, 404, "application/json; charset=utf-8",
							utf8(new JSONObject().put("ret", 0).put("msg", "接口不存在")));
				} else {
					send(ex, 200, "application/json; charset=utf-8", utf8(reply));
				}
			} else {
				send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			// the client went away (the video probe disconnects early)
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "application/json; charset=utf-8", utf8(new JSONObject().put("ret", 0).put("msg", "服务器错误")));
			} catch (Exception ignored) {
				// headers were already sent
			}
		} finally {
			ex.close();
		}
	}

	/** Serves an uploaded or a media/ file; a "Range: bytes=a-b" request gets 206 from offset a. */
	private void media(HttpExchange ex, String name) throws IOException {
		byte[] bytes = name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") ? store.uploaded(name) : null;
		if (bytes == null) {
			File f = new File(mediaDir, name);
			if (!name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") || !f.isFile()) {
				send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			bytes = Files.readAllBytes(f.toPath());
		}
		int length = bytes.length;
		int from = 0;
		int to = length - 1;
		int status = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.trim().startsWith("bytes=") && range.indexOf('-') > 0) {
			String spec = range.trim().substring(6).split(",")[0].trim();
			int dash = spec.indexOf('-');
			try {
				String a = spec.substring(0, dash).trim();
				String b = spec.substring(dash + 1).trim();
				if (a.isEmpty()) {
					from = (int) Math.max(0, length - Long.parseLong(b));
				} else {
					from = (int) Math.min(Long.parseLong(a), Integer.MAX_VALUE);
					if (!b.isEmpty()) {
						to = (int) Math.min(Long.parseLong(b), length - 1L);
					}
				}
				if (from >= length || from > to) {
					ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
					send(ex, 416, "text/plain; charset=utf-8", new byte[0]);
					return;
				}
				status = 206;
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
			} catch (NumberFormatException e) {
				from = 0;
				to = length - 1;
			}
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		byte[] part = new byte[Math.max(0, to - from + 1)];
		System.arraycopy(bytes, from, part, 0, part.length);
		if (mediaRate <= 0 || "HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
			send(ex, status, contentType(name), part);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", contentType(name));
		ex.sendResponseHeaders(status, part.length == 0 ? -1 : part.length);
		try (OutputStream out = ex.getResponseBody()) {
			for (int off = 0; off < part.length; off += 1024) {
				int rate = mediaRate;
				if (rate > 0) {
					try {
						Thread.sleep(1024 * 1000L / rate);
					} catch (InterruptedException e) {
						return;
					}
				}
				out.write(part, off, Math.min(1024, part.length - off));
				out.flush();
			}
		}
	}

	private static String contentType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
		if (n.endsWith(".gif")) return "image/gif";
		if (n.endsWith(".mp4")) return "video/mp4";
		return "application/octet-stream";
	}

	private static byte[] utf8(JSONObject o) {
		return o.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
		if (head) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
		}
		ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
		if (!head) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
