/*
 * Creates and opens a SQLite database holding one table of bid rows, each pairing a car id with a
 * user, both stored as text under an auto-incremented _id.
 */
package com.welrarix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库帮助类，创建竞价记录表
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "welrarix.db";
	private static final int DB_VERSION = 1;

	public static final String TB_BID = "bid";
	public static final String BID_CARID = "carid";
	public static final String BID_USER = "user";

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TB_BID + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ BID_CARID + " TEXT, " + BID_USER + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version bump discards every stored row, since the table is dropped and rebuilt empty
		// by onCreate rather than migrated.
		db.execSQL("DROP TABLE IF EXISTS " + TB_BID);
		onCreate(db);
	}
}
