/*
 * Each instance wraps one of the three table names and reaches the shared database through the
 * application on every call. Rows are keyed by house id: insert replaces any row with the same id,
 * so saving a house twice keeps one row with the latest data and time.
 */
package cn.cydevex.zufang.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.cydevex.zufang.model.ZufangApplication;

/**
 * One of the user's house lists: each row holds a house's id, its JSON and its publish time.
 */
public class TableHouse {
	public static final String TABLE_FAVORITE = "favorite_house";
	public static final String TABLE_CONTACT = "contact_house";
	public static final String TABLE_PUBLISH = "publish_house";
	/**
	 * Package-private so that DBHelper builds the tables from the same names.
	 */
	static final String COL_ID = "id";
	static final String COL_DATA = "data";
	static final String COL_PTIME = "ptime";

	private final String m_table;

	public TableHouse(String table) {
		m_table = table;
	}

	private static SQLiteDatabase db() {
		return ZufangApplication.instance().getDB();
	}

	/**
	 * Column 0 holds the house JSON, newest first.
	 */
	public Cursor queryAllData() {
		return db().query(m_table, new String[] { COL_DATA }, null, null, null, null,
				COL_PTIME + " DESC");
	}

	public Cursor queryAllId() {
		return db().query(m_table, new String[] { COL_ID }, null, null, null, null, null);
	}

	/**
	 * Counts the rows matching the id and closes its cursor; callers of the query methods must
	 * close theirs.
	 */
	public boolean has(int id) {
		Cursor c = db().query(m_table, new String[] { COL_ID }, COL_ID + "=?",
				new String[] { String.valueOf(id) }, null, null, null);
		boolean ret = c.getCount() > 0;
		c.close();
		return ret;
	}

	public void delete(int id) {
		db().delete(m_table, COL_ID + "=?", new String[] { String.valueOf(id) });
	}

	public void insert(int id, String json, long ptime) {
		ContentValues values = new ContentValues();
		values.put(COL_ID, id);
		values.put(COL_DATA, json);
		values.put(COL_PTIME, ptime);
		db().insertWithOnConflict(m_table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
