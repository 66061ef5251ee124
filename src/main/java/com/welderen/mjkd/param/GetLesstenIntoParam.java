/*
 * Requests the course introduction list from GetCourseIntrList.ashx without parameters.
 */
package com.welderen.mjkd.param;

import com.welderen.frame.https.Parameter;

public class GetLesstenIntoParam extends Parameter {

	public GetLesstenIntoParam() {
		super("GetCourseIntrList.ashx");
	}
}
