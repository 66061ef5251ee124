package com.welderen.mjkd.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * The last reply of each list, by key, with the time it was saved.
 */
public class CacheDataBase {

	private final DataBaseHelper mHelper;

	public CacheDataBase(Context context) {
		mHelper = DataBaseHelper.get(context);
	}

	/**
	 * @return the stored data, or null when absent
	 */
	public String getCacheData(String key) {
		Cursor c = mHelper.getReadableDatabase().query("cache", new String[] { "data" }, "key=?",
				new String[] { key(key) }, null, null, null);
		String data = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return data;
	}

	/**
	 * Stores the data under the key, replacing the old one, with the time now.
	 */
	public void updateCacheData(String key, String data) {
		ContentValues values = new ContentValues();
		values.put("key", key(key));
		values.put("data", data);
		values.put("time", System.currentTimeMillis());
		mHelper.getWritableDatabase().replace("cache", null, values);
	}

	/**
	 * @return when the data was stored (ms), or 0 when absent
	 */
	public long getCacheTime(String key) {
		Cursor c = mHelper.getReadableDatabase().query("cache", new String[] { "time" }, "key=?",
				new String[] { key(key) }, null, null, null);
		long time = c.moveToFirst() ? c.getLong(0) : 0;
		c.close();
		return time;
	}

	/**
	 * PostsAdapter passes a null key when no section is chosen; it is stored under "".
	 */
	private static String key(String key) {
		return key == null ? "" : key;
	}

}
