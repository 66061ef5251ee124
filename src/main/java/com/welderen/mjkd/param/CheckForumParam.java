/*
 * Requests CheckForum.ashx with the section category as "fid" and the user number as "sid".
 */
package com.welderen.mjkd.param;

import com.welderen.frame.https.Parameter;

public class CheckForumParam extends Parameter {

	/**
	 * @param categoryId 版块类型编号
	 * @param userId 用户编号
	 */
	public CheckForumParam(String categoryId, String userId) {
		super("CheckForum.ashx");
		setParam("fid", categoryId);
		setParam("sid", userId);
	}
}
