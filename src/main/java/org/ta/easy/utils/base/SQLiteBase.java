/*
 * Opens the app's SQLite file and routes each data call to a per-table provider looked up by table
 * name in a static registry. SQLiteOpenHelper calls onCreate on a fresh file and onUpgrade when
 * the stored version differs from DATABASE_VERSION. Each of these passes the database to the
 * providers in a fixed order inside one transaction. query, insert, bulkInsert, replace, delete
 * and update all look up the provider first and throw SQLiteException for an unknown name. The
 * five writing methods also refuse providers not flagged as tables.
 */
package org.ta.easy.utils.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SQLiteBase extends SQLiteOpenHelper {

    private static final String TAG = "SQLiteBase";
    private static final String DATABASE_NAME = "taxiadmin.db";
    /**
     * SQLiteOpenHelper passes this value to onUpgrade as the new version. The providers switch on
     * that exact number; at 16 only MessagesTable has a case (it rebuilds its table), the others
     * do nothing.
     */
    private static final int DATABASE_VERSION = 16;
    /**
     * Shared by all instances and filled once at class load. The key is each provider's table
     * name, so two providers with the same name would leave only the last one registered.
     */
    private static final Map<String, SQLiteTableProvider> SCHEMA;

    static {
        SCHEMA = new ConcurrentHashMap<>();
        SCHEMA.put(ServicesTable.getTableName(), new ServicesTable());
        SCHEMA.put(UserTable.getTableName(), new UserTable());
        SCHEMA.put(MessagesTable.getTableName(), new MessagesTable());
        SCHEMA.put(AuthorityView.getTableName(), new AuthorityView());
        SCHEMA.put(SettingsTable.getTableName(), new SettingsTable());
        SCHEMA.put(CompanyTable.getTableName(), new CompanyTable());
    }

    SQLiteBase(Context context) {
        // Passing a null CursorFactory gives the default cursors. The file is not opened here,
        // only on the first getReadableDatabase or getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All six creates share one transaction: if any provider throws, setTransactionSuccessful
        // is skipped and endTransaction rolls back the tables already made.
        db.beginTransaction();
        try {
            doTableCreate(ServicesTable.getTableName(), db);
            doTableCreate(UserTable.getTableName(), db);
            doTableCreate(AuthorityView.getTableName(), db);
            doTableCreate(MessagesTable.getTableName(), db);
            doTableCreate(SettingsTable.getTableName(), db);
            doTableCreate(CompanyTable.getTableName(), db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int previous, int current) {
        // Only five providers are called here. AuthorityView is registered in SCHEMA and created
        // in onCreate but gets no upgrade step. Each provider receives the same previous/current
        // pair and decides by itself what to run.
        db.beginTransaction();
        try {
            doTableUpgrade(ServicesTable.getTableName(), db, previous, current);
            doTableUpgrade(UserTable.getTableName(), db, previous, current);
            doTableUpgrade(MessagesTable.getTableName(), db, previous, current);
            doTableUpgrade(SettingsTable.getTableName(), db, previous, current);
            doTableUpgrade(CompanyTable.getTableName(), db, previous, current);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void doTableCreate(String key, SQLiteDatabase db) {
        // Names missing from SCHEMA are skipped silently rather than failing the create or upgrade
        // transaction.
        if (SCHEMA.containsKey(key)) {
            SQLiteTableProvider s = SCHEMA.get(key);
            if (s != null) {
                s.onCreate(db);
            }
        }
    }

    private void doTableUpgrade(String key, SQLiteDatabase db, int previous, int current) {
        if (SCHEMA.containsKey(key)) {
            SQLiteTableProvider s = SCHEMA.get(key);
            if (s != null) {
                s.onUpgrade(db, previous, current);
            }
        }
    }

    public Cursor query(final String table, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        // A null table name throws NullPointerException from ConcurrentHashMap.get before the
        // SQLiteException check. Reads go to any registered provider, including ones built with
        // isTable false, because only the write methods check that flag.
        SQLiteTableProvider s = SCHEMA.get(table);
        if (s != null) {
            SQLiteDatabase db = getReadableDatabase();
            return s.query(db, projection, selection, selectionArgs, sortOrder);
        } else {
            throw new SQLiteException("No such table " + table);
        }
    }

    /**
     * Returns how many rows got a positive row id. A database error (SQLException, a key clash
     * among them) is logged and gives 0, even if some rows were already written.
     */
    public int bulkInsert(final String table, @NonNull final ContentValues[] values) {
        SQLiteTableProvider s = SCHEMA.get(table);
        int n = 0;
        if (s != null) {
            if (s.isTable()) {
                try {
                    SQLiteDatabase db = getWritableDatabase();
                    // getWritableDatabase is inside the try, so a failure to open the file for
                    // writing is also logged and reported as 0.
                    n = s.bulkInsert(db, values);
                } catch (SQLException e) {
                    Log.e(TAG, "" + e.getMessage());
                }
            } else {
                throw new SQLiteException("The action 'bulkInsert' is unacceptable on " + table);
            }
        } else {
            throw new SQLiteException("No such table " + table);
        }
        return n;
    }

    /**
     * Returns the new row id, or -1 when the provider throws SQLException (a key clash). Names
     * registered as views are rejected with SQLiteException.
     */
    public long insert(final String table, final ContentValues values) {
        SQLiteTableProvider s = SCHEMA.get(table);
        long n = -1;
        if (s != null) {
            if (s.isTable()) {
                try {
                    SQLiteDatabase db = getWritableDatabase();
                    n = s.insert(db, values);
                } catch (SQLException e) {
                    Log.e(TAG, "" + e.getMessage());
                }
            } else {
                throw new SQLiteException("The action 'insert' is unacceptable on " + table);
            }
        } else {
            throw new SQLiteException("No such table " + table);
        }
        return n;
    }

    /**
     * Unlike insert, the value after a caught SQLException is 0, not -1. A -1 returned by
     * the provider itself is passed through.
     */
    public long replace(final String table, final ContentValues values) {
        SQLiteTableProvider s = SCHEMA.get(table);
        long n = 0;
        if (s != null) {
            if (s.isTable()) {
                try {
                    SQLiteDatabase db = getWritableDatabase();
                    n = s.replace(db, values);
                } catch (SQLException e) {
                    Log.e(TAG, "" + e.getMessage());
                }
            } else {
                throw new SQLiteException("The action 'replace' is unacceptable on " + table);
            }
        } else {
            throw new SQLiteException("No such table " + table);
        }
        return n;
    }

    public int delete(final String table, final String selection, final String[] selectionArgs) {
        SQLiteTableProvider s = SCHEMA.get(table);
        if (s != null) {
            if (s.isTable()) {
                // Unlike insert and replace, delete and update have no catch, so a SQLException
                // from the database reaches the caller.
                SQLiteDatabase db = getWritableDatabase();
                return s.delete(db, selection, selectionArgs);
            } else {
                throw new SQLiteException("The action 'delete' is unacceptable on " + table);
            }
        } else {
            throw new SQLiteException("No such table " + table);
        }
    }

    public int update(final String table, final ContentValues values, final String selection,
                      final String[] selectionArgs) {
        SQLiteTableProvider s = SCHEMA.get(table);
        if (s != null) {
            if (s.isTable()) {
                SQLiteDatabase db = getWritableDatabase();
                return s.update(db, values, selection, selectionArgs);
            } else {
                throw new SQLiteException("The action 'update' is unacceptable on " + table);
            }
        } else {
            throw new SQLiteException("No such table " + table);
        }

    }

    /**
     * Static, so callers can read the schema version without opening the database.
     */
    public static int getDatabaseVersion() {
        return DATABASE_VERSION;
    }

    public long getDatabaseSize(Context context) {
        // Only the main file is measured; journal or WAL side files are not counted. File.length
        // gives 0 when the file does not exist yet, so a database that has never been opened
        // reports 0.
        File dbFile = context.getDatabasePath(DATABASE_NAME);
        return dbFile.length();
    }
}
