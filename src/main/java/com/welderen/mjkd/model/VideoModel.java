/*
 * Parses a serializable video from JSON. VTID and VT_Name are optional and stay null when absent
 * or JSON null.
 */
package com.welderen.mjkd.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc 视频
 */
public class VideoModel implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;
	public String title;
	public String picture;
	public String video;
	public String time;
	public String type_id;
	public String type_name;
	
	public VideoModel(JSONObject json) throws JSONException {
		id = json.getString("ID");
		picture = json.getString("TV_Picture");
		video = json.getString("TV_Video");
		title = json.getString("TV_Title");
		time = json.getString("TV_CreateDate");
		if (!json.isNull("VTID")) {
			type_id = json.getString("VTID");
		}
		if (!json.isNull("VT_Name")) {
			type_name = json.getString("VT_Name");
		}
		
		// Empty picture or video strings become null, so callers test only for null.
		if (picture.equals("")) {
			picture = null;
		}
		if (video.equals("")) {
			video = null;
		}
	}
	
}
