/*
 * Wraps one teacher showcase item whose Data object is parsed according to DataType: 1 as a
 * TeacherPostModel, 2 as a VideoModel.
 */
package com.welderen.mjkd.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc 教师风采
 */
public class TeacherIndexModel {

	public String id;
	public int type;
	private TeacherPostModel postModel;
	private VideoModel videoModel;
	public TeacherIndexModel(JSONObject json) throws JSONException {
		id = json.getString("ID");
		type = json.getInt("DataType");
		switch (type) {
		case 1: //图文
			postModel = new TeacherPostModel(json.getJSONObject("Data"));
			break;
		case 2: //视频
			videoModel = new VideoModel(json.getJSONObject("Data"));
			break;
		// Any other type leaves both fields null, so both getters return null.
		default:
			break;
		}
	}
	
	public TeacherPostModel getPostModel() {
		return postModel;
	}
	
	public VideoModel getVideoModel() {
		return videoModel;
	}
	
}
