package com.welderen.mjkd.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welderen.mjkd.model.ContactModel;

import java.util.ArrayList;

/**
 * 通讯录: the stored contacts, in the columns ContactModel(Cursor) reads
 */
public class ContactDataBase {

	private static final String TABLE = "contact";
	private static Helper sHelper;

	private final Helper mHelper;

	public ContactDataBase(Context context) {
		mHelper = helper(context.getApplicationContext());
	}

	/**
	 * Replaces all stored contacts with the list, in one transaction.
	 */
	public void updateContact(ArrayList<ContactModel> list) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete(TABLE, null, null);
			for (ContactModel m : list) {
				ContentValues values = new ContentValues();
				values.put("sid", m.id);
				values.put("icon", m.icon);
				values.put("name", m.name);
				values.put("company", m.company);
				values.put("job", m.job);
				values.put("phone", m.phone);
				values.put("pinyin", m.pinyin);
				values.put("pykey", m.pyKey);
				db.insert(TABLE, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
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
			super(context, "contact.db", null, 1);
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, sid TEXT, icon TEXT,"
					+ " name TEXT, company TEXT, job TEXT, phone TEXT, pinyin TEXT, pykey TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

}
