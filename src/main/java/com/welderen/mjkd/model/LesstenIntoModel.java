/*
 * Parses a serializable course introduction from the CI_ JSON fields: title, price, class hours,
 * audience and content.
 */
package com.welderen.mjkd.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc 课程简介
 */
public class LesstenIntoModel implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String id;
	public String title;
	public String price;
	public String duration;
	public String target;
	public String content;
	
	
	public LesstenIntoModel(JSONObject json) throws JSONException {
		id = json.getString("ID");
		title = json.getString("CI_Title");
		price = json.getString("CI_Price");
		duration = json.getString("CI_ClassHour");
		target = json.getString("CI_LectureObject");
		content = json.getString("CI_Content");
		
		String outline = json.getString("CI_Outline");
		// A non-empty outline is appended after a blank line and the 课程大纲 heading. For example,
		// content "A" with outline "B" becomes "A", two newlines, the heading, two newlines, then
		// "B".
		if (outline != null && !outline.equals("")) {
			content = content + "\n\n课程大纲：\n\n" + outline;
		}
	}
	
}
