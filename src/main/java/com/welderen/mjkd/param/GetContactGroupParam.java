/*
 * Requests the contact groups of the signed-in user, whose ID is read from UserData when the
 * object is built.
 */
package com.welderen.mjkd.param;

import android.content.Context;

import com.welderen.frame.https.Parameter;
import com.welderen.mjkd.data.UserData;

public class GetContactGroupParam extends Parameter {

	public GetContactGroupParam(Context context) {
		super("GetContactGroup.ashx");
		setParam("sid", UserData.getInstance(context).getString("ID"));
	}
}
