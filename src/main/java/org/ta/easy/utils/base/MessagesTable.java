/*
 * Owns the schema of the local "messages" table: onCreate makes the current layout, getProjection
 * lists the columns BaseHelper reads, and onUpgrade rebuilds the table for certain target
 * versions. Each rebuild drops the table first, so stored messages are discarded. Most cases fall
 * through into later ones, so the last case reached sets the final layout.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MessagesTable extends SQLiteTableProvider {
	private static String TAG = "MessageTable";

	protected static final String TABLE_NAME = "messages";
	private static final String TRIGGER = "prevent_duplicate_keys";

	MessagesTable() {
		super(TABLE_NAME, true);
	}

	/**
	 * Every column listed must exist in the table; SERVICE is not listed and onCreate does not
	 * create it.
	 */
	public static String[] getProjection() {
		String[] projection = {
			Columns.ID,
			Columns.TITLE,
			Columns.MESSAGE,
			Columns.TIME,
			Columns.TYPE,
			Columns.ORDER_ID,
			Columns.IMG_LNK
		};
		return projection;
	}

	public interface Columns {
		String ID = "srv_id", TITLE = "title", MESSAGE = "message", TIME = "time", TYPE = "type", SERVICE = "taxi", ORDER_ID = "ord", IMG_LNK = "ilink", ROWID = "rowid";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// srv_id is the INTEGER PRIMARY KEY, so inserting a duplicate srv_id fails; time and ord
		// must be supplied because they are NOT NULL with no default.
		db.execSQL("CREATE TABLE IF NOT EXISTS [" + MessagesTable.getTableName() + "] (" +
			"[" + MessagesTable.Columns.ID + "]  INTEGER PRIMARY KEY NOT NULL UNIQUE," +
			"[" + MessagesTable.Columns.TITLE + "] TEXT," +
			"[" + MessagesTable.Columns.MESSAGE + "] TEXT," +
			"[" + MessagesTable.Columns.TIME + "] INTEGER NOT NULL," +
			"[" + MessagesTable.Columns.TYPE + "] INTEGER(1), " +
			"[" + MessagesTable.Columns.IMG_LNK + "] TEXT," +
			"[" + MessagesTable.Columns.ORDER_ID + "] INTEGER NOT NULL" +
			");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Branches on newVersion, not oldVersion. For example, target 11 runs case 11, then 15 and
		// 16 before the switch ends, while target 2 runs case 2, then case 4, and stops at its
		// break.
		switch (newVersion) {
			case 0:
			case 1:
				Log.i(TAG, "Database version 1 or less is not updatable.");
				break;
			case 2:
				// Dropping first lets the plain CREATE TABLE below succeed even when the table
				// already exists.
				db.execSQL("DROP TABLE IF EXISTS " +
					MessagesTable.getTableName() + ";");
				db.execSQL("CREATE TABLE [" + MessagesTable.getTableName() + "] (" +
					"[" + MessagesTable.Columns.ID + "]  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
					"[" + MessagesTable.Columns.TITLE + "] TEXT," +
					"[" + MessagesTable.Columns.MESSAGE + "] TEXT," +
					"[" + MessagesTable.Columns.TIME + "] INTEGER NOT NULL," +
					"[" + MessagesTable.Columns.TYPE + "] INTEGER(1)," +
					"[" + MessagesTable.Columns.ORDER_ID + "] INTEGER NOT NULL" +
					");");
			// Reached directly for target 4 or by falling through from case 2; this layout adds
			// the ilink column, and the break here ends the switch.
			case 4:
				db.execSQL("DROP TABLE IF EXISTS " +
					MessagesTable.getTableName() + ";");
				db.execSQL("CREATE TABLE [" + MessagesTable.getTableName() + "] (" +
					"[" + MessagesTable.Columns.ID + "]  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
					"[" + MessagesTable.Columns.TITLE + "] TEXT," +
					"[" + MessagesTable.Columns.MESSAGE + "] TEXT," +
					"[" + MessagesTable.Columns.TIME + "] INTEGER NOT NULL," +
					"[" + MessagesTable.Columns.TYPE + "] INTEGER(1)," +
					"[" + MessagesTable.Columns.IMG_LNK + "] TEXT," +
					"[" + MessagesTable.Columns.ORDER_ID + "] INTEGER NOT NULL" +
					");");
				break;
			// Target 5 adds a taxi column, then falls through into case 11, which drops the table
			// and rebuilds it without that column.
			case 5:
				db.execSQL("DROP TABLE IF EXISTS " +
					MessagesTable.getTableName() + ";");
				db.execSQL("CREATE TABLE [" + MessagesTable.getTableName() + "] (" +
					"[" + MessagesTable.Columns.ID + "]  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
					"[" + MessagesTable.Columns.TITLE + "] TEXT," +
					"[" + MessagesTable.Columns.MESSAGE + "] TEXT," +
					"[" + MessagesTable.Columns.TIME + "] INTEGER NOT NULL," +
					"[" + MessagesTable.Columns.TYPE + "] INTEGER(1)," +
					"[" + MessagesTable.Columns.IMG_LNK + "] TEXT," +
					"[" + MessagesTable.Columns.SERVICE + "] INTEGER NOT NULL," +
					"[" + MessagesTable.Columns.ORDER_ID + "] INTEGER NOT NULL" +
					");");
			// srv_id goes back to an INTEGER PRIMARY KEY without AUTOINCREMENT, marked NOT NULL
			// UNIQUE.
			case 11:
				db.execSQL("DROP TABLE IF EXISTS " + MessagesTable.getTableName() + ";");
				db.execSQL("CREATE TABLE [" + MessagesTable.getTableName() + "] (" +
					"[" + MessagesTable.Columns.ID + "]  INTEGER PRIMARY KEY NOT NULL UNIQUE," +
					"[" + MessagesTable.Columns.TITLE + "] TEXT," +
					"[" + MessagesTable.Columns.MESSAGE + "] TEXT," +
					"[" + MessagesTable.Columns.TIME + "] INTEGER NOT NULL," +
					"[" + MessagesTable.Columns.TYPE + "] INTEGER(1)," +
					"[" + MessagesTable.Columns.IMG_LNK + "] TEXT," +
					"[" + MessagesTable.Columns.ORDER_ID + "] INTEGER NOT NULL" +
					");");
			// srv_id loses its key here, so duplicate ids are allowed until case 16 adds its own
			// key.
			case 15:
				db.execSQL("DROP TABLE IF EXISTS " + MessagesTable.getTableName() + ";");
				db.execSQL("CREATE TABLE [" + MessagesTable.getTableName() + "] (" +
					"[" + MessagesTable.Columns.ID + "]  INTEGER NOT NULL," +
					"[" + MessagesTable.Columns.TITLE + "] TEXT," +
					"[" + MessagesTable.Columns.MESSAGE + "] TEXT," +
					"[" + MessagesTable.Columns.TIME + "] INTEGER NOT NULL," +
					"[" + MessagesTable.Columns.TYPE + "] INTEGER(1)," +
					"[" + MessagesTable.Columns.IMG_LNK + "] TEXT," +
					"[" + MessagesTable.Columns.ORDER_ID + "] INTEGER NOT NULL" +
					");");
			// The final layout keys rows on the pair (message, time) with binary collation, so a
			// second row with the same text and time is rejected, while srv_id may repeat.
			case 16:
				db.execSQL("DROP TABLE IF EXISTS " + MessagesTable.getTableName() + ";");
				db.execSQL("CREATE TABLE [" + MessagesTable.getTableName() + "] (" +
					"[" + MessagesTable.Columns.ID + "]  INTEGER NOT NULL," +
					"[" + MessagesTable.Columns.TITLE + "] TEXT," +
					"[" + MessagesTable.Columns.MESSAGE + "] TEXT," +
					"[" + MessagesTable.Columns.TIME + "] INTEGER NOT NULL," +
					"[" + MessagesTable.Columns.TYPE + "] INTEGER(1)," +
					"[" + MessagesTable.Columns.IMG_LNK + "] TEXT," +
					"[" + MessagesTable.Columns.ORDER_ID + "] INTEGER NOT NULL, " +
					"PRIMARY KEY ([" + MessagesTable.Columns.MESSAGE + "] COLLATE BINARY , [" + MessagesTable.Columns.TIME + "] COLLATE BINARY)" +
					");");
		}
	}

	public static String getTableName() {
		return TABLE_NAME;
	}
}
