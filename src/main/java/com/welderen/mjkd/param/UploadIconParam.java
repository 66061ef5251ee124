/*
 * Uploads a picture file as "pic" together with the given id as "upid".
 */
package com.welderen.mjkd.param;

import com.welderen.frame.https.Parameter;

import java.io.File;

public class UploadIconParam extends Parameter {

	public UploadIconParam(String sid, File file) {
		super("UploadPicture.ashx?");
		setParam("upid", sid);
		setParam("pic", file);
	}
}
