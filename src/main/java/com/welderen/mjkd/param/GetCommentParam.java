/*
 * Requests one page of comments for a post, with the page number sent as decimal text.
 */
package com.welderen.mjkd.param;

import com.welderen.frame.https.Parameter;

public class GetCommentParam extends Parameter {

	public GetCommentParam(String id, int page) {
		super("GetCommentList.ashx");
		setParam("fpid", id);
		setParam("page", String.valueOf(page));
	}

}
