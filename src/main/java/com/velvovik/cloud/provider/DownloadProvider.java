/*
 * Serves two SQLite tables, netinfo and account, through one provider authority, each reachable as
 * a whole-table URI or as that URI plus a numeric row id. Item URIs add an _id condition to the
 * caller's filter and then fall through to the whole-table case, so one table call handles both
 * forms. Query registers its cursor on the request URI, and every insert, update and delete
 * notifies that URI so observers reload. Inserts accept only whole-table URIs.
 */
package com.velvovik.cloud.provider;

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

import com.velvovik.cloud.database.DatabaseHelper;

public class DownloadProvider extends ContentProvider {
	private DatabaseHelper dbHelper;
	/**
	 * Match codes: 27 and 28 are the netinfo table and one netinfo row, 1 and 2 the account table
	 * and one account row.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI("com.velvovik.cloud.downloadprovider", "netinfo", 27);
		URI_MATCHER.addURI("com.velvovik.cloud.downloadprovider", "netinfo/#", 28);

		URI_MATCHER.addURI("com.velvovik.cloud.downloadprovider", "account", 1);
		URI_MATCHER.addURI("com.velvovik.cloud.downloadprovider", "account/#", 2);
	}

	@Override
	public boolean onCreate() {
		try {
			dbHelper = DatabaseHelper.getProvider(getContext());
			// Opening once here surfaces schema errors early; on failure the helper is closed but
			// onCreate still reports success, and each later call opens the database again through
			// getWritableDatabase.
			dbHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			if (dbHelper != null)
			{
				dbHelper.close();
			}
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder sQueryBuilder = new SQLiteQueryBuilder();
		int matchcode = URI_MATCHER.match(uri);
		switch(matchcode)
		{
			case 28:
				String rowId = uri.getPathSegments().get(1);
				if (!TextUtils.isEmpty(selection)) {
					selection += " AND";
				}
				// Example: selection name='a' on netinfo/5 becomes name='a' AND _id = 5, and a
				// null selection becomes just _id = 5.
				selection = selection == null ? "_id = " + rowId : selection + " _id = " + rowId;
				// falls through to select the table
			case 27:
				sQueryBuilder.setTables("netinfo");
				break;
			case 2:
				String id = uri.getPathSegments().get(1);
				if (!TextUtils.isEmpty(selection)) {
					selection += " AND";
				}
				selection = selection == null ? "_id = " + id : selection + " _id = " + id;
				// falls through to select the table
			case 1:
				sQueryBuilder.setTables("account");
				break;
			default:
				throw new UnsupportedOperationException("Cannot query that URI: " + uri);
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor c = sQueryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// Ties the cursor to the request URI so the notifyChange calls in the write methods reach
		// it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}
	@Override
	public Uri insert(Uri uri, ContentValues insertValues)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long rowID = 0;
		switch (URI_MATCHER.match(uri)) {
			case 27:
				if (!insertValues.containsKey("lastmodify")) {
					// netinfo rows get the current time in milliseconds as lastmodify unless the
					// caller supplied one; account inserts get no stamp.
					insertValues.put("lastmodify", Long.valueOf(System.currentTimeMillis()));
				}
				rowID = db.insert("netinfo", null, insertValues);
				break;
			case 1:
				rowID = db.insert("account", null, insertValues);
				break;
			default:
				throw new UnsupportedOperationException("Cannot insert that URI: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		// The row id from db.insert, or -1 if SQLite did not insert the row, is appended to the
		// request URI, e.g. netinfo/12.
		return Uri.parse(uri + "/" + rowID);
	}
	@Override
	public int update(Uri uri, ContentValues upValues, String where, String[] whereArgs)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (URI_MATCHER.match(uri)) {
			case 28:
				String rowId = uri.getPathSegments().get(1);
				if (!TextUtils.isEmpty(where)) {
					where += " AND";
				}
				where = where == null ? "_id = " + rowId : where + " _id = " + rowId;
				// falls through to the table update
			case 27:
				if (!upValues.containsKey("lastmodify")) {
					upValues.put("lastmodify", Long.valueOf(System.currentTimeMillis()));
				}
				int count = db.update("netinfo", upValues, where, whereArgs);
				getContext().getContentResolver().notifyChange(uri, null);
				return count;
			case 2:
				String id = uri.getPathSegments().get(1);
				if (!TextUtils.isEmpty(where)) {
					where += " AND";
				}
				where = where == null ? "_id = " + id : where + " _id = " + id;
				// falls through to the table update
			case 1:
				int accountRows = db.update("account", upValues, where, whereArgs);
				getContext().getContentResolver().notifyChange(uri, null);
				return accountRows;
		}
		// Reached for any URI the switch does not match, since that switch has no default.
		throw new UnsupportedOperationException("Cannot update that URI: " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs)
	{
		int count = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch(URI_MATCHER.match(uri)){
			case 28:
				// parseId reads the last path segment as a number, the same id that query and
				// update take from segment 1.
				long rowId = ContentUris.parseId(uri);
				if (!TextUtils.isEmpty(where)) {
					where += " AND";
				}
				where = where == null ? "_id = " + rowId : where + " _id = " + rowId;
				// falls through to the table delete
			case 27:
				count = db.delete("netinfo", where, whereArgs);
				break;
			case 2:
				long id = ContentUris.parseId(uri);
				if (!TextUtils.isEmpty(where)) {
					where += " AND";
				}
				where = where == null ? "_id = " + id : where + " _id = " + id;
				// falls through to the table delete
			case 1:
				count = db.delete("account", where, whereArgs);
				break;
			default:
				throw new UnsupportedOperationException("Cannot delete that URI: " + uri);
		}
		// Observers are notified even when no row was removed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
	@Override
	public String getType(Uri objUri)
	{
		return null;
	}
}
