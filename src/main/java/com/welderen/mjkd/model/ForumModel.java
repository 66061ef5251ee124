/*
 * Reads a forum's id and name from lowercase id and name JSON keys. The group fields stay null
 * until setGroupInfo is called after construction.
 */
package com.welderen.mjkd.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc 论坛
 */
public class ForumModel {

	public String forum_id;
	public String forum_name;
	public String group_id;
	public String group_name;
	
	public ForumModel(JSONObject json) throws JSONException {
		forum_id = json.getString("id");
		forum_name = json.getString("name");
	}
	
	public void setGroupInfo(String gid, String gname) {
		group_id = gid;
		group_name = gname;
	}
}
