/*
 * Builds a club record from JSON; getString throws JSONException if the ClubName or ID key is
 * missing.
 */
package com.welderen.mjkd.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc 俱乐部
 */
public class ClubModel {

	public String club_id;
	public String club_name;
	
	public ClubModel(JSONObject json) throws JSONException {
		club_name = json.getString("ClubName");
		club_id = json.getString("ID");
	}
	
}
