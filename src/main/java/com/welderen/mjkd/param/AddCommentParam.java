/*
 * Builds the request for AddComment.ashx: the signed-in user's stored ID, the target post id and
 * the comment text go into one JSON object, which is sent as the single "content" parameter.
 */
package com.welderen.mjkd.param;

import android.content.Context;

import com.welderen.frame.https.Parameter;
import com.welderen.mjkd.data.UserData;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCommentParam extends Parameter {

	public AddCommentParam(Context context, String id, String content) {
		super("AddComment.ashx");
		JSONObject json = new JSONObject();
		try {
			json.put("SID", UserData.getInstance(context).getString("ID"));
			json.put("FPID", id);
			json.put("C_Content", content);
			setParam("content", json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
