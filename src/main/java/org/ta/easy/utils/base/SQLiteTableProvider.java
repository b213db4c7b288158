/*
 * Base for the per-table providers. It holds the table name and whether writes are allowed, and
 * implements query, insert, replace, bulkInsert, delete and update as direct SQLiteDatabase calls
 * on that name. Subclasses add only the schema steps, onCreate and onUpgrade, and SQLiteBase
 * passes in the open database for each call.
 */
package org.ta.easy.utils.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;


/**
 * Implements the processing of create and update of tables in the database.
 *
 * Реалзует обработку создания и обновления таблиц базы-данных.
 */

abstract class SQLiteTableProvider implements BaseColumns {

    private final String TAG = SQLiteTableProvider.class.getSimpleName();
    private final String mName;
    private final boolean mIsTable;
    static final String GLOB_TABLES_ID = "_id";
    static final String GLOB_TABLES_ROWID = "rowid";

    SQLiteTableProvider(final String name, final boolean isTable) {
        mName = name;
        mIsTable = isTable;
    }

    boolean isTable() {
        return mIsTable;
    }

    public String getName() {
        return mName;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    Cursor query(SQLiteDatabase db, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(mName, projection, selection, selectionArgs, null, null, sortOrder);
    }

    long insert(SQLiteDatabase db, ContentValues values) throws SQLException {
        // CONFLICT_FAIL makes a constraint clash throw SQLiteConstraintException, a SQLException,
        // instead of returning -1. GLOB_TABLES_ID is the column set to NULL if values is empty.
        return db.insertWithOnConflict(mName, GLOB_TABLES_ID, values, SQLiteDatabase.CONFLICT_FAIL);
    }

    long replace(SQLiteDatabase db, ContentValues values) throws SQLException {
        return db.replace(mName, GLOB_TABLES_ID, values);
    }

    int bulkInsert(SQLiteDatabase db, ContentValues[] values) throws SQLException {
        // Runs without its own transaction, so rows inserted before a throwing row stay written. A
        // row counts only when its new row id is above 0.
        int n = 0;
        for (ContentValues v : values) {
            if (insert(db, v) > 0) {
                n++;
            }
        }
        return n;
    }

    public int delete(SQLiteDatabase db, String selection, String[] selectionArgs) {
        return db.delete(mName, selection, selectionArgs);
    }

    public int update(SQLiteDatabase db, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(mName, values, selection, selectionArgs);
    }
}
