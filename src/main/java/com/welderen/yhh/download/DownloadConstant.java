/*
 * Shared constants for download actions, download statuses, and broadcast and service name
 * strings; the status codes match the values stored in Downloader.status.
 */
package com.welderen.yhh.download;

public class DownloadConstant{

	/**
	 * Key under which one of the ACTION_ values below is passed.
	 */
	public static final String ACTION_TYPE =  "ACTTYPE";
	public static final int ACTION_ADD = 0x14;
	public static final int ACTION_PAUSE = 0x15;
	public static final int ACTION_DELETE = 0x16;
	public static final int ACTION_START = 0x17;
	/**
	 * Status codes run consecutively from 0 to 5, with STATUS_NONE meaning no download.
	 */
	public static final int STATUS_NONE = 0;          //无下载
    public static final int STATUS_WAITING_DOWNLOAD = 1;      //等待下载
    public static final int STATUS_DOWNLOADING = 2;           //下载中
    public static final int STATUS_DOWNLOADED = 3;             //下载完成
    public static final int STATUS_PAUSE = 4;               //下载暂停
    public static final int STATUS_ERROR = 5;               //下载错误

    public static final String STATUS_BROADCAST_NAME = "android.yhh.action.download.status.broadcast";

    public static final String REFRESH_BROADCAST_NAME = "android.yhh.action.download.refresh.broadcast";

    public static final String SERVICE_NAME = "com.welderen.yhh.download.DownloadService";
}
