/*
 * Keeps an in-memory list of Downloader records, loaded from VideoDataBase by initDownloadList,
 * looked up by position or vid, and removed by vid.
 */
package com.welderen.yhh.download;

import android.content.Context;

import com.welderen.mjkd.data.VideoDataBase;

import java.util.ArrayList;

public class DownloadManager {
	private Context mContext;
	/**
	 * The same list object is kept for the manager's lifetime; initDownloadList only replaces its
	 * contents.
	 */
	public ArrayList<Downloader> mDownloaderList;	

	public DownloadManager(Context context) {
		mContext = context;
		mDownloaderList = new ArrayList<Downloader>();
	}
	
	/**
	 * 列表是否空
	 */
	public boolean isEmpty() {
		return mDownloaderList.isEmpty();
	}

	/**
	 * 对应位置的Downloader
	 * 
	 * @param position
	 *            列表中位置
	 */
	public Downloader getDownloader(int position) {
		// Out-of-range positions, including negative ones, return null instead of throwing.
		if (position >= 0 && position < mDownloaderList.size()) {
			return mDownloaderList.get(position);
		}
		return null;
	}
	
	/** 
	 * 对应vid的Downloader
	 * 
	 * @param vid
	 */
	public Downloader getDownloader(String vid){
		int pos = -1;
		// Linear scan; if vids repeat, the first match wins.
		for (int i = 0; i < mDownloaderList.size(); i++) {
			if (mDownloaderList.get(i).vid.equals(vid)) {
				pos = i;
				break;
			}
		}

		if (pos != -1) {
			return mDownloaderList.get(pos);
		}
		return null;
	}

	/**
	 * 初始化下载列表
	 */
	public void initDownloadList() {
		VideoDataBase dataBase = new VideoDataBase(mContext);
		ArrayList<Downloader> list = dataBase.getDownloaderList();
		mDownloaderList.clear();
		mDownloaderList.addAll(list);
	}

	/**
	 * 删除该VID对应的Downloader
	 * 
	 * @param vid
	 */
	public void remove(String vid) {
		int delPos = -1;
		// Removes only the first matching entry, and only from memory; an unknown vid changes
		// nothing, and the database is not touched here.
		for (int i = 0; i < mDownloaderList.size(); i++) {
			if (mDownloaderList.get(i).vid.equals(vid)) {
				delPos = i;
				break;
			}
		}
		if (delPos != -1) {
			mDownloaderList.remove(delPos);
		}
	}

}
