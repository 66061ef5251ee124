/*
 * Parses a serializable assignment record from JSON. ID, CourseName, Title, Explain and UserWork
 * are required; the three date fields are optional.
 */
package com.welderen.mjkd.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc 作业
 */
public class JobModel implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String ID;
	public String CourseName;
	public String Title;
	public String Explain;
	public String StartTime;
	public String EndTime;
	public String UserWork;
	public String CreateDate;
	
	public JobModel(JSONObject json) throws JSONException{
		ID = json.getString("ID");
		CourseName = json.getString("CourseName");
		Title = json.getString("Title");
		Explain = json.getString("Explain");
		// isNull is true for an absent key or a JSON null. In either case StartTime, EndTime and
		// CreateDate stay null and getString is never called for them.
		if (!json.isNull("StartTime")) {
			StartTime = json.getString("StartTime");
		}
		if (!json.isNull("EndTime")) {
			EndTime = json.getString("EndTime");
		}
		UserWork = json.getString("UserWork");
		if (!json.isNull("CreateDate")) {
			CreateDate = json.getString("CreateDate");
		}
	}
	
}
