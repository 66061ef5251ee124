/*
 * Drives the video screens end to end under Robolectric: the type grid, a type's paged video list
 * and the download manager. DownloadService is run by hand through serve(), on the intents the app
 * starts it with. Card state, free blocks and Wi-Fi are set through shadows in each test. The
 * backend's media replies can be throttled, so a download is still running when it is paused, cut
 * off or cancelled. Tests that resume a download blank the part file's fetched prefix, to prove
 * that only the rest is fetched again.
 */
package com.welderen.mjkd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welderen.frame.constant.FrameConstant;
import com.welderen.mjkd.activity.MainActivity;
import com.welderen.mjkd.activity.TeacherIndexActivity;
import com.welderen.mjkd.activity.TeacherVideoActivity;
import com.welderen.mjkd.activity.VideoManageActivity;
import com.welderen.mjkd.activity.VideoTypeActivity;
import com.welderen.mjkd.data.VideoDataBase;
import com.welderen.mjkd.model.VideoModel;
import com.welderen.yhh.R;
import com.welderen.yhh.download.DownloadService;
import com.welderen.yhh.download.Downloader;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class VideoTest extends AppTestBase {

	/**
	 * Created on the first intent serve() drains and reused for every later one, so the service
	 * keeps its state across commands within a test; it stays null when no test started it.
	 */
	private ServiceController<DownloadService> service;
	/**
	 * Incremented before each command, giving every startCommand a distinct id.
	 */
	private int startId;

	/** A mounted SD card with 400 MB free, on Wi-Fi. */
	@Before
	public void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The three counts are total, free and available blocks; at 4096 bytes a block, 100000
		// blocks come to about 400 MB.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		wifi(true);
	}

	@After
	public void stopService() {
		// Lifts the throttle first, so a slowed media reply can end quickly and its download
		// thread finish.
		backend.throttle(0);
		if (service != null) {
			service.destroy();
			// Destroying the service does not wait for its threads; waiting until no record holds
			// status 2 keeps a late status write out of the next test.
			waitFor(() -> !db().getDownloadStatusMap().containsValue(2));
		}
	}

	@Test
	public void videoTypesShowTheirPicturesAndOpenTheirVideos() {
		// Both the teacher home and the main screen must lead to the type grid.
		TeacherIndexActivity teacher = open(TeacherIndexActivity.class);
		click(teacher, R.id.bt_video);
		next(teacher, VideoTypeActivity.class);
		MainActivity main = open(MainActivity.class);
		click(main, R.id.iv_video);
		VideoTypeActivity types = next(main, VideoTypeActivity.class);
		GridView grid = (GridView) types.findViewById(R.id.gv_video_type);
		// Child views are read only after the served list has produced all three types.
		waitFor(() -> grid.getChildCount() == 3);
		View first = grid.getChildAt(0);
		assertEquals("课程精选", ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("学员分享", ((TextView) grid.getChildAt(2).findViewById(R.id.tv_name)).getText().toString());
		ImageView picture = (ImageView) first.findViewById(R.id.iv_image);
		// The picture loads asynchronously; the check waits until a decoded bitmap 120 pixels wide
		// is in the view.
		waitFor(() -> picture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 120);

		// Tapping the first type opens its videos, with the type's name as the title and the first
		// page of ten.
		grid.performItemClick(first, 0, 0);
		TeacherVideoActivity videos = next(types, TeacherVideoActivity.class);
		assertEquals("课程精选", text(videos, R.id.tv_title));
		waitFor(() -> rows(list(videos)) == 10);
		assertEquals("战略规划第一讲", text(row(list(videos), 0), R.id.tv_title));

		// another type does not show this type's cached videos
		backend.stop();
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		assertEquals(0, rows(list(next(types, TeacherVideoActivity.class))));
	}

	@Test
	public void videosOfATypeLoadMoreRefreshAndShowTheirDownloadState() throws Exception {
		// Seeds video 2 at status 3 with its file, and video 3 at status 4 without one, so the
		// first three rows cover no record, a done record and a record at status 4.
		record("2", "v2.mp4", 3);
		record("3", "v3.mp4", 4);
		TeacherVideoActivity videos = videos();
		ListView list = list(videos);
		View first = row(list, 0);
		assertEquals("战略规划第一讲", text(first, R.id.tv_title));
		assertEquals("2025-11-28 10:00", text(first, R.id.tv_time));
		// A row with no record offers download only, a done one play only, and one at status 4
		// neither.
		assertTrue(shown(first, R.id.bt_download) && !shown(first, R.id.bt_play));
		assertTrue(shown(row(list, 1), R.id.bt_play) && !shown(row(list, 1), R.id.bt_download));
		assertFalse(shown(row(list, 2), R.id.bt_play) || shown(row(list, 2), R.id.bt_download));

		assertEquals("点击加载更多", text(videos, R.id.tv_load_msg));
		loadMoreFails(list, "<html>502 Bad Gateway</html>");
		// The tap must still load the second page of two more rows, after which the footer reports
		// that all videos are shown.
		click(videos, R.id.rl_loadmore);
		waitFor(() -> rows(list) == 12);
		assertEquals("现金流管理", text(row(list, 11), R.id.tv_title));
		assertEquals("已显示所有视频", text(videos, R.id.tv_load_msg));

		// Pulling down refreshes from the first page, so the list drops back to ten rows and the
		// footer offers more again.
		pull(list);
		waitFor(() -> rows(list) == 10);
		assertEquals("点击加载更多", text(videos, R.id.tv_load_msg));
	}

	@Test
	public void downloadNeedsWifiAndBringsTheFileThenThePlayButton() throws Exception {
		// With Wi-Fi off, the tap must be refused with a toast and must leave no download record.
		wifi(false);
		TeacherVideoActivity videos = videos();
		ListView list = list(videos);
		row(list, 0).findViewById(R.id.bt_download).performClick();
		serve();
		assertEquals("wifi连接已断开，请检查网络后再下载", toast());
		assertTrue(db().getDownloadStatusMap().isEmpty());

		wifi(true);
		// The connectivity broadcast is sent as a device would send it, so the app's receivers see
		// the change before the second tap.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		row(list, 0).findViewById(R.id.bt_download).performClick();
		serve();
		waitFor(() -> shown(row(list, 0), R.id.bt_play));
		// Status 3 is the done state record() also seeds; the file is named by the video id and
		// must equal the served bytes.
		assertEquals(Integer.valueOf(3), db().getDownloadStatusMap().get("1"));
		assertArrayEquals(media("v1.mp4"), Files.readAllBytes(new File(FrameConstant.VIDEO_DIR_PATH + "1.mp4").toPath()));
	}

	@Test
	public void pauseThenResumeGoesOnFromWhereItStopped() throws Exception {
		// About 10 KB a second, so the 0.12 MB video takes several seconds and the pause lands
		// mid-download.
		backend.throttle(10 * 1024);
		TeacherVideoActivity videos = videos();
		row(list(videos), 0).findViewById(R.id.bt_download).performClick();
		VideoManageActivity manage = manage(videos);
		ListView list = list(manage);
		waitFor(() -> shown(row(list, 0), R.id.bt_pause));
		// While running, the status shows the total size, 0.12 MB, and a percentage.
		assertTrue(text(row(list, 0), R.id.tv_status).matches("共0.12M\n已下载:[\\d.]+%"));

		row(list, 0).findViewById(R.id.bt_pause).performClick();
		serve();
		waitFor(() -> "暂停下载".equals(text(row(list, 0), R.id.tv_status)));
		Downloader paused = db().getDownloaderList().get(0);
		assertEquals(4, paused.status);
		assertTrue(paused.completed > 0 && paused.completed < paused.fileSize);
		assertEquals(db().getDownloadManagerList().get(0).progress, ((ProgressBar) row(list, 0).findViewById(R.id.pb)).getProgress());

		// The bytes fetched before the pause are blanked, to see that the resume fetches only the rest.
		byte[] fetched = new byte[(int) paused.completed];
		// Opening with "rw" overwrites only the first completed bytes in place and keeps the
		// file's length.
		try (RandomAccessFile part = new RandomAccessFile(paused.filePath, "rw")) {
			part.write(fetched);
		}
		// Full speed for the resume, so the rest arrives promptly.
		backend.throttle(0);
		row(list, 0).findViewById(R.id.bt_download).performClick();
		serve();
		waitFor(() -> shown(row(list, 0), R.id.bt_play));
		byte[] file = Files.readAllBytes(new File(FrameConstant.VIDEO_DIR_PATH + "1.mp4").toPath());
		byte[] video = media("v1.mp4");
		// For example, if 40960 bytes came before the pause, bytes 0 to 40959 stay zero and bytes
		// from 40960 on must equal the video's, proving the resume wrote from the saved offset.
		assertArrayEquals(fetched, Arrays.copyOf(file, fetched.length));
		assertArrayEquals(Arrays.copyOfRange(video, fetched.length, video.length), Arrays.copyOfRange(file, fetched.length, file.length));
	}

	@Test
	public void deleteByALongPressAndCancelAWaitingOne() throws Exception {
		// A done record under id 12, its file a copy of v3.mp4, gives the manager exactly one row
		// to delete.
		record("12", "v3.mp4", 3);
		TeacherVideoActivity videos = videos();
		VideoManageActivity manage = manage(videos);
		ListView list = list(manage);
		delete(list, 0);
		waitFor(() -> rows(list) == 0);
		// With no rows, the manager shows its empty view.
		assertTrue(manage.findViewById(R.id.tv_empty).isShown());

		backend.throttle(10 * 1024);
		// Starts three downloads from the first three rows, throttled so none finishes.
		for (int i = 0; i < 3; i++) {
			row(list(videos), i).findViewById(R.id.bt_download).performClick();
		}
		serve();
		waitFor(() -> rows(list) == 3);
		// The third row must be in the waiting state, and its cancel button then removes it.
		assertEquals("等待中", text(row(list, 2), R.id.tv_status));
		row(list, 2).findViewById(R.id.bt_cancel).performClick();
		serve();
		waitFor(() -> rows(list) == 2);

		// Deleting the first row leaves the second video, so record 2 must be the only key left in
		// the status map.
		delete(list, 0);
		waitFor(() -> rows(list) == 1);
		assertEquals("战略规划第二讲", text(row(list, 0), R.id.tv_title));
		assertEquals(Arrays.asList("2"), new ArrayList<>(db().getDownloadStatusMap().keySet()));
	}

	@Test
	public void playHandsTheFileToAPlayerOrSaysItIsGone() throws Exception {
		// Video 1 is done with its file; video 2 is recorded as done, but its file is deleted at
		// once, so the manager later holds a row whose file is gone.
		File file = record("1", "v1.mp4", 3);
		record("2", "v2.mp4", 3).delete();
		TeacherVideoActivity videos = videos();
		ListView list = list(videos);
		row(list, 0).findViewById(R.id.bt_play).performClick();
		// Play must start a viewer intent for the local file, given as a file: URI with the MP4
		// type.
		Intent play = shadowOf(videos).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.parse("file:" + file.getPath()), play.getData());
		assertEquals("video/mp4", play.getType());

		// With the file gone, play must toast, drop the record and bring the download button back.
		file.delete();
		row(list, 0).findViewById(R.id.bt_play).performClick();
		assertEquals("播放失败，视频文件已被移动或删除", toast());
		assertFalse(db().getDownloadStatusMap().containsKey("1"));
		assertTrue(shown(row(list, 0), R.id.bt_download));

		// Video 1's record is already gone, so the manager's row 0 is video 2, whose file was
		// never there.
		ListView managed = list(manage(videos));
		// Clears the earlier toast so the assertion reads the one this tap shows.
		ShadowToast.reset();
		row(managed, 0).findViewById(R.id.bt_play).performClick();
		assertEquals("播放失败，视频文件已被移动或删除", toast());
		assertTrue(db().getDownloadStatusMap().isEmpty());
		assertEquals(0, rows(managed));
	}

	@Test
	public void wifiLossStopsDownloadsThatResumeFromTheirOffsetOrCanBeDeleted() throws Exception {
		backend.throttle(10 * 1024);
		TeacherVideoActivity videos = videos();
		row(list(videos), 0).findViewById(R.id.bt_download).performClick();
		serve();
		// The second download starts only after video 1's record has reached status 2.
		waitFor(() -> db().getDownloadStatusMap().get("1") == 2);
		row(list(videos), 1).findViewById(R.id.bt_download).performClick();
		ListView list = list(manage(videos));
		long before = db().getDownloaderList().get(0).completed;
		// Both must be receiving bytes: the first beyond its count when the manager opened, the
		// second above zero.
		waitFor(() -> db().getDownloaderList().get(0).completed > before && db().getDownloaderList().get(1).completed > 0);

		wifi(false);
		// The broadcast with Wi-Fi off must toast at once and stop both downloads.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals("wifi连接已断开，请检查网络后继续下载", toast());
		waitFor(() -> "暂停下载".equals(text(row(list, 0), R.id.tv_status)) && "暂停下载".equals(text(row(list, 1), R.id.tv_status)));
		// A stopped thread ends after its read returns; until then it may still write the paused status.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("$DownloadThread")));
		ShadowToast.reset();
		// A resume tap while Wi-Fi is still off must toast again and leave the record at status 4.
		row(list, 0).findViewById(R.id.bt_download).performClick();
		serve();
		assertEquals("wifi连接已断开，请检查网络后继续下载", toast());
		assertEquals(Integer.valueOf(4), db().getDownloadStatusMap().get("1"));

		// The bytes fetched before the loss are blanked, to see that the resume fetches only the rest.
		Downloader stopped = db().getDownloaderList().get(0);
		byte[] fetched = new byte[(int) stopped.completed];
		try (RandomAccessFile part = new RandomAccessFile(stopped.filePath, "rw")) {
			part.write(fetched);
		}
		wifi(true);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Wi-Fi comes back and the throttle is lifted before the resume tap.
		backend.throttle(0);
		row(list, 0).findViewById(R.id.bt_download).performClick();
		serve();
		waitFor(() -> shown(row(list, 0), R.id.bt_play));
		byte[] file = Files.readAllBytes(new File(FrameConstant.VIDEO_DIR_PATH + "1.mp4").toPath());
		// Only the prefix is checked: zeros there prove the resume started from the saved offset.
		assertArrayEquals(fetched, Arrays.copyOf(file, fetched.length));

		// The second stopped download is deleted rather than resumed.
		delete(list, 1);
		waitFor(() -> rows(list) == 1);
	}

	@Test
	public void aDownloadWithoutTwiceItsSizeFreeOrACardFailsAndCanBeRetried() throws Exception {
		// 50 free blocks of 4096 bytes is 204,800 bytes, less than twice the 0.12 MB video (about
		// 0.24 MB), so the download must fail.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50, 50);
		TeacherVideoActivity videos = videos();
		row(list(videos), 0).findViewById(R.id.bt_download).performClick();
		ListView list = list(manage(videos));
		waitFor(() -> "下载出错".equals(text(row(list, 0), R.id.tv_status)));
		// A failed download shows neither button in the video list.
		assertFalse(shown(row(list(videos), 0), R.id.bt_download) || shown(row(list(videos), 0), R.id.bt_play));

		// With the card unmounted, the second download must end at status 5.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		row(list(videos), 1).findViewById(R.id.bt_download).performClick();
		serve();
		waitFor(() -> Integer.valueOf(5).equals(db().getDownloadStatusMap().get("2")));

		// Mounted again with space, the failed row's download button in the manager retries it,
		// and the download completes with the full file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		row(list, 0).findViewById(R.id.bt_download).performClick();
		serve();
		waitFor(() -> shown(row(list, 0), R.id.bt_play));
		assertArrayEquals(media("v1.mp4"), Files.readAllBytes(new File(FrameConstant.VIDEO_DIR_PATH + "1.mp4").toPath()));
	}

	/** The videos of type 1, as a tap on it opens them, with the first page loaded. */
	private static TeacherVideoActivity videos() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TeacherVideoActivity.class);
		// Id 1 and its name match the first type the grid serves, so the first page is the ten
		// videos the tests expect.
		intent.putExtra("videoTypeId", "1");
		intent.putExtra("videoTypeName", "课程精选");
		// setup() takes the activity through create, start and resume, so its first page request
		// goes out.
		TeacherVideoActivity videos = Robolectric.buildActivity(TeacherVideoActivity.class, intent).setup().get();
		waitFor(() -> rows(list(videos)) == 10);
		return videos;
	}

	/** Opens the download manager from the videos' top bar, after the service has the intents sent so far. */
	private VideoManageActivity manage(TeacherVideoActivity videos) {
		serve();
		click(videos, R.id.bt_download);
		return next(videos, VideoManageActivity.class);
	}

	/** Deletes the row by a long press and the dialog's delete button. */
	private void delete(ListView list, int position) {
		// Calls the long-click listener directly, with the row view that the adapter position maps
		// to.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("是否删除视频？", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// serve() delivers any intent the delete started and runs the work it posted.
		serve();
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.lv_videos);
	}

	/** Runs DownloadService with the intents the app started it with, in order. */
	private void serve() {
		// Idling first lets queued main-thread work issue its startService calls before they are
		// drained.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Every started intent must resolve to DownloadService; one meant for another
			// component fails here.
			assertEquals(DownloadService.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
					.resolveService(intent, 0).serviceInfo.name);
			if (service == null) {
				// Created once with the first intent; later intents reuse the same instance, as
				// with a service that stays alive between starts.
				service = Robolectric.buildService(DownloadService.class, intent).create();
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
		// Idles again so results the service posted to the main thread reach the views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A download record of the stand-in's video, with its file in place when it is done (status 3). */
	private File record(String vid, String name, int status) throws Exception {
		// Sets only the fields the record needs; the video URL points at the named file under the
		// backend's media path.
		VideoModel model = new VideoModel(new JSONObject().put("ID", vid).put("TV_Title", "t").put("TV_CreateDate", "")
				.put("TV_Picture", "").put("TV_Video", FrameConstant.BASE_URL + "media/" + name));
		db().addDownload(model);
		// The status is set after the add, so a seeded record can start in any state.
		db().updateStatus(vid, status);
		File file = new File(FrameConstant.VIDEO_DIR_PATH + vid + ".mp4");
		if (status == 3) {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), media(name));
			// Done records get the real path, with both size and completed set to the file length.
			db().updateFileInfo(vid, file.getPath(), file.length(), file.length());
		}
		return file;
	}

	private static VideoDataBase db() {
		// A new helper on each call reads the same app database the service writes.
		return new VideoDataBase(RuntimeEnvironment.getApplication());
	}

	private static byte[] media(String name) throws Exception {
		// The path is relative to the working directory and holds the same files the backend
		// serves.
		return Files.readAllBytes(new File("stubs/backend/media/" + name).toPath());
	}

	/** The row on screen for the adapter's position (after the list's header), scrolled into view. */
	private static View row(ListView list, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		// Worked example: with one header, position 0 is list position 1; if the first visible
		// position is 0, child 1 is returned.
		int p = position + list.getHeaderViewsCount();
		// Off-screen rows have no child view, so the list is scrolled to the row and idled to lay
		// it out.
		if (p < list.getFirstVisiblePosition() || p > list.getLastVisiblePosition()) {
			list.setSelection(p);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return list.getChildAt(p - list.getFirstVisiblePosition());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static boolean shown(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void wifi(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Replaces only the Wi-Fi entry, with the detailed and plain states both set to match the
		// flag.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}
}
