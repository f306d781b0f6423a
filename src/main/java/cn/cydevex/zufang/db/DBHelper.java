/*
 * Opens the application's database at version 1. On first creation it makes three house tables of
 * the same shape, keyed by house id, and the message table with an auto-incrementing _id. The
 * column names come from TableHouse and TableMessage, so they match the names those classes query.
 */
package cn.cydevex.zufang.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "zufang.db";
	private static final int DB_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String table : new String[] { TableHouse.TABLE_FAVORITE, TableHouse.TABLE_CONTACT,
				TableHouse.TABLE_PUBLISH }) {
			db.execSQL("CREATE TABLE " + table + " (" + TableHouse.COL_ID + " INTEGER PRIMARY KEY, "
					+ TableHouse.COL_DATA + " TEXT, " + TableHouse.COL_PTIME + " INTEGER)");
		}
		// AUTOINCREMENT keeps the ids of deleted messages from being given out again.
		db.execSQL("CREATE TABLE " + TableMessage.TABLE_NAME + " (" + TableMessage.COL_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + TableMessage.COL_DATA + " TEXT, "
				+ TableMessage.COL_STATUS + " INTEGER, " + TableMessage.COL_UID + " INTEGER, "
				+ TableMessage.COL_NAME + " TEXT, " + TableMessage.COL_SID + " TEXT, "
				+ TableMessage.COL_TIME + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
