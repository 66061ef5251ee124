/*
 * Reads a video category's id, name and picture from the ID, VT_Name and VT_Picture JSON keys.
 */
package com.welderen.mjkd.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc 视频类型
 */
public class VideoTypeModel implements Serializable {

	public String id;
	public String name;
	public String picture;
	
	public VideoTypeModel(JSONObject json) throws JSONException {
		id = json.getString("ID");
		picture = json.getString("VT_Picture");
		name = json.getString("VT_Name");
	}
	
}
