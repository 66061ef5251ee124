/*
 * Reads one post comment from five required JSON string keys. It matches PostModel except that it
 * has no title and is not Serializable.
 */
package com.welderen.mjkd.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc 帖子评论
 */
public class PostCommentModel {

	public String ID;
	public String Picture;
	public String Content;
	public String CreateDate;
	public String Author;
	
	public PostCommentModel(JSONObject json) throws JSONException {
		ID = json.getString("ID");
		Picture = json.getString("Picture");
		Content = json.getString("Content");
		CreateDate = json.getString("CreateDate");
		Author = json.getString("Author");
	}
	
}
