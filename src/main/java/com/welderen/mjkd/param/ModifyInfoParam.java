/*
 * Builds the UpdateStudent.ashx request from the stored ID and phone plus a name, company and job,
 * sent as one JSON "content" parameter. Any of those three arguments left null falls back to the
 * value already held in UserData.
 */
package com.welderen.mjkd.param;

import android.content.Context;

import com.welderen.frame.https.Parameter;
import com.welderen.mjkd.data.UserData;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyInfoParam extends Parameter {

	public ModifyInfoParam(Context context, String username, String company, String job) {
		super("UpdateStudent.ashx");
		JSONObject json = new JSONObject();
	    UserData userData = UserData.getInstance(context);
		try {
			json.put("ID", userData.getString("ID"));
			json.put("S_Phone", userData.getString("PHONE"));
			// For example, a null username with company "X" sends the stored NAME as S_RealName
			// and "X" as S_Company.
			if (username == null) {
				json.put("S_RealName", userData.getString("NAME"));
			} else {
				json.put("S_RealName", username);
			}
			if (company == null) {
				json.put("S_Company", userData.getString("COMPANY"));
			} else {
				json.put("S_Company", company);
			}
			if (job == null) {
				json.put("S_Jobs", userData.getString("JOB"));
			} else {
				json.put("S_Jobs", job);
			}
			setParam("content", json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
