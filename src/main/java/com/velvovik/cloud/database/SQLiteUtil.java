/*
 * Wraps common SQLite operations behind one shared instance, offering each for both the Android
 * SQLiteDatabase and the net.sqlcipher SQLiteDatabase. Every method catches any exception, logs
 * its message at verbose level and carries on, so callers see no error: write methods return
 * nothing, and query methods return null when the call threw. Query cursors come back already
 * moved to the first row, and the caller must close them. isTableExists builds on query to look up
 * a table name in sqlite_master.
 */
package com.velvovik.cloud.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvovik.library.util.AppLog;

public class SQLiteUtil {

    private SQLiteUtil(){}

    /**
     * Holder idiom: the instance is created when SingletonHolder is first touched, and JVM class
     * initialisation runs that once even under concurrent calls.
     */
    public static SQLiteUtil getInstance(){
        return SQLiteUtil.SingletonHolder.instance;
    }

    private static class SingletonHolder{
        private static final SQLiteUtil instance = new SQLiteUtil();
    }

    /**
     * The caller supplies an open database; this class keeps no connection or state of its own.
     */
    public void execSql(String sql,SQLiteDatabase db) {
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            AppLog.logVerbose("SQLiteUtil", "execQuery:" + e.getMessage());
        }
    }

    /**
     * The row id returned by insert is discarded, so callers cannot tell whether a row was added.
     */
    public void insert(String table, String nullColumnHack, ContentValues values, SQLiteDatabase db) {
        try {
            db.insert(table, nullColumnHack, values);
        } catch (Exception e) {
            AppLog.logVerbose("SQLiteUtil", "insert:" + e.getMessage());
        }
    }

    public void insert(String table, String nullColumnHack, ContentValues values, net.sqlcipher.database.SQLiteDatabase db) {
        try {
            db.insert(table, nullColumnHack, values);
        } catch (Exception e) {
            AppLog.logVerbose("SQLiteUtil", "insert:" + e.getMessage());
        }
    }

    /**
     * The count of deleted rows is discarded as well.
     */
    public void delete(String table, String whereClause, String[] whereArgs, SQLiteDatabase db) {
        try {
            db.delete(table, whereClause, whereArgs);
        } catch (Exception e) {
            AppLog.logVerbose("SQLiteUtil", "delete:" + e.getMessage());
        }
    }

    public void delete(String table, String whereClause, String[] whereArgs, net.sqlcipher.database.SQLiteDatabase db) {
        try {
            db.delete(table, whereClause, whereArgs);
        } catch (Exception e) {
            AppLog.logVerbose("SQLiteUtil", "delete:" + e.getMessage());
        }
    }

    /**
     * The count of updated rows is not returned either.
     */
    public void update(String table, ContentValues values, String whereClause, String[] whereArgs, SQLiteDatabase db) {
        try {
            db.update(table, values, whereClause, whereArgs);
        } catch (Exception e) {
            AppLog.logVerbose("SQLiteUtil", "upate:" + e.getMessage());
        }
    }

    public void update(String table, ContentValues values, String whereClause, String[] whereArgs, net.sqlcipher.database.SQLiteDatabase db) {
        try {
            db.update(table, values, whereClause, whereArgs);
        } catch (Exception e) {
            AppLog.logVerbose("SQLiteUtil", "upate:" + e.getMessage());
        }
    }

    /**
     * Parameter order differs from SQLiteDatabase.query: limit comes before db, then orderBy and
     * groupBy, and having is always null. Passing columns as null selects every column.
     */
    public Cursor query(String table, String columns[], String selection, String[] selectionArgs, String limit, SQLiteDatabase db, String orderBy, String groupBy) {
        Cursor cursor = null;
        try {
            cursor = db.query(table, columns, selection, selectionArgs, groupBy, null, orderBy, limit);
            // Positions the cursor so callers can read the first row directly; on an empty result
            // moveToFirst returns false, so callers should check getCount before reading.
            cursor.moveToFirst();
        } catch (Exception e) {
            AppLog.logVerbose("SQLiteUtil", "openQuery:" + e.getMessage());
        }
        return cursor;
    }

    public Cursor query(String table, String columns[], String selection, String[] selectionArgs, String limit, net.sqlcipher.database.SQLiteDatabase db, String orderBy, String groupBy) {
        Cursor cursor = null;
        try {
            cursor = db.query(table, columns, selection, selectionArgs, groupBy, null, orderBy, limit);
            cursor.moveToFirst();
        } catch (Exception e) {
            AppLog.logVerbose("SQLiteUtil", "openQuery:" + e.getMessage());
        }
        return cursor;
    }

    /**
     * selectionArgs bind to the ? placeholders in sql; if the call throws, null is returned.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs, SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, selectionArgs);
            cursor.moveToFirst();
        } catch (Exception e) {
            AppLog.logVerbose("SQLiteUtil", "openRawQuery:" + e.getMessage());
        }
        return cursor;
    }

    public Cursor rawQuery(String sql, String[] selectionArgs, net.sqlcipher.database.SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, selectionArgs);
            cursor.moveToFirst();
        } catch (Exception e) {
            AppLog.logVerbose("SQLiteUtil", "openRawQuery:" + e.getMessage());
        }
        return cursor;
    }

    /**
     * Looks up tbl_name in sqlite_master with the name bound as an argument and a limit of "1", so
     * the count is 0 or 1. A null cursor from a failed query counts as 0 and gives false, and the
     * cursor is closed here before returning.
     */
    public boolean isTableExists(String tableName, net.sqlcipher.database.SQLiteDatabase db) {
        Cursor cursor = query("sqlite_master"     //table
                , null     //columns
                , "(tbl_name=?)"     //selection
                , new String[]{tableName}
                , "1"     //limit
                , db     //db
                , null
                , null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count > 0 ? true : false;
    }
}
