package com.welderen.mjkd.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 列表缓存: the last reply of each list, by key, with the time it was saved
 */
public class CacheDataBase {

	private static Helper sHelper;

	private final Helper mHelper;

	public CacheDataBase(Context context) {
		mHelper = helper(context.getApplicationContext());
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

	/**
	 * One helper per application (tests start a new application each time).
	 */
	private static synchronized Helper helper(Context app) {
		if (sHelper == null || sHelper.mContext != app) {
			sHelper = new Helper(app);
		}
		return sHelper;
	}

	private static class Helper extends SQLiteOpenHelper {

		final Context mContext;

		Helper(Context context) {
			super(context, "cache.db", null, 1);
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE cache (key TEXT PRIMARY KEY, data TEXT, time INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

}
