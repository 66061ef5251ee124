/*
 * Reads a teacher introduction's text and picture from the required T_Content and T_Picture JSON
 * keys.
 */
package com.welderen.mjkd.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc 教师简介
 */
public class TeacherIntroModel {

	public String content;
	public String image;
	
	public TeacherIntroModel(JSONObject json) throws JSONException {
		content = json.getString("T_Content");
		image = json.getString("T_Picture");
	}
	
}
