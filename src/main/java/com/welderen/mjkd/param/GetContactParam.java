/*
 * Requests the contact list of the signed-in user, reading the user ID from UserData when the
 * object is built.
 */
package com.welderen.mjkd.param;

import android.content.Context;

import com.welderen.frame.https.Parameter;
import com.welderen.mjkd.data.UserData;

public class GetContactParam extends Parameter {

	public GetContactParam(Context context) {
		super("GetContactList.ashx");
		setParam("sid", UserData.getInstance(context).getString("ID"));
	}

}
