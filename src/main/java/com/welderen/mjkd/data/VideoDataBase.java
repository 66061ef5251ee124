package com.welderen.mjkd.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welderen.mjkd.model.VideoManageModel;
import com.welderen.mjkd.model.VideoModel;
import com.welderen.yhh.download.DownloadConstant;
import com.welderen.yhh.download.Downloader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 视频下载记录. Status: 0 none, 1 waiting, 2 downloading, 3 done, 4 paused, 5 error.
 * <p>
 * All instances share one helper, so the download threads and the screens may use it at once.
 */
public class VideoDataBase {

	private static final String TABLE = "download";

	private final DataBaseHelper mHelper;

	public VideoDataBase(Context context) {
		mHelper = DataBaseHelper.get(context);
	}

	/**
	 * Waiting and downloading rows become paused, since no thread runs them any more.
	 */
	public void initStatus() {
		ContentValues values = new ContentValues();
		values.put("status", DownloadConstant.STATUS_PAUSE);
		mHelper.getWritableDatabase().update(TABLE, values, "status=? OR status=?", new String[] { "1", "2" });
	}

	/**
	 * @return every row, oldest first
	 */
	public ArrayList<Downloader> getDownloaderList() {
		ArrayList<Downloader> list = new ArrayList<Downloader>();
		Cursor c = queryAll();
		while (c.moveToNext()) {
			list.add(new Downloader(c));
		}
		c.close();
		return list;
	}

	/**
	 * @return every row, oldest first
	 */
	public ArrayList<VideoManageModel> getDownloadManagerList() {
		ArrayList<VideoManageModel> list = new ArrayList<VideoManageModel>();
		Cursor c = queryAll();
		while (c.moveToNext()) {
			list.add(new VideoManageModel(c));
		}
		c.close();
		return list;
	}

	/**
	 * @return vid to status, for every row
	 */
	public HashMap<String, Integer> getDownloadStatusMap() {
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		Cursor c = mHelper.getReadableDatabase().query(TABLE, new String[] { "vid", "status" }, null, null, null,
				null, null);
		while (c.moveToNext()) {
			map.put(c.getString(0), c.getInt(1));
		}
		c.close();
		return map;
	}

	/**
	 * Adds the video as waiting (status 1) and not started (no path, size 0). A video already
	 * present starts over at the end of the list.
	 */
	public void addDownload(VideoModel model) {
		ContentValues values = new ContentValues();
		values.put("vid", model.id);
		values.put("vurl", model.video);
		values.put("purl", model.picture);
		values.put("title", model.title);
		values.put("filepath", "");
		values.put("filesize", 0);
		values.put("completed", 0);
		values.put("status", DownloadConstant.STATUS_WAITING_DOWNLOAD);
		mHelper.getWritableDatabase().replace(TABLE, null, values);
	}

	public void updateFileInfo(String vid, String filePath, long fileSize, long completed) {
		ContentValues values = new ContentValues();
		values.put("filepath", filePath);
		values.put("filesize", fileSize);
		values.put("completed", completed);
		update(vid, values);
	}

	/**
	 * Saves the bytes done so far; called after every chunk.
	 */
	public void updateFileInfo(String vid, long completed) {
		ContentValues values = new ContentValues();
		values.put("completed", completed);
		update(vid, values);
	}

	public void updatePath(String vid, String filePath) {
		ContentValues values = new ContentValues();
		values.put("filepath", filePath);
		update(vid, values);
	}

	public void updateStatus(String vid, int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		update(vid, values);
	}

	public void deleteDownload(String vid) {
		mHelper.getWritableDatabase().delete(TABLE, "vid=?", new String[] { vid });
	}

	/**
	 * @return the saved file path, or "" when the video has none or is not in the list
	 */
	public String getFilePath(String vid) {
		Cursor c = mHelper.getReadableDatabase().query(TABLE, new String[] { "filepath" }, "vid=?",
				new String[] { vid }, null, null, null);
		String path = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return path == null ? "" : path;
	}

	private Cursor queryAll() {
		return mHelper.getReadableDatabase().query(TABLE, null, null, null, null, null, "_id");
	}

	private void update(String vid, ContentValues values) {
		mHelper.getWritableDatabase().update(TABLE, values, "vid=?", new String[] { vid });
	}

}
