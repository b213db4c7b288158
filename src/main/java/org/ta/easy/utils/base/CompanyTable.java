/*
 * Creates the "companies" table, where each service id (srv_id, an integer primary key) maps to
 * one JSON settings text. It also supplies the column list BaseHelper reads the table with.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class CompanyTable extends SQLiteTableProvider {
	private static String TAG = "CompaniesTable";

	protected static final String TABLE_NAME = "companies";
	private static final String TRIGGER = "prevent_duplicate_keys";

	CompanyTable() {
		super(TABLE_NAME, true);
	}

	/**
	 * Column order here is the order cursor columns appear to readers: srv_id, then setting.
	 */
	public static String[] getProjection() {
		String[] projection = {
			Columns.ID,
			Columns.JSON
		};
		return projection;
	}

	public interface Columns {
		String ID = "srv_id", JSON = "setting", ROWID = "rowid";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS [" + CompanyTable.getTableName() + "] (" +
			"[" + CompanyTable.Columns.ID + "] INTEGER NOT NULL PRIMARY KEY," +
			"[" + CompanyTable.Columns.JSON + "] TEXT" +
			");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Case 13 only creates the table if it is missing, so existing company rows survive;
		// versions 0 to 2 just log, and other versions leave the table untouched.
		switch (newVersion) {
			case 0:
			case 1:
				Log.i(TAG, "Database version 1 or less is not updatable.");
				break;
			case 2:
				Log.i(TAG, "Database version 2 or less is not updatable.");
				break;
			case 13:
				db.execSQL("CREATE TABLE IF NOT EXISTS [" + CompanyTable.getTableName() + "] (" +
					"[" + CompanyTable.Columns.ID + "] INTEGER NOT NULL PRIMARY KEY," +
					"[" + CompanyTable.Columns.JSON + "] TEXT" +
					");");
		}
	}

	public static String getTableName() {
		return TABLE_NAME;
	}
}
