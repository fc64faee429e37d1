/*
 * Keeps caller details in a SQLite table keyed by incoming number, in the contactsManager database
 * at version 1. onCreate builds the table, onUpgrade drops and rebuilds it, addContact inserts one
 * row, and getContact returns a cursor for one row, already moved to its first result.
 */
package com.quadetec.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHandler extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "contactsManager";
	private static final String TABLE_CONTACTS = "contacts";
	private static final String INCOMING_NUMBER = "incoming_number";
	private static final String USER_PH_NUMBER = "phone_number";
	private static final String USER_NAME = "name";
	private static final String USER_GROUP = "employee_group";

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.e("database", "database");
		// incoming_number is the primary key, so inserting a second row with the same incoming
		// number fails with a constraint error from execSQL.
		String CREATE_CONTACTS_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_CONTACTS + "(" + INCOMING_NUMBER + " TEXT PRIMARY KEY," + USER_PH_NUMBER
				+ " TEXT," + USER_NAME + " TEXT," + USER_GROUP + " TEXT" + ");";
		db.execSQL(CREATE_CONTACTS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops every stored contact before the table is recreated.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);

		// Create tables again
		onCreate(db);
	}

	public void addContact(String incomingNumber, String number, String name,
			String group) {
		// Each call opens a writable database and closes it once the insert is done.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(INCOMING_NUMBER, incomingNumber); // Number
		values.put(USER_PH_NUMBER, number); // phone number
		values.put(USER_NAME, name); // Username
		values.put(USER_GROUP, group); 

		// Inserting Row
		db.execSQL("INSERT INTO contacts values(?,?,'    ',?);",
				new Object[] { incomingNumber, number, group });

		db.close();

	}

	/**
	 * If no row matches, moveToFirst returns false and the cursor is empty; the caller must check
	 * this and close the cursor.
	 */
	public Cursor getContact(String number) {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		// The number is bound as a parameter; a null argument becomes the string "null" through
		// String.valueOf and matches no real number.
		cursor = db.rawQuery("select phone_number,name,employee_group from contacts where incoming_number=?;",
				new String[] { String.valueOf(number) });

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;

	}

}
