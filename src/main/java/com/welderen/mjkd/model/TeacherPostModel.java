/*
 * Parses a serializable teacher post from JSON.
 */
package com.welderen.mjkd.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc 教师帖子
 */
public class TeacherPostModel implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String id;
	public String content;
	public String time;
	public String picture;
	
	public TeacherPostModel(JSONObject json) throws JSONException {
		id = json.getString("ID");
		content= json.getString("SF_Content");
		// time is read from SF_Student, and picture is never set by this constructor, so it stays
		// null.
		time = json.getString("SF_Student");
	}
}
