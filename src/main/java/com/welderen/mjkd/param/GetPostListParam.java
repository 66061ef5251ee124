/*
 * Requests one page of forum posts for a category, whose id is sent under the key "sid".
 */
package com.welderen.mjkd.param;

import com.welderen.frame.https.Parameter;

public class GetPostListParam extends Parameter {

	public GetPostListParam(String categoryId, int page) {
		super("GetForumPostsList.ashx");
		setParam("sid", categoryId);
		setParam("page", String.valueOf(page));
	}

}
