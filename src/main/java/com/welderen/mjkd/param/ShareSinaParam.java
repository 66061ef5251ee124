package com.welderen.mjkd.param;

import android.content.Context;

import com.welderen.frame.https.Parameter;

import java.io.File;

public class ShareSinaParam extends Parameter {

	public ShareSinaParam(Context context, String content, File file) {
		// No relative path is given; the absolute upload URL set next takes its place (the setting
		// mjkd.weibo.upload, else Weibo's own).
		super(null);
		setRequestUrl(System.getProperty("mjkd.weibo.upload", "https://upload.api.weibo.com/2/statuses/upload.json"));
		setParam("status", content);
		setParam("pic", file);
	}

}
