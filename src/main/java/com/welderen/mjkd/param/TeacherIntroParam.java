/*
 * Requests the teacher introduction from GetTeacherIntr.ashx without parameters.
 */
package com.welderen.mjkd.param;

import com.welderen.frame.https.Parameter;

public class TeacherIntroParam extends Parameter {

	public TeacherIntroParam() {
		super("GetTeacherIntr.ashx");
	}
}
