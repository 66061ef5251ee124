/*
 * Sends the account name and password to Login.ashx as "loginName" and "password".
 */
package com.welderen.mjkd.param;

import com.welderen.frame.https.Parameter;

public class LoginParam extends Parameter {

	public LoginParam(String account, String password) {
		super("Login.ashx");
		setParam("loginName", account);
		setParam("password", password);
	}

}
