/*
 * Requests one page of the list served by GetStudentsFeelList.ashx.
 */
package com.welderen.mjkd.param;

import com.welderen.frame.https.Parameter;

public class GetTeacherPostParam extends Parameter {

	public GetTeacherPostParam(int page) {
		super("GetStudentsFeelList.ashx");
		setParam("page", String.valueOf(page));
	}
}
