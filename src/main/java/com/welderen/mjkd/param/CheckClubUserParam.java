/*
 * Asks CheckClub.ashx about a user and a club, sent as "sid" and "cid".
 */
package com.welderen.mjkd.param;

import com.welderen.frame.https.Parameter;

public class CheckClubUserParam extends Parameter {

	public CheckClubUserParam(String userId, String clubId) {
		super("CheckClub.ashx");
		setParam("sid", userId);
		setParam("cid", clubId);
	}
}
