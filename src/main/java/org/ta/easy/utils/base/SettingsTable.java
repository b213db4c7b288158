/*
 * Defines a settings store with one row per type string and a JSON text column, and rebuilds that
 * table during upgrades to versions 9 and 11. getProjection gives the single JSON column for
 * queries.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SettingsTable extends SQLiteTableProvider {

    protected static final String TABLE_NAME = "settings";
    private static String TAG = SettingsTable.class.getSimpleName();

    private static final String TRIGGER = "prevent_duplicate_keys";

    SettingsTable() {
        super(TABLE_NAME, true);
    }

    /**
     * Returns a fresh array on each call, so a caller may change it without affecting others.
     */
    public static String[] getProjection() {
        return new String[]{Columns.JSON};
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] ("
                + "[" + Columns.TYPE + "] CHAR (10) NOT NULL UNIQUE,"
                + "[" + Columns.JSON + "] TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each case drops or creates by target version alone. Whenever 9 or 11 is the target, the
        // table's rows are discarded regardless of the old version.
        switch (newVersion) {
            case 0:
            case 1:
                Log.i(TAG, "Database version 1 or less is not updatable.");
                // falls through to the version 7 table creation
            case 7:
                db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] ("
                        + "[" + Columns.ID + "]  INTEGER PRIMARY KEY NOT NULL UNIQUE,"
                        + "[" + Columns.JSON + "] TEXT);");
                break;
            case 9:
                // This first DROP has no IF EXISTS, so it needs the table to be present; otherwise
                // execSQL throws and SQLiteBase rolls back the whole upgrade. The statements after
                // it end at the same TYPE/JSON schema that onCreate builds.
                db.execSQL("DROP TABLE " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] ("
                        + "[" + Columns.ID + "]  INTEGER PRIMARY KEY NOT NULL UNIQUE,"
                        + "[" + Columns.TYPE + "] CHAR (10) NOT NULL ,"
                        + "[" + Columns.JSON + "] TEXT);");
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] ("
                        + "[" + Columns.TYPE + "] CHAR (10) NOT NULL UNIQUE,"
                        + "[" + Columns.JSON + "] TEXT);");
                break;
            case 11:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] ("
                        + "[" + Columns.TYPE + "] CHAR (10) NOT NULL UNIQUE,"
                        + "[" + Columns.JSON + "] TEXT);");
                break;
            default:
                break;
        }
    }

    public static String getTableName() {
        return TABLE_NAME;
    }

    public interface Columns {
        /**
         * Rowid field.
         * Поле rowid.
         */
        String ROWID = "rowid";
        /**
         * ID, deprecated.
         */
        @Deprecated
        String ID = "srv_id";
        /**
         * JSON data.
         * JSON данные.
         */
        String JSON = "title";
        /**
         * Type data.
         * Тип данных.
         */
        String TYPE = "val";
    }
}
