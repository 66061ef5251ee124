/*
 * Holds one download record built from the current row of a database cursor.
 */
package com.welderen.yhh.download;

import android.database.Cursor;

public class Downloader {
	
	public String vid;// id
	public String videoUrl;// 下载地址
	public String title;// 标题
	
	public long fileSize; // 文件总大小
	public String filePath; // 文件保存路径
	public long completed; // 已经下载的大小
	
	public int status;                  //0未开始，1等待下载，2下载中，3完成下载 ，4暂停下载，5下载错误
	
	/**
	 * The cursor must already be positioned on a row; columns are found by name.
	 */
	public Downloader(Cursor cursor) {
		vid = cursor.getString(cursor.getColumnIndex("vid"));
		videoUrl = cursor.getString(cursor.getColumnIndex("vurl"));
		filePath = cursor.getString(cursor.getColumnIndex("filepath"));
		fileSize = cursor.getLong(cursor.getColumnIndex("filesize"));
		completed = cursor.getLong(cursor.getColumnIndex("completed"));
		title = cursor.getString(cursor.getColumnIndex("title"));
		status = cursor.getInt(cursor.getColumnIndex("status"));
		
		// An empty path is turned into null, so callers only need a null check.
		if(filePath == null || filePath.equals("")){
			filePath = null;
		}
	}
}
