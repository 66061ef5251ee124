/*
 * Requests share data for one post from PostsShare.ashx, keyed by "pid".
 */
package com.welderen.mjkd.param;

import com.welderen.frame.https.Parameter;

public class GetPostSharePicParam extends Parameter {

	public GetPostSharePicParam(String postId) {
		super("PostsShare.ashx");
		setParam("pid", postId);
	}
}
