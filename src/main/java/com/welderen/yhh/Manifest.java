/*
 * Holds the app's custom permission name as a single string constant.
 */
package com.welderen.yhh;

public final class Manifest { 
	public static final class permission {
		public static final String JPUSH_MESSAGE="com.welderen.yhh.permission.JPUSH_MESSAGE";
  }
}
