/*
 * Static helpers over the message table in the shared database. insert returns the new row's _id,
 * which updateMessage and updateMessageStatus take to change that row, for example from sending to
 * sent once the server id and time are known. deleteMessages removes every row of one uid, and
 * hasMessage looks up a server id before a message is stored.
 */
package cn.cydevex.zufang.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.cydevex.zufang.model.ZufangApplication;

/**
 * Chat messages. Status -1 unread, -2 read, 1 sending, 2 failed, 3 sent; time in seconds; the
 * server's message id is kept so a message delivered twice is stored once.
 */
public class TableMessage {
	public static final String TABLE_NAME = "message";
	public static final String COL_ID = "_id";
	public static final String COL_DATA = "data";
	public static final String COL_STATUS = "status";
	public static final String COL_NAME = "name";
	public static final String COL_TIME = "time";
	public static final String COL_UID = "uid";
	static final String COL_SID = "sid";

	private static SQLiteDatabase db() {
		return ZufangApplication.instance().getDB();
	}

	public static int insert(String data, int status, long uid, String name, String sid, long time) {
		ContentValues values = new ContentValues();
		values.put(COL_DATA, data);
		values.put(COL_STATUS, status);
		values.put(COL_UID, uid);
		values.put(COL_NAME, name);
		values.put(COL_SID, sid);
		values.put(COL_TIME, time);
		// SQLiteDatabase.insert returns -1 on failure, so the caller then gets -1.
		return (int) db().insert(TABLE_NAME, null, values);
	}

	public static void updateMessage(int id, int status, String sid, long time) {
		ContentValues values = new ContentValues();
		values.put(COL_STATUS, status);
		values.put(COL_SID, sid);
		values.put(COL_TIME, time);
		db().update(TABLE_NAME, values, COL_ID + "=?", new String[] { String.valueOf(id) });
	}

	public static void updateMessageStatus(int id, int status) {
		ContentValues values = new ContentValues();
		values.put(COL_STATUS, status);
		db().update(TABLE_NAME, values, COL_ID + "=?", new String[] { String.valueOf(id) });
	}

	public static void deleteMessages(long uid) {
		db().delete(TABLE_NAME, COL_UID + "=?", new String[] { String.valueOf(uid) });
	}

	public static boolean hasMessage(String sid) {
		// Present if any row carries this server id.
		Cursor c = db().query(TABLE_NAME, new String[] { COL_ID }, COL_SID + "=?", new String[] { sid },
				null, null, null);
		boolean ret = c.getCount() > 0;
		c.close();
		return ret;
	}
}
