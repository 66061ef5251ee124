package com.welderen.mjkd.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the list cache, the download table and the contacts. One helper is shared
 * by every user, the download threads included.
 */
class DataBaseHelper extends SQLiteOpenHelper {

	private static DataBaseHelper sHelper;

	private final Context mContext;

	private DataBaseHelper(Context context) {
		super(context, "mjkd.db", null, 1);
		mContext = context;
	}

	/**
	 * One helper per application (tests start a new application each time).
	 */
	static synchronized DataBaseHelper get(Context context) {
		Context app = context.getApplicationContext();
		if (sHelper == null || sHelper.mContext != app) {
			sHelper = new DataBaseHelper(app);
		}
		return sHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE cache (key TEXT PRIMARY KEY, data TEXT, time INTEGER)");
		db.execSQL("CREATE TABLE download (_id INTEGER PRIMARY KEY AUTOINCREMENT, vid TEXT UNIQUE, vurl TEXT,"
				+ " purl TEXT, title TEXT, filepath TEXT, filesize INTEGER, completed INTEGER, status INTEGER)");
		db.execSQL("CREATE TABLE contact (_id INTEGER PRIMARY KEY AUTOINCREMENT, sid TEXT, icon TEXT, name TEXT,"
				+ " company TEXT, job TEXT, phone TEXT, pinyin TEXT, pykey TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
