/*
 * Opens the SQLite database videohistory.db at schema version 1. On first creation it makes the
 * video_history_list table, with an autoincrement _id plus poster_url, sid, title, duration and
 * score columns. onUpgrade is empty, so raising DATABASE_VERSION leaves the existing table
 * untouched.
 */
package cn.seldanix.process_utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper{
	private static final String DATABASE_NAME = "videohistory.db";
	private static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table video_history_list("
				+ "_id integer PRIMARY KEY AUTOINCREMENT, poster_url char, sid char, title char, duration integer, score integer)");
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
