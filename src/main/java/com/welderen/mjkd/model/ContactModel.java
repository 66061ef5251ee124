/*
 * Builds a serializable contact from either a JSON object or one database cursor row. Both
 * constructors fill the same fields and turn an empty icon into null, so callers only have to test
 * for null.
 */
package com.welderen.mjkd.model;

import android.database.Cursor;

import com.welderen.frame.utils.PinYinUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc 联系人
 */
public class ContactModel implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String id;
	public String name;
	public String icon;
	public String phone;
	public String job;
	public String company;
	public String pinyin;
	public String pyKey;
	
	public ContactModel(JSONObject json) throws JSONException {
		id = json.getString("ID");
		icon = json.getString("S_Picture");
		if (icon.equals("")) {
			icon = null;
		}
		
		name = json.getString("S_RealName");
		company = json.getString("S_Company");
		job = json.getString("S_Jobs");
		phone = json.getString("S_Phone");
		pinyin = json.getString("S_PinYin");
		// The JSON constructor derives the key from the pinyin string with PinYinUtil, while the
		// cursor constructor reads a stored pykey column instead.
		pyKey = PinYinUtil.getPinYinKey(pinyin);
		
	}
	
	public ContactModel(Cursor cursor) {
		id = cursor.getString(cursor.getColumnIndex("sid"));
		icon = cursor.getString(cursor.getColumnIndex("icon"));
		name = cursor.getString(cursor.getColumnIndex("name"));
		company = cursor.getString(cursor.getColumnIndex("company"));
		job = cursor.getString(cursor.getColumnIndex("job"));
		phone = cursor.getString(cursor.getColumnIndex("phone"));
		pinyin = cursor.getString(cursor.getColumnIndex("pinyin"));
		pyKey = cursor.getString(cursor.getColumnIndex("pykey"));
		
		// A NULL column comes back from the cursor as null, so both null and empty collapse to
		// null here.
		if (icon == null || icon.equals("")) {
			icon = null;
		}
	}
	
}
