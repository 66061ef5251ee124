/*
 * Reads a contact group's id and name from the ID and ClubName keys, the same keys ClubModel
 * reads.
 */
package com.welderen.mjkd.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc 联系人俱乐部信息
 */
public class ContactGroupModel {

	public String id;
	public String name;
	
	public ContactGroupModel(JSONObject json) throws JSONException {
		id = json.getString("ID");
		name = json.getString("ClubName");
	}
}
