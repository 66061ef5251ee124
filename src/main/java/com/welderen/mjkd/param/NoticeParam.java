/*
 * Requests the bulletin board list from GetBulletinBoardList.ashx with no parameters.
 */
package com.welderen.mjkd.param;

import com.welderen.frame.https.Parameter;

public class NoticeParam extends Parameter {

	public NoticeParam() {
		super("GetBulletinBoardList.ashx");
	}

}
