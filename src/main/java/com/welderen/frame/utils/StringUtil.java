package com.welderen.frame.utils;

/**
 * 字符串校验
 */
public class StringUtil {

	/**
	 * 11-digit mainland mobile number, e.g. 13812345678.
	 */
	public static boolean isMobileNO(String s) {
		return s != null && s.matches("1[3-9]\\d{9}");
	}

	/**
	 * name@domain.tld
	 */
	public static boolean isEmail(String s) {
		return s != null && s.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	/**
	 * The extension of a URL's last path segment with its dot, e.g. ".jpg", or "" when that
	 * segment has none.
	 */
	public static String extension(String url) {
		int dot = url.lastIndexOf(".");
		return dot > url.lastIndexOf("/") ? url.substring(dot) : "";
	}

}
