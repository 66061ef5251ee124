/*
 * Requests one page of video types, with the page number sent as its decimal string.
 */
package com.welderen.mjkd.param;

import com.welderen.frame.https.Parameter;

public class GetVideoTypeParam extends Parameter {

	public GetVideoTypeParam(int page) {
		super("GetVideoTypeList.ashx");
		setParam("page", String.valueOf(page));
	}
}
