/*
 * Parses a serializable schedule entry from JSON: id, course name, date, time and address as
 * strings, and CP_State as an int status.
 */
package com.welderen.mjkd.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc 课程计划表
 */
public class LesstenPlanModel implements Serializable {

	public String id;
	public String name;
	public String date;
	public String time;
	public String address;
	public int status;
	
	public LesstenPlanModel(JSONObject json) throws JSONException {
		id = json.getString("ID");
		name = json.getString("CourseName");
		date = json.getString("CP_CourseDate");
		time = json.getString("CP_CourseTime");
		address = json.getString("CP_Address");
		// getInt throws JSONException when CP_State is missing or cannot be read as a number.
		status = json.getInt("CP_State");
	}
	
}
