/*
 * Parses a serializable post from JSON, reading ID, Picture, Title, Content, CreateDate and
 * Author. A missing key makes getString throw JSONException, so the whole object fails to build.
 */
package com.welderen.mjkd.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc 帖子信息
 */
public class PostModel implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String ID;
	public String Picture;
	public String Title;
	public String Content;
	public String CreateDate;
	public String Author;
	
	public PostModel(JSONObject json) throws JSONException {
		ID = json.getString("ID");
		Picture = json.getString("Picture");
		Title = json.getString("Title");
		Content = json.getString("Content");
		CreateDate = json.getString("CreateDate");
		Author = json.getString("Author");
	}
	
}
