/*
 * Builds a download-list entry from one cursor row. Stored byte counts are turned into a size in
 * megabytes and a percentage completed.
 */
package com.welderen.mjkd.model;

import android.database.Cursor;

import java.math.BigDecimal;

/**
 * Desc 视频批量操作
 */
public class VideoManageModel {

	public String id;
	public String video;
	public String picture;
	public String title;
	public String path;
	public float fileSizeInM;
	public int progress;
	public float fProgress; //下载百分比
	public int status;
	
	public VideoManageModel(Cursor c) {
		id = c.getString(c.getColumnIndex("vid"));
		picture = c.getString(c.getColumnIndex("purl"));
		video = c.getString(c.getColumnIndex("vurl"));
		path = c.getString(c.getColumnIndex("filepath"));
		title = c.getString(c.getColumnIndex("title"));
		status = c.getInt(c.getColumnIndex("status"));
		long fileSize = c.getLong(c.getColumnIndex("filesize"));
		long completed= c.getLong(c.getColumnIndex("completed"));
		// A zero or negative filesize skips both divisions, leaving fileSizeInM at 0 and progress
		// at 0.
		if (fileSize > 0) {
			fileSizeInM = (float) fileSize / 1024 / 1024 ;
			// The size is rounded half up to two decimals.
			BigDecimal b1 = new BigDecimal(fileSizeInM);  
		    fileSizeInM = b1.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
		    
			// For example, 5242880 completed of 10485760 bytes gives a size of 10.0 MB and 50.0
			// percent. That value is rounded to one decimal, and progress then truncates it to 50.
			fProgress = (float)completed * 100 / fileSize;
			BigDecimal b2 = new BigDecimal(fProgress);  
		    fProgress = b2.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
		} else {
			fProgress = 0;
		}
		progress = (int)fProgress;
	}
}
