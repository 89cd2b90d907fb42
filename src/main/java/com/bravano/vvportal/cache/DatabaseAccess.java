/*
 * Wraps an SQLiteOpenHelper in a reference-counted database handle, which the cache singletons
 * share. Every public method is synchronized on the instance, so opening, counting and closing
 * never interleave between threads. The write methods open the database, run one operation and
 * release it again in a finally block, so their change to the count nets to zero. The query
 * methods open but do not close, which leaves the count raised. The real open happens only when
 * the count goes from zero to one, and the real close only when it falls back to zero.
 */
package com.bravano.vvportal.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class DatabaseAccess {

    private final SQLiteOpenHelper helper;
    private SQLiteDatabase database;
    /**
     * Counts openDatabase calls not yet matched by closeDatabase.
     */
    private AtomicInteger openCount = new AtomicInteger();

    public DatabaseAccess(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    public synchronized int update(String table, ContentValues values, String whereClause, String[] whereArgs)
            throws SQLException {
        // -1 is returned when openDatabase yields null; in that case the count is released at
        // once.
        int count = -1;
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            try {
                count = db.update(table, values, whereClause, whereArgs);
            } catch (Exception e) {
                // Any failure is rewrapped as a checked java.sql.SQLException naming the table,
                // and the finally block still releases the count.
                throw new SQLException("update table " + table + " error", e);
            } finally {
                closeDatabase();
            }
        } else {
            closeDatabase();
        }

        return count;
    }

    public synchronized int delete(String table, String whereClause, String[] whereArgs) throws SQLException {
        int delete = -1;
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            try {
                delete = db.delete(table, whereClause, whereArgs);
            } catch (Exception e) {
                throw new SQLException("delete table " + table + " error", e);
            } finally {
                closeDatabase();
            }
        } else {
            closeDatabase();
        }

        return delete;
    }

    public synchronized long insert(String table, String nullColumnHack, ContentValues values) throws SQLException {
        long rowId = -1;
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            try {
                rowId = db.insert(table, nullColumnHack, values);
            } catch (Exception e) {
                throw new SQLException("insert table " + table + " error", e);
            } finally {
                closeDatabase();
            }
        } else {
            closeDatabase();
        }
        return rowId;
    }

    public synchronized Cursor rawQuery(String sql, String[] selectionArgs) {
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            // The count stays raised after returning, so a matching closeDatabase is needed once
            // the Cursor is no longer used.
            return db.rawQuery(sql, selectionArgs);
        } else {
            return null;
        }
    }

    public synchronized Cursor query(String table, String[] columns, String selection,
                                     String[] selectionArgs, String groupBy, String having,
                                     String orderBy) {
        SQLiteDatabase db = openDatabase();
        Cursor query = null;
        if (db != null) {
            query = db.query(table, columns, selection,
                    selectionArgs, groupBy, having,
                    orderBy);
        }
        return query;
    }

    // Reference counted: only the first caller actually opens the database
    public synchronized SQLiteDatabase openDatabase() {
        if (openCount.incrementAndGet() == 1) {
            try {
                database = helper.getWritableDatabase();
            } catch (RuntimeException e) {
                // Undoing the increment keeps a failed open from leaving the count at 1. Otherwise
                // later callers would skip the real open and get a null or stale handle.
                openCount.decrementAndGet();
                throw e;
            }
        }

        return database;
    }

    // The database is closed once the last caller has released it
    public synchronized void closeDatabase() {
        // Example: two callers open, giving a count of 2. The first close brings it to 1 and keeps
        // the database open; the second brings it to 0 and closes it. Extra closes that drive the
        // count negative are reset to 0, so the next open really reopens.
        if (openCount.decrementAndGet() <= 0) {
            if (database != null) {
                database.close();
            }

            openCount.set(0);
        }
    }

}
