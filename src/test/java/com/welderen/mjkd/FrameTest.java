package com.welderen.mjkd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.welderen.frame.encode.MD5;
import com.welderen.frame.http.DownloadListener;
import com.welderen.frame.https.NetWork;
import com.welderen.frame.https.Parameter;
import com.welderen.frame.https.TaskHandler;
import com.welderen.frame.utils.PinYinUtil;
import com.welderen.mjkd.data.CacheData;
import com.welderen.mjkd.data.CacheDataBase;
import com.welderen.mjkd.data.UserData;
import com.welderen.mjkd.data.VideoDataBase;
import com.welderen.mjkd.model.VideoModel;
import com.welderen.mjkd.param.UploadIconParam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that the frame and data classes hold for every job.
 */
public class FrameTest extends AppTestBase {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void pinyinSectionKeyIsALetterOrHash() {
		assertEquals("Z", PinYinUtil.getPinYinKey("zhang wei"));
		assertEquals("L", PinYinUtil.getPinYinKey("Li"));
		assertEquals("W", PinYinUtil.getPinYinKey("王芳"));
		assertEquals("#", PinYinUtil.getPinYinKey("8号"));
		assertEquals("#", PinYinUtil.getPinYinKey(""));
		assertEquals("#", PinYinUtil.getPinYinKey(null));
		assertEquals("zhangwei", PinYinUtil.chineneToSpell("张伟"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.md5Encode(""));
	}

	/** What the server receives: the query joined after a trailing '?', forms and multipart. */
	@Test
	public void requestsAreSentAsQueryFormOrMultipart() throws Exception {
		List<String> seen = new ArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			synchronized (seen) {
				seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + "\n"
						+ ex.getRequestHeaders().getFirst("Content-Type") + "\n" + body.toString("UTF-8"));
			}
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("ok".getBytes());
			ex.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		try {
			File pic = new File(app.getCacheDir(), "p.jpg");
			FileOutputStream out = new FileOutputStream(pic);
			out.write(new byte[] { 1, 2, 3 });
			out.close();
			Parameter get = new UploadIconParam("7", pic);
			get.setRequestUrl(base + "UploadPicture.ashx?");
			get.setParam("pic", "名 字");
			get.setParam("none", (String) null);
			send(get, false);
			assertEquals("GET /UploadPicture.ashx?upid=7&pic=%E5%90%8D+%E5%AD%97&none=\nnull\n", last(seen));

			Parameter form = new Parameter(null);
			form.setRequestUrl(base + "Login.ashx");
			form.setParam("loginName", "a&b");
			send(form, true);
			assertEquals("POST /Login.ashx\napplication/x-www-form-urlencoded; charset=UTF-8\nloginName=a%26b", last(seen));

			Parameter upload = new UploadIconParam("7", pic);
			upload.setRequestUrl(base + "UploadPicture.ashx?");
			send(upload, true);
			String multipart = last(seen);
			assertTrue(multipart, multipart.startsWith("POST /UploadPicture.ashx?\nmultipart/form-data; boundary="));
			assertTrue(multipart, multipart.contains("name=\"upid\"\r\n\r\n7\r\n"));
			assertTrue(multipart, multipart.contains("name=\"pic\"; filename=\"p.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n\u0001\u0002\u0003\r\n"));
		} finally {
			server.stop(0);
		}
	}

	/** Callers toast the failure text as it comes. */
	@Test
	public void failuresComeBackAsReadableErrors() {
		backend.stop();
		String[] result = send(new Parameter("GetClubList.ashx"), false);
		assertEquals(String.valueOf(TaskHandler.ERROR), result[0]);
		assertEquals("网络连接失败，请检查网络", result[1]);
		startBackend();
	}

	@Test
	public void downloadSavesIntoANewFolderOrFails() throws Exception {
		File target = new File(app.getCacheDir(), "new/dir/share.png");
		String base = "http://127.0.0.1:" + backend.port() + "/media/";
		assertEquals("0", download(base + "share.png", target));
		assertTrue(target.length() > 0);
		File missing = new File(app.getCacheDir(), "new/dir/none.png");
		assertEquals("1", download(base + "none.png", missing));
		assertFalse(missing.exists());
	}

	@Test
	public void storedDataRoundTrips() {
		UserData user = UserData.getInstance(app);
		user.save("LoginId", "13800000001");
		assertTrue("a saved login alone is not logged in", user.isEmpty());
		user.save(new String[] { "ID", "NAME" }, new String[] { "1", "张伟" });
		assertFalse(user.isEmpty());
		user.cleanData();
		assertNull(user.getString("LoginId"));

		CacheData cache = CacheData.getInstance(app);
		cache.save("CRT", 0);
		cache.save("CRT", System.currentTimeMillis());
		cache.save("FTYPE", 2);
		assertEquals(2, cache.getInt("FTYPE"));

		CacheDataBase lists = new CacheDataBase(app);
		assertEquals(0, lists.getCacheTime(null));
		lists.updateCacheData(null, "[1]");
		lists.updateCacheData(null, "[2]");
		assertEquals("[2]", lists.getCacheData(null));
		assertTrue(lists.getCacheTime(null) > 0);
	}

	@Test
	public void downloadTableFollowsItsRows() throws Exception {
		VideoDataBase db = new VideoDataBase(app);
		for (String id : new String[] { "1", "2" }) {
			VideoModel model = new VideoModel(new JSONObject("{ID:'" + id + "',TV_Title:'t',TV_CreateDate:'d',"
					+ "TV_Picture:'p.png',TV_Video:'v.mp4'}"));
			db.addDownload(model);
		}
		db.updateStatus("1", 2);
		db.updateFileInfo("1", "/v/1.mp4.part", 100, 10);
		db.updateFileInfo("1", 50);
		db.initStatus();
		assertEquals(Integer.valueOf(4), db.getDownloadStatusMap().get("1"));
		assertEquals(50, db.getDownloaderList().get(0).completed);
		assertNull("a new row is not started", db.getDownloaderList().get(1).filePath);
		db.deleteDownload("1");
		assertEquals("2", db.getDownloadManagerList().get(0).id);
		assertEquals(1, db.getDownloadStatusMap().size());
	}

	private static String last(List<String> seen) {
		waitFor(() -> {
			synchronized (seen) {
				return !seen.isEmpty();
			}
		});
		synchronized (seen) {
			return seen.remove(seen.size() - 1);
		}
	}

	private static String[] send(Parameter p, boolean post) {
		String[] result = new String[2];
		TaskHandler h = new TaskHandler() {
			@Override
			public void result(int code, String resMsg) {
				result[0] = String.valueOf(code);
				result[1] = resMsg;
			}
		};
		if (post) {
			NetWork.doPost(p, h);
		} else {
			NetWork.doGet(p, h);
		}
		waitFor(() -> result[0] != null);
		return result;
	}

	private static String download(String url, File file) {
		String[] code = new String[1];
		com.welderen.frame.http.NetWork.download(url, file, new DownloadListener() {
			@Override
			public void result(int c, String msg) {
				code[0] = String.valueOf(c);
			}

			@Override
			public void progress(int progress) {
			}
		});
		waitFor(() -> code[0] != null);
		return code[0];
	}
}
