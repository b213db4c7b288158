/*
 * Creates the services table, keyed by srv_id, and names its columns for callers. Its upgrade step
 * only logs for versions 0 to 2 and changes nothing.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public final class ServicesTable extends SQLiteTableProvider {

    protected static final String TABLE_NAME = "services";
    private static String TAG = ServicesTable.class.getSimpleName();

    private static final String TRIGGER = "prevent_duplicate_keys";

    ServicesTable() {
        super(TABLE_NAME, true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // srv_id is declared INTEGER PRIMARY KEY, so in SQLite it becomes an alias of rowid, and
        // Columns.ROWID and Columns.ID read the same value. IF NOT EXISTS keeps a second call from
        // failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] ("
                + "[" + Columns.ID + "] INTEGER NOT NULL PRIMARY KEY UNIQUE,"
                + "[" + Columns.PROTOCOL + "] CHAR (8) NOT NULL,"
                + "[" + Columns.IP + "] TEXT NOT NULL,"
                + "[" + Columns.FORMAT + "] CHAR(5) NOT NULL,"
                + "[" + Columns.DETAIL + "] CHAR(6) NOT NULL);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The switch tests only the target version, not the old one, so an upgrade from 1 to 16
        // and one from 15 to 16 take the same default branch.
        switch (newVersion) {
            case 0:
            case 1:
                Log.i(TAG, "Database version 1 or less is not updatable.");
                break;
            case 2:
                Log.i(TAG, "Database version 2 or less is not updatable.");
                break;
            default:
                break;
        }
    }

    public interface Columns {
        /**
         * Rowid field.
         * Поле rowid.
         */
        String ROWID = "rowid";
        /**
         * Protocol.
         * Протокол.
         */
        String PROTOCOL = "web";
        /**
         * IP.
         * IP.
         */
        String IP = "srv_ip";
        /**
         * Format.
         * Формат.
         */
        String FORMAT = "srv_f";
        /**
         * Details.
         * Детали.
         */
        String DETAIL = "srv_info";
        /**
         * ID.
         * ИД.
         */
        String ID = "srv_id";
    }

    public static String getTableName() {
        return TABLE_NAME;
    }
}
