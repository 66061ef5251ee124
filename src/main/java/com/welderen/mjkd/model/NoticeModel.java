/*
 * Parses a serializable announcement from ID and the BB_ prefixed JSON keys. Unlike the contact
 * and video models, an empty picture string is kept as is rather than turned into null.
 */
package com.welderen.mjkd.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc 公告
 */
public class NoticeModel implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String notice_id;
	public String notice_title;
	public String notice_content;
	public String notice_pic;
	
	public NoticeModel(JSONObject json) throws JSONException {
		notice_id = json.getString("ID");
		notice_title = json.getString("BB_Title");
		notice_content = json.getString("BB_Content");
		notice_pic = json.getString("BB_Picture");
	}
	
}
