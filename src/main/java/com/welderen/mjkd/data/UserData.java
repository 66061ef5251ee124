package com.welderen.mjkd.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The logged-in user's values and the saved login, in SharedPreferences.
 */
public class UserData {

	private final SharedPreferences mPrefs;

	private UserData(Context context) {
		mPrefs = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
	}

	/**
	 * The system keeps one SharedPreferences per file, so every instance sees the same data.
	 */
	public static UserData getInstance(Context context) {
		return new UserData(context.getApplicationContext());
	}

	/**
	 * @return the value, or null when absent
	 */
	public String getString(String key) {
		return mPrefs.getString(key, null);
	}

	public void save(String key, String value) {
		mPrefs.edit().putString(key, value).apply();
	}

	/**
	 * Saves keys[i] = values[i] in one edit.
	 */
	public void save(String[] keys, String[] values) {
		SharedPreferences.Editor editor = mPrefs.edit();
		for (int i = 0; i < keys.length; i++) {
			editor.putString(keys[i], values[i]);
		}
		editor.apply();
	}

	/**
	 * True while no user "ID" is stored, i.e. not logged in.
	 */
	public boolean isEmpty() {
		return mPrefs.getString("ID", null) == null;
	}

	/**
	 * Forgets everything, the saved LoginId and LoginPwd included.
	 */
	public void cleanData() {
		mPrefs.edit().clear().apply();
	}

}
