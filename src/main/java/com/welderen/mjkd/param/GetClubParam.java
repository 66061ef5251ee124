/*
 * Requests the club list from GetClubList.ashx and sets no parameters.
 */
package com.welderen.mjkd.param;

import com.welderen.frame.https.Parameter;

public class GetClubParam extends Parameter {

	public GetClubParam() {
		super("GetClubList.ashx");
	}
}
