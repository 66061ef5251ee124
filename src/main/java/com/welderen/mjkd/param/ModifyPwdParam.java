/*
 * Requests a password change for the signed-in user, whose ID comes from UserData; the old and new
 * passwords go as "opwd" and "npwd".
 */
package com.welderen.mjkd.param;

import android.content.Context;

import com.welderen.frame.https.Parameter;
import com.welderen.mjkd.data.UserData;

public class ModifyPwdParam extends Parameter {

	public ModifyPwdParam(Context context, String oldPassword, String newPassword) {
		super("UpdatePwd.ashx");
		setParam("sid", UserData.getInstance(context).getString("ID"));
		setParam("opwd", oldPassword);
		setParam("npwd", newPassword);
	}
}
