/*
 * Requests a page of videos from GetVideoList.ashx, optionally narrowed to one type.
 */
package com.welderen.mjkd.param;

import com.welderen.frame.https.Parameter;

public class GetVideoaram extends Parameter{

	public GetVideoaram(int page,String id) {
		super("GetVideoList.ashx");
		setParam("page", String.valueOf(page));
		// With a null id, no "vtid" is sent.
		if(id!=null)setParam("vtid", id);
	}

}
