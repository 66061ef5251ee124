package com.welderen.mjkd.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values in SharedPreferences. Numbers are stored as long, so an int and a long
 * saved under the same key read back alike.
 */
public class CacheData {

	private final SharedPreferences mPrefs;

	private CacheData(Context context) {
		mPrefs = context.getSharedPreferences("cache_data", Context.MODE_PRIVATE);
	}

	/**
	 * The system keeps one SharedPreferences per file, so every instance sees the same data.
	 */
	public static CacheData getInstance(Context context) {
		return new CacheData(context.getApplicationContext());
	}

	public void save(String key, String value) {
		mPrefs.edit().putString(key, value).apply();
	}

	public void save(String key, long value) {
		mPrefs.edit().putLong(key, value).apply();
	}

	/**
	 * @return the value, or null when absent
	 */
	public String getString(String key) {
		return mPrefs.getString(key, null);
	}

	/**
	 * @return the number saved under the key, or 0 when absent
	 */
	public int getInt(String key) {
		return (int) mPrefs.getLong(key, 0);
	}

}
