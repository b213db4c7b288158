/*
 * Defines an SQLite view named "authority" that joins the services and user tables on srv_id. Each
 * row carries a service's connection fields with the user's name, email, phone and code. onCreate
 * builds the view, and onUpgrade rebuilds it when the target schema version is 11.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AuthorityView extends SQLiteTableProvider {
	private static String TAG = "AuthorityView";

	protected static final String TABLE_NAME = "authority";

	AuthorityView() {
		super(TABLE_NAME, false);
	}

	public interface Columns {
		String ID = "srv_id", PROTOCOL = "web", IP = "srv_ip", FORMAT = "srv_f", DETAIL = "srv_info", FNAME = "fname", LNAME = "lname", EMAIL = "email", PHONE = "phone", CODE = "code", ROWID = "rowid";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// srv_id is qualified with alias a because both joined tables have that column; the inner
		// join leaves out services with no matching user row.
		db.execSQL("CREATE VIEW IF NOT EXISTS [" + AuthorityView.getTableName() + "] AS SELECT " +
			"a.[srv_id],"+
			"[web],"+
			"[srv_ip],"+
			"[srv_f],"+
			"[srv_info],"+
			"[fname],"+
			"[lname],"+
			"[email],"+
			"[phone],"+
			"[code] " +
			"FROM [services] AS a INNER JOIN [user] AS b ON a.srv_id = b.srv_id;");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Branches on newVersion only, so the view is dropped and rebuilt just when upgrading to
		// exactly 11; targets 0 to 2 only log, and others do nothing.
		switch (newVersion) {
			case 0:
			case 1:
				Log.i(TAG, "Database version 1 or less is not updatable.");
				break;
			case 2:
				Log.i(TAG, "Database version 2 or less is not updatable.");
				break;
			case 11:
				db.execSQL("DROP VIEW IF EXISTS authority;");
				db.execSQL("CREATE VIEW IF NOT EXISTS [" + AuthorityView.getTableName() + "] AS SELECT " +
					"a.[srv_id],"+
					"[web],"+
					"[srv_ip],"+
					"[srv_f],"+
					"[srv_info],"+
					"[fname],"+
					"[lname],"+
					"[email],"+
					"[phone],"+
					"[code] " +
					"FROM [services] AS a INNER JOIN [user] AS b ON a.srv_id = b.srv_id;");
		}
	}

	public static String getTableName() {
		return TABLE_NAME;
	}
}
