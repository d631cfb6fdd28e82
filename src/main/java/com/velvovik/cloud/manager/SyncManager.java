/*
 * Keeps a SQLite table, file_sync, of local media files found for folder sync, and queues each new
 * or changed file for upload. addSyncFilesToDb reads the sync mount id and folder list from
 * VelvovikConfig, then asks the video, image and audio providers for items newer than a cached
 * dateline and passes each one to saveSyncRecord. saveSyncRecord skips a file whose stored size
 * and date still match; otherwise it updates or inserts the row and calls
 * FileDataBaseManager.addUploadFile. The newest dateline is read once from the table and cached in
 * mDateline, and SYNC_ROOT_PATH is filled lazily from the config.
 */
package com.velvovik.cloud.manager;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.database.DatabaseHelper;
import com.velvovik.cloud.database.SQLiteUtil;
import com.velvovik.cloud.provider.AudioFileLoader;
import com.velvovik.cloud.provider.ImageProvider;
import com.velvovik.cloud.provider.VideoProvider;
import com.velvovik.library.AppController;
import com.velvovik.library.data.MediaItem;
import com.velvovik.library.data.ImageItem;
import com.velvovik.library.util.AppLog;

import java.util.List;

public class SyncManager {
	/**
	 * A value of 0 means "not loaded". While the table is empty, getDateline queries again on
	 * every call.
	 */
	private static long mDateline = 0;

	/**
	 * Public and mutable. An empty value makes getRootPath reload it from the config.
	 */
	public static String SYNC_ROOT_PATH = "";

	/**
	 * Returns an open cursor over at most one row whose uripath equals uri, and the caller must
	 * close it. The query may also return null.
	 */
	public static Cursor queryByUri(String uri){
		DatabaseHelper database_helper = DatabaseHelper.getFileSync(AppController.getInstance());
		SQLiteDatabase sqliteDatabase = database_helper.getReadableDatabase();
		SQLiteUtil sqliteUtil = SQLiteUtil.getInstance();
		String[] fields = null;
		// sqlEscapeString quotes the value, so quote characters in a path stay part of the
		// literal. String.valueOf turns a null uri into the text "null".
		String selection = "uripath=" + DatabaseUtils.sqlEscapeString(String.valueOf(uri));
		String sortOrder = null;
		String limit = "1";

		return sqliteUtil.query("file_sync", fields, selection, null, limit, sqliteDatabase, sortOrder, null);
	}
	
	/**
	 * Sorting by dateline descending with limit 1 yields the largest stored dateline. It returns 0
	 * when the query returns null or the table is empty.
	 */
	public static long queryLatestDateline(){
		DatabaseHelper database_helper = DatabaseHelper.getFileSync(AppController.getInstance());
		SQLiteDatabase sqliteDatabase = database_helper.getReadableDatabase();
		SQLiteUtil sqliteUtil = SQLiteUtil.getInstance();
		String[] fields = new String[]{"dateline"};
		String selection = null;
		String sortOrder = "dateline DESC";
		String limit = "1";

		Cursor cursor = sqliteUtil.query("file_sync", fields, selection, null, limit, sqliteDatabase, sortOrder, null);
		
		if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()){
            // The column is read with getInt, so stored datelines must fit in an int.
            long dateline = cursor.getInt(cursor.getColumnIndexOrThrow("dateline"));
            cursor.close();
            return dateline;
		}
		
		if(cursor != null) cursor.close();
		
		return 0;
	}
	
	/**
	 * The status is written as a number and the uri is escaped, matching the rows that
	 * saveSyncRecord creates.
	 */
	public static void updateStatus(String uri,int status){
		DatabaseHelper database_helper = DatabaseHelper.getFileSync(AppController.getInstance());
		SQLiteDatabase sqliteDatabase = database_helper.getWritableDatabase();
		SQLiteUtil.getInstance().execSql("UPDATE file_sync SET status="+ status + " WHERE uripath="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(uri)), sqliteDatabase);
	}
	
    /**
     * Loads lazily. If the config also returns an empty path, the config is read again on every
     * call.
     */
    public static String getRootPath() {
        if (TextUtils.isEmpty(SYNC_ROOT_PATH)) {
            SYNC_ROOT_PATH = VelvovikConfig.getSyncPath();
        }
        return SYNC_ROOT_PATH;
    }
	
	/**
	 * A null uri returns before any database access. Every path that writes a row also queues the
	 * file for upload, so an unchanged file is neither rewritten nor queued again.
	 */
	public static void saveSyncRecord(
		String path,
		String uri,
		String fileDate,
		long fileSize,
		long dateline,
        int libraryId
    ) {
        if (uri == null) {
            return;
        }

        AppLog.logTrace("addSyncInfo:" + uri);
        Cursor cursor = queryByUri(uri);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				// Columns are read by position: index 5 as the size and index 4 as the date, which
				// relies on the column order of file_sync. For a stored size of 1024 and date
				// "100", a call with 1024 and "100" returns; the same happens with 1024 and a null
				// date. A call with 2048 updates the row and queues an upload.
				if (cursor.getLong(5) == fileSize) {
					String exsitFileDate = cursor.getString(4);
					if (fileDate != null) {
						if (exsitFileDate.equals(fileDate)) {
							cursor.close();
							return;
						}
					} else {
						cursor.close();
						return;
					}
				}
				cursor.close();
				DatabaseHelper database_helper = DatabaseHelper.getFileSync(AppController.getInstance());
				SQLiteDatabase sqliteDatabase = database_helper.getWritableDatabase();
				// The update changes only path, date, size and dateline; the row's status is left
				// as it was.
				SQLiteUtil.getInstance().execSql("UPDATE file_sync SET path="
						+ DatabaseUtils.sqlEscapeString(String.valueOf(path)) + ", filedate="
						+ DatabaseUtils.sqlEscapeString(String.valueOf(fileDate)) + ",filesize=" + fileSize
						+ ",dateline=" + dateline + " WHERE uripath="
						+ DatabaseUtils.sqlEscapeString(uri), sqliteDatabase);

                // The file is queued for upload to libraryId under the sync path with a trailing
                // "/".
                Uri uri_file = Uri.fromFile(new java.io.File(uri));
                FileDataBaseManager.getInstance().addUploadFile(
                    AppController.getInstance(),
                    uri_file,
                    libraryId,
                    VelvovikConfig.getSyncPath() + "/",
                    true,
                    dateline,
                    ""
                );
			} else  {
				cursor.close();
				DatabaseHelper database_helper = DatabaseHelper.getFileSync(AppController.getInstance());
				SQLiteDatabase sqliteDatabase = database_helper.getWritableDatabase();
				// New rows start with status 0. A null fileDate or path is stored as the text
				// "null".
				SQLiteUtil.getInstance().execSql(
						"INSERT INTO file_sync (uripath,path,filedate,filesize,status,dateline) "
								+ "VALUES (" + DatabaseUtils.sqlEscapeString(uri) + ","
								+ DatabaseUtils.sqlEscapeString(String.valueOf(path)) + ","
								+ DatabaseUtils.sqlEscapeString(String.valueOf(fileDate)) + "," + fileSize + "" +
                                ",0," + dateline + ")", sqliteDatabase);

                Uri uri_file = Uri.fromFile(new java.io.File(uri));
                FileDataBaseManager.getInstance().addUploadFile(
                    AppController.getInstance(),
                    uri_file,
                    libraryId,
                    VelvovikConfig.getSyncPath() + "/",
                    true,
                    dateline,
                    ""
                );
			}
		} else {
			// When the lookup cursor is null, no existing row can be checked, so a row is inserted
			// directly.
			DatabaseHelper database_helper = DatabaseHelper.getFileSync(AppController.getInstance());
			SQLiteDatabase sqliteDatabase = database_helper.getWritableDatabase();

			SQLiteUtil.getInstance().execSql(
					"INSERT INTO file_sync (uripath,path,filedate,filesize,status,dateline) "
							+ "VALUES (" + DatabaseUtils.sqlEscapeString(uri) + ","
							+ DatabaseUtils.sqlEscapeString(String.valueOf(path)) + ","
							+ DatabaseUtils.sqlEscapeString(String.valueOf(fileDate)) + "," + fileSize + "" +
                            ",0," + dateline + ")", sqliteDatabase);

            Uri uri_file = Uri.fromFile(new java.io.File(uri));
            FileDataBaseManager.getInstance().addUploadFile(
                AppController.getInstance(),
                uri_file,
                libraryId,
                VelvovikConfig.getSyncPath() + "/",
                true,
                dateline,
                ""
            );
		}

	}

	
	/**
	 * Caches the table's newest dateline after the first non-zero read. addSyncFilesToDb can later
	 * overwrite the cached value.
	 */
	public static long getDateline() {
		if (mDateline == 0) {
			mDateline = queryLatestDateline();
		}
		return mDateline;
	}
	
	@SuppressWarnings("unused")
	public static void addSyncFilesToDb(){
        try {
            AppController appController = AppController.getInstance();
            int mountId = VelvovikConfig.getSyncMountId(appController);
            if (mountId <= 0) {
                return;
            }
            String dirs = VelvovikConfig.getSyncDirs(appController);

            AppLog.logTrace("addSyncFileToDB:" + mountId + ":" + dirs);
            if (dirs == null || dirs.length() == 0) {
                return;
            }
            // The folder list is passed whole, with ":" as its separator, to each provider.
            final String splitStr = ":";

            if(VelvovikConfig.getSyncFlag(appController, "SyncMovie")) {
                VideoProvider videoProvider = new VideoProvider(appController);
                @SuppressWarnings("unchecked")
                List<MediaItem> media_dataList = (List<MediaItem>) videoProvider.fetch(dirs, splitStr, getDateline());
                if (media_dataList != null && !media_dataList.isEmpty()) {
                    for (MediaItem m : media_dataList) {
                        // Sync is checked before each item. Turning it off stops this media type
                        // with break, but the image and audio steps still run.
                        if (!VelvovikConfig.isSynced(appController)) {
                            break;
                        }
                        // The modification time is stored both as the date string and as the
                        // dateline.
                        SyncManager.saveSyncRecord(getRootPath(), m.getFullPath(), String.valueOf(m.getDateModified()), m.getSize(), m.getDateModified(), mountId);
                    }
                }
            }

            if (VelvovikConfig.getSyncFlag(appController, "SyncImage")) {
                AppLog.logTrace("SP_SYNC_KEY_IMAGE:true");
                ImageProvider imageProvider = new ImageProvider(appController);
                @SuppressWarnings("unchecked")
                List<ImageItem> media_dataList = (List<ImageItem>) imageProvider.fetch(dirs, splitStr, getDateline());
                if (media_dataList != null && !media_dataList.isEmpty()) {
                    for (ImageItem m : media_dataList) {
                        if (!VelvovikConfig.isSynced(appController)) {
                            break;
                        }
                        SyncManager.saveSyncRecord(getRootPath(), m.getUri(), m.getFileDate(), m.getFileSize(), m.getDateline(), mountId);
                    }
                    // Takes the first item as the newest dateline, assuming queryMedia returns
                    // items newest first. It is set only when sync is still on after the loop.
                    if (VelvovikConfig.isSynced(appController)) {
                        mDateline = media_dataList.get(0).getDateline();
                    }
                    AppLog.logTrace("mDateline:" + mDateline);
                }
            }

            if (VelvovikConfig.getSyncFlag(appController, "SyncMusic")) {
                AudioFileLoader audioFileLoader = new AudioFileLoader(appController);
                @SuppressWarnings("unchecked")
                List<MediaItem> media_dataList = (List<MediaItem>) audioFileLoader.fetch(dirs, splitStr, getDateline());
                if (media_dataList != null && !media_dataList.isEmpty()) {
                    for (MediaItem m : media_dataList) {
                        if (!VelvovikConfig.isSynced(appController)) {
                            // Unlike the other loops, this return exits the method, so
                            // addUploadingFiles is skipped when sync is turned off during the
                            // audio pass.
                            return;
                        }
                        SyncManager.saveSyncRecord(getRootPath(), m.getFullPath(), String.valueOf(m.getDateModified()), m.getSize(), m.getDateModified(), mountId);
                    }
                }
            }
            // Reached only when every enabled media type has finished without the early return in
            // the audio loop.
            FileDataBaseManager.getInstance().addUploadingFiles();
        } catch(Exception e) {
            AppLog.logDebug("SyncManager", "addSyncFileToDB(): error:" + e.getMessage());
        }
	}
}
