package com.welderen.frame.https;

import com.welderen.frame.constant.FrameConstant;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * The request URL and its params (String or File) in the order they were set.
 */
public class Parameter {

	private String mUrl;
	private final LinkedHashMap<String, Object> mParams = new LinkedHashMap<String, Object>();

	/**
	 * @param relativePath
	 *            path under FrameConstant.BASE_URL, e.g. "Login.ashx"; null when setRequestUrl follows
	 */
	public Parameter(String relativePath) {
		mUrl = FrameConstant.BASE_URL + (relativePath == null ? "" : relativePath);
	}

	/**
	 * Replaces the base URL and relative path with an absolute URL.
	 */
	public void setRequestUrl(String url) {
		mUrl = url;
	}

	/**
	 * A repeated key keeps its place and takes the new value; null is sent as "".
	 */
	public void setParam(String key, String value) {
		mParams.put(key, value);
	}

	/**
	 * A File param makes doPost send multipart/form-data.
	 */
	public void setParam(String key, File file) {
		mParams.put(key, file);
	}

	String getUrl() {
		return mUrl;
	}

	LinkedHashMap<String, Object> getParams() {
		return mParams;
	}

}
