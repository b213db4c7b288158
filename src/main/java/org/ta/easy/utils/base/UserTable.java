/*
 * Creates the user table, keyed by srv_id with a required phone column, and exposes its column
 * names. Its upgrade step logs for versions 0 to 2 and alters nothing.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class UserTable extends SQLiteTableProvider {

    /**
     * The name is also the key under which SQLiteBase registers this provider and the string
     * callers pass as table.
     */
    protected static final String TABLE_NAME = "user";
    private static String TAG = UserTable.class.getSimpleName();

    private static final String TRIGGER = "prevent_duplicate_keys";

    UserTable() {
        super(TABLE_NAME, true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because srv_id is INTEGER PRIMARY KEY it doubles as rowid, so an insert without srv_id
        // gets the next rowid. phone is the only other NOT NULL column, so rows lacking it fail.
        db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] ("
                + "[" + Columns.ID + "] INTEGER NOT NULL PRIMARY KEY UNIQUE,"
                + "[" + Columns.FNAME + "] TEXT,"
                + "[" + Columns.LNAME + "] TEXT,"
                + "[" + Columns.EMAIL + "] TEXT,"
                + "[" + Columns.PHONE + "] TEXT NOT NULL,"
                + "[" + Columns.CODE + "] CHAR(8));");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions 0 and 1 share one log line through the empty case 0. Every other target,
        // including the current 16, takes the silent default.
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
         * ID.
         * ИД.
         */
        String ID = "srv_id";
        /**
         * First name.
         * Имя.
         */
        String FNAME = "fname";
        /**
         * Last name.
         * Фамилия.
         */
        String LNAME = "lname";
        /**
         * Email.
         * E-mail.
         */
        String EMAIL = "email";
        /**
         * Phone.
         * Телефон.
         */
        String PHONE = "phone";
        /**
         * Code.
         * Код.
         */
        String CODE = "code";
    }

    public static String getTableName() {
        return TABLE_NAME;
    }
}
