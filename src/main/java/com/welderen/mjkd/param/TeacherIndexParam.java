/*
 * Requests one page from GetAnaVideo.ashx, with the page number sent as text.
 */
package com.welderen.mjkd.param;

import com.welderen.frame.https.Parameter;

public class TeacherIndexParam extends Parameter {

	public TeacherIndexParam(int page) {
		super("GetAnaVideo.ashx");
		setParam("page", String.valueOf(page));
	}
}
