/*
 * Exposes two SQLite tables, netinfo and account, through a content provider. The static
 * UriMatcher maps either a bare table path or a table path with a numeric row id onto one of four
 * codes. Each CRUD method switches on that code to pick the table and, for id URIs, joins an _id
 * condition onto the caller's selection. Every method uses the DatabaseHelper assigned in
 * onCreate. Insert, update and delete notify observers of the request URI, and query registers
 * that same URI on the returned cursor.
 */
package com.velvovik.cloud;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.velvovik.library.db.DatabaseHelper;
import com.velvovik.library.db.DownloadContract;

public class DownloadProvider extends ContentProvider {
    /**
     * Codes returned by uriMatcher; they only need to differ from each other and from
     * UriMatcher.NO_MATCH.
     */
    private static final int MATCH_ACCOUNT = 1;
    private static final int MATCH_ACCOUNT_ID = 2;
    private static final int MATCH_NETINFO = 27;
    private static final int MATCH_NETINFO_ID = 28;

    /**
     * Assigned in onCreate and shared by every request method.
     */
    private DatabaseHelper dbHelper;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The # wildcard matches only a numeric segment, so netinfo/7 gives MATCH_NETINFO_ID while
        // netinfo/abc matches nothing and falls into each method's default branch.
        uriMatcher.addURI(DownloadContract.AUTHORITY, "netinfo", MATCH_NETINFO);
        uriMatcher.addURI(DownloadContract.AUTHORITY, "netinfo/#", MATCH_NETINFO_ID);
        uriMatcher.addURI(DownloadContract.AUTHORITY, "account", MATCH_ACCOUNT);
        uriMatcher.addURI(DownloadContract.AUTHORITY, "account/#", MATCH_ACCOUNT_ID);
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rows = 0;
        switch (uriMatcher.match(uri)) {
            case MATCH_NETINFO:
                rows = db.delete("netinfo", s, strings);
                break;
            case MATCH_NETINFO_ID:
                // The caller's selection, if any, is ANDed with the id from the URI: selection
                // "size > 0" with netinfo/5 gives "size > 0 AND _id = 5", and an empty selection
                // gives " _id = 5".
                String extraSel = "";
                if (!TextUtils.isEmpty(s)) {
                    extraSel = s + " AND";
                }
                rows = db.delete("netinfo", extraSel + " " + "_id" + " = " + ContentUris.parseId(uri), strings);
                break;
            case MATCH_ACCOUNT:
                rows = db.delete("account", s, strings);
                break;
            case MATCH_ACCOUNT_ID:
                String extraSel2 = "";
                if (!TextUtils.isEmpty(s)) {
                    extraSel2 = s + " AND";
                }
                rows = db.delete("account", extraSel2 + " " + "_id" + " = " + ContentUris.parseId(uri), strings);
                break;
            default:
                throw new UnsupportedOperationException("Cannot delete that URI: " + uri);
        }
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long matchRow = 0;
        switch (uriMatcher.match(uri)) {
            case MATCH_NETINFO:
                // Only netinfo rows get a lastmodify timestamp in epoch milliseconds, and only
                // when the caller did not set one; account rows are stored exactly as given.
                if (!contentValues.containsKey("lastmodify")) {
                    contentValues.put("lastmodify", System.currentTimeMillis());
                }
                matchRow = db.insert("netinfo", null, contentValues);
                break;
            case MATCH_ACCOUNT:
                matchRow = db.insert("account", null, contentValues);
                break;
            default:
                throw new UnsupportedOperationException("Cannot insert that URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // The appended id is whatever SQLiteDatabase.insert returned, which is -1 when the insert
        // fails, so a failure yields a URI such as account/-1 rather than null.
        return Uri.parse(uri + "/" + matchRow);
    }

    @Override
    public boolean onCreate() {

        // Opening a writable database here creates or upgrades the schema at startup; a
        // SQLiteException is printed and the helper closed, and true is returned either way.
        try {
            dbHelper = DatabaseHelper.getInstance(super.getContext());
            dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            e.printStackTrace();
            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1) {
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // extraSel stays empty for table URIs; for id URIs it holds the _id condition, and a
        // non-empty caller selection gets " AND " appended so the two can be concatenated below.
        String extraSel = "";
        switch (uriMatcher.match(uri)) {
            case MATCH_NETINFO:
                qb.setTables("netinfo");
                break;
            case MATCH_NETINFO_ID:
                if (!TextUtils.isEmpty(s)) {
                    s = s + " AND ";
                }
                // Index 1 is the numeric id, because the matcher accepted exactly two segments:
                // table name, then #.
                extraSel = "_id" + " = " + uri.getPathSegments().get(1);
                qb.setTables("netinfo");
                break;
            case MATCH_ACCOUNT:
                qb.setTables("account");
                break;
            case MATCH_ACCOUNT_ID:
                if (!TextUtils.isEmpty(s)) {
                    s = s + " AND ";
                }
                extraSel = "_id" + " = " + uri.getPathSegments().get(1);
                qb.setTables("account");
                break;
            default:
                throw new UnsupportedOperationException("Cannot query that URI: " + uri);
        }

        // Example: account/3 with s "name = ?" gives "name = ? AND _id = 3", and with s null gives
        // "_id = 3"; for table URIs where is s unchanged, or empty when s is null.
        String where;
        if (s == null) {
            where = extraSel;
        } else {
            where = s + extraSel;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor returnCursor = qb.query(db, strings, where, strings1, null, null, s1);
        // Registering the request URI lets observers of the cursor re-query when insert, update or
        // delete calls notifyChange on that URI.
        returnCursor.setNotificationUri(getContext().getContentResolver(), uri);

        return returnCursor;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int numInserted = 0;
        String extraSel = "";

        String table;

        // netinfo URIs leave the switch and reach the shared update below, which stamps
        // lastmodify; account URIs update and return inside the switch, so their rows are never
        // stamped.
        switch (uriMatcher.match(uri)) {
            case MATCH_NETINFO:
                table = "netinfo";
                extraSel = selection;
                break;
            case MATCH_NETINFO_ID:
                // Same joining rule as query: selection "state = 1" with netinfo/9 becomes "state
                // = 1 AND _id = 9"; a null selection leaves just "_id = 9".
                if (!TextUtils.isEmpty(selection)) {
                    selection = selection + " AND ";
                }
                table = "netinfo";
                extraSel = "_id" + " = " + uri.getPathSegments().get(1);
                if (selection != null) {
                    extraSel = selection + extraSel;
                }

                break;
            case MATCH_ACCOUNT:

                numInserted = db.update("account", contentValues, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);

                return numInserted;
            case MATCH_ACCOUNT_ID:
                if (!TextUtils.isEmpty(selection)) {
                    selection = selection + " AND ";
                }
                table = "account";
                extraSel = "_id" + " = " + uri.getPathSegments().get(1);
                if (selection != null) {
                    extraSel = selection + extraSel;
                }

                numInserted = db.update(table, contentValues, extraSel, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);

                return numInserted;
            default:
                throw new UnsupportedOperationException("Cannot update that URI: " + uri);
        }

        // Reached only for netinfo URIs; the current time in milliseconds is added unless the
        // caller already set lastmodify.
        if (!contentValues.containsKey("lastmodify")) {
            contentValues.put("lastmodify", System.currentTimeMillis());
        }
        numInserted = db.update(table, contentValues, extraSel, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);

        return numInserted;
    }
}
