/*
 * Requests AnaInfoShare.ashx for one item, sending its id as "aid".
 */
package com.welderen.mjkd.param;

import com.welderen.frame.https.Parameter;

public class GetTeacherPostSharePicParam extends Parameter {

	public GetTeacherPostSharePicParam(String id) {
		super("AnaInfoShare.ashx");
		setParam("aid", id);
	}
}
