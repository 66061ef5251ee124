/*
 * Requests the forum community list from GetForumCommunityList.ashx with no parameters.
 */
package com.welderen.mjkd.param;

import com.welderen.frame.https.Parameter;

public class GetForumParam extends Parameter {

	public GetForumParam() {
		super("GetForumCommunityList.ashx");
	}
}
