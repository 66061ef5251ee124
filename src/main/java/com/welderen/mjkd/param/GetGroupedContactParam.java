/*
 * Requests the contacts of one group, passing the group id as "cid".
 */
package com.welderen.mjkd.param;

import com.welderen.frame.https.Parameter;

public class GetGroupedContactParam extends Parameter {

	public GetGroupedContactParam(String groupId) {
		super("GetContacts.ashx");
		setParam("cid",groupId);
	}

}
