/*
 * Saves the contact list into the contact table of the shared DataBaseHelper database. Each save
 * empties the table and inserts the models in list order. Both steps run in one transaction.
 */
package com.welderen.mjkd.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.welderen.mjkd.model.ContactModel;

import java.util.ArrayList;

/**
 * The stored contacts, in the columns ContactModel(Cursor) reads.
 */
public class ContactDataBase {

	private static final String TABLE = "contact";

	private final DataBaseHelper mHelper;

	public ContactDataBase(Context context) {
		mHelper = DataBaseHelper.get(context);
	}

	/**
	 * Replaces all stored contacts with the list, in one transaction.
	 */
	public void updateContact(ArrayList<ContactModel> list) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Deleting inside the transaction means a failure part-way rolls back to the old rows
			// rather than leaving a half-filled or empty table.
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
			// Without this mark, endTransaction rolls back, so an exception in the loop keeps the
			// previous contacts.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

}
