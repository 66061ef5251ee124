/*
 * Requests one page of the course plan list, so page 2 is sent as "2".
 */
package com.welderen.mjkd.param;

import com.welderen.frame.https.Parameter;

public class GetLesstenPlanParam extends Parameter {

	public GetLesstenPlanParam(int page) {
		super("GetCoursePlanList.ashx");
		setParam("page", String.valueOf(page));
	}
}
