/*
 * Sends a user number, a work item number and the user's work text to AddUserWork.ashx as plain
 * parameters.
 */
package com.welderen.mjkd.param;

import com.welderen.frame.https.Parameter;

public class AddUserWorkParam extends Parameter {

	public AddUserWorkParam(String userId, String workId, String userWork) {
		super("AddUserWork.ashx");
		setParam("sid", userId); // 调用用户编号
		setParam("wid", workId); // 工作内容编号
		setParam("userWork", userWork); 
	}
}
