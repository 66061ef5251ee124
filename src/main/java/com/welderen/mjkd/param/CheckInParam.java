/*
 * Posts a course check-in for the given user to AddCourseCheckIn.ashx.
 */
package com.welderen.mjkd.param;

import com.welderen.frame.https.Parameter;

public class CheckInParam extends Parameter {

	public CheckInParam(String userId) {
		super("AddCourseCheckIn.ashx");
		setParam("sid", userId); // 用户id编号
	}
}
