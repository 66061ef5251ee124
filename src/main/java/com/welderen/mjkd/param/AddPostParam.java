/*
 * Builds the AddPosts.ashx request from the user ID in UserData, the section FID and post type
 * FTYPE in CacheData, and the title and body, all serialized as JSON into "content". addImageFile
 * can then attach a picture under "pic".
 */
package com.welderen.mjkd.param;

import android.content.Context;

import com.welderen.frame.https.Parameter;
import com.welderen.mjkd.data.CacheData;
import com.welderen.mjkd.data.UserData;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPostParam extends Parameter {

	public AddPostParam(Context context, String title, String content) {
		super("AddPosts.ashx");
		JSONObject json = new JSONObject();
		try {
			json.put("SID", UserData.getInstance(context).getString("ID"));
			json.put("SectionID", CacheData.getInstance(context).getString("FID"));
			json.put("FP_PostsType", CacheData.getInstance(context).getInt("FTYPE"));
			json.put("FP_Title", title);
			json.put("FP_Content", content);
			setParam("content", json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The file goes as its own "pic" parameter beside the JSON content.
	 */
	public void addImageFile(File file) {
		setParam("pic", file);
	}

}
