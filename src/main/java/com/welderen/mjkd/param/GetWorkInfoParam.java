/*
 * Requests work information for the given user, who is sent as "sid".
 */
package com.welderen.mjkd.param;

import com.welderen.frame.https.Parameter;

public class GetWorkInfoParam extends Parameter {

	public GetWorkInfoParam(String userId) {
		super("GetWorkInfo.ashx");
		setParam("sid", userId);
	}
}
