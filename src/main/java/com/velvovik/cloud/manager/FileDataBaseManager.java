/*
 * Keeps a per-mount SQLite table, compare_sync, that mirrors one library's file tree along with
 * each entry's sync state, and drives uploads from it. Most methods that open a mount's database
 * first take that mount's lock from UserLockHolder. Reads, merges and state changes for one mount
 * therefore run one at a time, while different mounts can proceed in parallel. Folder listings
 * come in through addFileList, which diffs them against the stored rows. Local files come in
 * through addUploadFile, get a row from saveFile, and are later picked up in batches by
 * addUploadingFiles, which calls the cloud API and writes results back with setSyncedWithUuid or
 * updateActLast. Status values are stored as ordinals of DatabaseContract.FileState, so every
 * filter and write here depends on that enum's declaration order.
 */
package com.velvovik.cloud.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.AccountInfoData;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.FileOperationResult;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.database.DatabaseContract;
import com.velvovik.cloud.database.DatabaseHelper;
import com.velvovik.cloud.database.SQLiteUtil;
import com.velvovik.cloud.util.CacheStorage;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.AppController;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.FileUtils;
import com.velvovik.library.util.TextFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Process-wide singleton. Apart from the constant projection it holds no state of its own, so all
 * coordination comes from the per-mount locks and the databases themselves.
 */
public class FileDataBaseManager {

    /**
     * Projection used by most queries here. Readers fetch values by position: 0 path, 2 dir, 3
     * filehash, 4 filesize, 6 lasttime, 10 status, 14 filename, 15 type, 16 file_url, 17
     * photo_dateline, 18 lock, 19 property and 20 favorites. Reordering or inserting an entry
     * shifts every cursor.getX(n) call below.
     */
    static private final String[] COLUMNS = new String[]{
            "path",
            "parent",
            "dir",
            "filehash",
            "filesize",
            "uuidhash",
            "lasttime",
            "lastid",
            "lastname",
            "version",
            "status",
            "creatorid",
            "creatortime",
            "creatorname",
            "filename",
            "type",
            "file_url",
            "photo_dateline",
            "lock",
            "property",
            "favorites"
    };

    /**
     * Initialization-on-demand holder. The JVM builds INSTANCE the first time getInstance touches
     * Holder, and class initialization guarantees it is built once even if several threads call at
     * the same moment.
     */
    private static class Holder {
        private static final FileDataBaseManager INSTANCE = new FileDataBaseManager();
    }

    /**
     * Private so that getInstance stays the only way to obtain the manager.
     */
    private FileDataBaseManager() {

    }

    public static FileDataBaseManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Lists the rows whose parent column equals parentPath and skips rows marked DISKDELETE. When
     * mediaJobNeed is false it also hides rows in ADDED_UPLOAD_QUEUE or UPLOADING. No ORDER BY is
     * passed, so rows come back in the table's natural order. If the database is unavailable or
     * the query yields null, the result is an empty list, never null.
     */
    public ArrayList<FileItem2> getFilesByParent(String parentPath, int mountId, boolean mediaJobNeed) {
        // Monitors are reentrant, which addFileList relies on: it already holds this same lock
        // when it calls this method. Holding the lock across the loop also keeps other writers for
        // the mount from changing rows mid-read.
        synchronized (UserLockHolder.getUserLock(mountId).getLock()) {
            // Read once, so that each row's last editor can be compared with the signed-in member.
            int loginMemberId = CloudApi.getInstance().getMemberId();
            SQLiteDatabase database = DatabaseHelper.getCompare(AppController.getInstance(),
                    mountId).getReadableDatabase();

            ArrayList<FileItem2> fileItemArrayList = new ArrayList<FileItem2>();

            if (database != null && database.isOpen()) {
                // Only parentPath is a bind argument; the status filter is built by concatenating
                // enum ordinals. With mediaJobNeed true the clause is just the parent match plus
                // status!=DISKDELETE. With false, two more status!= terms are appended for the
                // queued and uploading states.
                Cursor cursor = SQLiteUtil.getInstance().query("compare_sync", COLUMNS,
                        "parent= ? AND status!=" + DatabaseContract.FileState.DISKDELETE.ordinal()
                                + (mediaJobNeed ? "" : (" AND status!=" + DatabaseContract.FileState.ADDED_UPLOAD_QUEUE.ordinal() +
                                " AND status!=" + DatabaseContract.FileState.UPLOADING.ordinal())), new String[]{parentPath}, null, database, null, null);
                // A null cursor leads to an empty list, the same as when no rows match.
                if (cursor == null) {
                    return fileItemArrayList;
                }

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    FileItem2 fileItem2 = new FileItem2();

                    fileItem2.setFullPath(cursor.getString(0));
                    fileItem2.setParentPath(cursor.getString(1));
                    fileItem2.setDirFlag(cursor.getInt(2));
                    fileItem2.setFileHash(cursor.getString(3));
                    fileItem2.setFileSize(cursor.getLong(4));
                    fileItem2.setHash(cursor.getString(5));
                    fileItem2.setLastDateline(cursor.getLong(6));
                    fileItem2.setLastMemberId(cursor.getInt(7));
                    // Rows last edited by the signed-in member show the localized R.string.me text
                    // instead of the stored lastname. For example, lastid 42 with login id 42
                    // shows "me", while lastid 7 shows the name stored in column 8.
                    fileItem2.setLastMemberName(fileItem2.getLastMemberId() == loginMemberId ? AppController.getInstance().getString(R.string.me) : cursor.getString(8));
                    // Creator fields come from indexes 11 to 13: creatorid at 11, creatortime at
                    // 12 and creatorname at 13. That is why the setters read them out of order.
                    fileItem2.setCreateMemberId(cursor.getInt(11));
                    fileItem2.setCreateMemberName(cursor.getString(13));
                    fileItem2.setCreateDateline(cursor.getLong(12));
                    fileItem2.setFileName(cursor.getString(14));
                    fileItem2.setMountId(mountId);
                    fileItem2.setLock(cursor.getInt(18));
                    // The status column (index 10) is carried on the item as sourceType.
                    // addFileList reads it back to decide which rows it may delete.
                    fileItem2.setSourceType(cursor.getInt(10));
                    // Property and favorites are kept as raw JSON strings. addFileList compares
                    // them with equals to decide whether a row changed.
                    fileItem2.setPropertyJson(cursor.getString(19));
                    fileItem2.setFavoritesJson(cursor.getString(20));
                    fileItemArrayList.add(fileItem2);
                    cursor.moveToNext();
                }
                // Reached only after the loop runs to the end, so the cursor is closed once on the
                // normal path.
                cursor.close();
            }
            AppLog.logWarn("sql", "endgetFile");
            return fileItemArrayList;
        }
    }

    /**
     * Thin logging wrapper around getFilesByParent with the same filter, order and empty-list
     * behaviour.
     */
    public ArrayList<FileItem2> getFilesFromPath(String path, int mountId, boolean mediaJobNeed) {
        AppLog.logWarn("sql", "getFilesFromPath:" + path);
        return getFilesByParent(path, mountId, mediaJobNeed);
    }

    /**
     * Uses the same filter as getFilesByParent, but reads the mount's dialog-message database and
     * sorts folders first, then by path ascending. For example, rows with dir 1 at "/b" and dir 0
     * at "/a" come back as "/b" then "/a". Favorites are not read from the row, so the returned
     * items carry no favorites JSON from storage.
     */
    public ArrayList<FileItem2> getDialogFolderPreview(String path, int mountId, boolean mediaJobNeed) {
        AppLog.logWarn("sql", "getDialogFolderPreviewFromPath:" + path);
        synchronized (UserLockHolder.getUserLock(mountId).getLock()) {
            int loginMemberId = CloudApi.getInstance().getMemberId();
            // This is a separate database from getCompare's, although it uses the same
            // compare_sync table name and columns. addFileList writes here when isDialogPre is
            // true.
            SQLiteDatabase database = DatabaseHelper.getDialogMessage(AppController.getInstance(),
                    mountId).getReadableDatabase();

            ArrayList<FileItem2> fileItemArrayList = new ArrayList<FileItem2>();

            if (database != null && database.isOpen()) {
                Cursor cursor = SQLiteUtil.getInstance().query("compare_sync", COLUMNS,
                        "parent= ? AND status!=" + DatabaseContract.FileState.DISKDELETE.ordinal()
                                + (mediaJobNeed ? "" : (" AND status!=" + DatabaseContract.FileState.ADDED_UPLOAD_QUEUE.ordinal() +
                                " AND status!=" + DatabaseContract.FileState.UPLOADING.ordinal())), new String[]{path}, null, database, "dir DESC,path ASC", null);
                if (cursor == null) {
                    return fileItemArrayList;
                }

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    FileItem2 fileItem2 = new FileItem2();

                    fileItem2.setFullPath(cursor.getString(0));
                    fileItem2.setParentPath(cursor.getString(1));
                    fileItem2.setDirFlag(cursor.getInt(2));
                    fileItem2.setFileHash(cursor.getString(3));
                    fileItem2.setFileSize(cursor.getLong(4));
                    fileItem2.setHash(cursor.getString(5));
                    fileItem2.setLastDateline(cursor.getLong(6));
                    fileItem2.setLastMemberId(cursor.getInt(7));
                    fileItem2.setLastMemberName(fileItem2.getLastMemberId() == loginMemberId ? AppController.getInstance().getString(R.string.me) : cursor.getString(8));
                    fileItem2.setCreateMemberId(cursor.getInt(11));
                    fileItem2.setCreateMemberName(cursor.getString(13));
                    fileItem2.setCreateDateline(cursor.getLong(12));
                    fileItem2.setFileName(cursor.getString(14));
                    fileItem2.setMountId(mountId);
                    fileItem2.setLock(cursor.getInt(18));
                    fileItem2.setSourceType(cursor.getInt(10));
                    // Unlike getFilesByParent, there is no setFavoritesJson call after the
                    // property. In dialog mode, addFileList compares against items built here.
                    fileItem2.setPropertyJson(cursor.getString(19));
                    fileItemArrayList.add(fileItem2);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            AppLog.logWarn("sql", "endgetDialogFolderPreview");
            return fileItemArrayList;
        }
    }

    /**
     * Returns only directory rows (dir=1) under path, sorted by path. Deleted, queued and
     * uploading rows are always excluded; there is no flag to include them. Last editor names are
     * stored values with no "me" substitution, and lock, status and favorites are not read.
     */
    public ArrayList<FileItem2> getFolders(String path, int mountId) {
        synchronized (UserLockHolder.getUserLock(mountId).getLock()) {
            SQLiteDatabase database = DatabaseHelper.getCompare(AppController.getInstance(),
                    mountId).getReadableDatabase();

            ArrayList<FileItem2> fileItemArrayList = new ArrayList<FileItem2>();
            // Returns an empty list when the database cannot be opened, the same as when there is
            // no match.
            if (database == null || !database.isOpen()) {
                return fileItemArrayList;
            }

            Cursor cursor = SQLiteUtil.getInstance().query("compare_sync", COLUMNS,
                    "parent= ? AND status!=" + DatabaseContract.FileState.DISKDELETE.ordinal() + " AND status!=" + DatabaseContract.FileState.ADDED_UPLOAD_QUEUE.ordinal() + " AND dir=1 AND status!=" + DatabaseContract.FileState.UPLOADING.ordinal(), new String[]{path}, null, database, "path ASC", null);
            if (cursor == null) {
                return fileItemArrayList;
            }

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                FileItem2 fileItem2 = new FileItem2();

                fileItem2.setFullPath(cursor.getString(0));
                fileItem2.setParentPath(cursor.getString(1));
                fileItem2.setDirFlag(cursor.getInt(2));
                fileItem2.setFileHash(cursor.getString(3));
                fileItem2.setFileSize(cursor.getLong(4));
                fileItem2.setHash(cursor.getString(5));
                fileItem2.setLastDateline(cursor.getLong(6));
                fileItem2.setLastMemberId(cursor.getInt(7));
                fileItem2.setLastMemberName(cursor.getString(8));
                fileItem2.setCreateMemberId(cursor.getInt(11));
                fileItem2.setCreateMemberName(cursor.getString(13));
                fileItem2.setCreateDateline(cursor.getLong(12));
                fileItem2.setFileName(cursor.getString(14));
                fileItem2.setPropertyJson(cursor.getString(19));
                fileItem2.setMountId(mountId);
                fileItemArrayList.add(fileItem2);
                cursor.moveToNext();
            }
            cursor.close();
            return fileItemArrayList;
        }
    }

    /**
     * Merges a fresh listing of one folder into the stored rows for path, using the dialog
     * database when isDialogPre is true. First it loads the current rows, including those in
     * upload states. It splits them into rows also present in the incoming list and rows absent
     * from it. It then drops incoming entries identical to their stored twin and inserts or
     * updates the rest. Finally it deletes the absent rows that are not in an upload state.
     * fileItem2List is modified in place, so callers see it shrink.
     */
    public void addFileList(ArrayList<FileItem2> fileItem2List, int mountId, String path, boolean isDialogPre) {
        synchronized (UserLockHolder.getUserLock(mountId).getLock()) {

            // Passing true for mediaJobNeed loads queued and uploading rows too. They can then be
            // matched by path, and the delete pass later spares them by status.
            ArrayList<FileItem2> currentFileItems = isDialogPre ? getDialogFolderPreview(path, mountId, true) : getFilesByParent(path, mountId, true);
            Iterator<FileItem2> iterator = currentFileItems.iterator();
            ArrayList<FileItem2> sameItems = new ArrayList<>();
            // Rows matched by full path move to sameItems. Whatever stays in currentFileItems is
            // absent from the incoming list and becomes a delete candidate. Removing through the
            // iterator avoids ConcurrentModificationException.
            while (iterator.hasNext()) {
                FileItem2 currentFile = iterator.next();
                for (FileItem2 source : fileItem2List) {
                    if (currentFile.getFullPath().equals(source.getFullPath())) {
                        iterator.remove();
                        sameItems.add(currentFile);
                        break;
                    }
                }
            }

            // Drops incoming items whose path, filehash, lock, uuid, property JSON and favorites
            // JSON all equal the stored row, so unchanged entries cause no write. Size, timestamps
            // and names are not compared. For example, an item differing only in lastname is
            // skipped here and never rewritten.
            Iterator<FileItem2> sourceIterator = fileItem2List.iterator();
            while (sourceIterator.hasNext()) {
                FileItem2 source = sourceIterator.next();
                for (FileItem2 current : sameItems) {
                    if (source.getFullPath().equals(current.getFullPath())
                            && source.getFileHash().equals(current.getFileHash())
                            && source.getLock() == current.getLock()
                            && source.getHash().equals(current.getHash())
                            && source.getPropertyJson().equals(current.getPropertyJson())
                            && source.getFavoritesJson().equals(current.getFavoritesJson())) {
                        sourceIterator.remove();
                        break;
                    }
                }
            }

            AppLog.logWarn("sql", "check insert update delete size" + fileItem2List.size());
            // The writable handle matches the database the current rows were read from, so the
            // diff and the writes target the same table.
            SQLiteDatabase database = isDialogPre ? DatabaseHelper.getDialogMessage(AppController.getInstance(), mountId)
                    .getWritableDatabase() : DatabaseHelper.getCompare(AppController.getInstance(), mountId)
                    .getWritableDatabase();

            if (database == null || !database.isOpen()) {
                return;
            }

            // One transaction covers every insert, update and delete. If any step throws, the
            // catch skips setTransactionSuccessful and endTransaction rolls all of it back.
            database.beginTransaction();

            try {
                for (FileItem2 fileItem2 : fileItem2List) {
                    // Looks the path up again inside the transaction. This catches rows that the
                    // parent filter missed, such as the same path stored under a different parent
                    // value.
                    Cursor cursor = database.query("compare_sync",
                            new String[]{"status",
                                    "lasttime",
                                    "filehash",
                                    "filesize",
                                    "lock"},
                            "path=?",
                            new String[]{fileItem2.getFullPath()}, null, null, null);
                    // No stored row: the item is inserted as REMOTE, with lock metadata cleared
                    // and the diskversion and actlast counters at 0. photo_dateline is seeded from
                    // the last-modified time. SQLiteDatabase.insert only uses its second argument
                    // when the values are empty, which they never are here.
                    if (cursor == null || cursor.getCount() == 0) {
                        ContentValues addValues = new ContentValues();
                        addValues.put("path", fileItem2.getFullPath());
                        addValues.put("parent", fileItem2.getParentPathWithSlash());
                        addValues.put("filename", fileItem2.getFileName());
                        addValues.put("dir", fileItem2.getDirFlag());
                        addValues.put("filehash", fileItem2.getFileHash());
                        addValues.put("filesize", fileItem2.getFileSize());
                        addValues.put("uuidhash", fileItem2.getHash());
                        addValues.put("lasttime", fileItem2.getLastDateline());
                        addValues.put("lastid", fileItem2.getLastMemberId());
                        addValues.put("lastname", fileItem2.getLastMemberName());
                        addValues.put("creatortime", fileItem2.getCreateDateline());
                        addValues.put("creatorid", fileItem2.getCreateMemberId());
                        addValues.put("creatorname", fileItem2.getCreateMemberName());
                        addValues.put("lock", fileItem2.getLock());
                        addValues.put("locktime", 0);
                        addValues.put("lockid", 0);
                        addValues.put("lockname", "");
                        addValues.put("status", DatabaseContract.FileState.REMOTE.ordinal());
                        addValues.put("diskversion", 0);
                        addValues.put("actlast", 0);
                        addValues.put("photo_dateline", fileItem2.getLastDateline());
                        addValues.put("property", fileItem2.getPropertyJson());
                        addValues.put("favorites", fileItem2.getFavoritesJson());
                        database.insert("compare_sync",
                                TextFormatter.join(MountDataBaseManager.FILE_COLUMNS, ","), addValues);
                    } else {
                        // Rows in UPLOADING or ADDED_UPLOAD_QUEUE are left untouched, so an
                        // incoming listing cannot overwrite a pending local upload's row.
                        if (cursor.moveToFirst()) {
                            int sourceType = cursor.getInt(0);
                            long lastTime = cursor.getLong(1);
                            if (sourceType != DatabaseContract.FileState.UPLOADING.ordinal()
                                    && sourceType != DatabaseContract.FileState.ADDED_UPLOAD_QUEUE.ordinal()) {
                                // Files update only if the incoming lasttime is not older than the
                                // stored one; folders always update. For example, with stored
                                // 1000, an incoming file at 999 is skipped and one at 1000 is
                                // written, while a folder at 999 is still written.
                                if (fileItem2.getLastDateline() >= lastTime || fileItem2.getDirFlag() == 1) {
                                    ContentValues updateValues = new ContentValues();
                                    updateValues.put("path", fileItem2.getFullPath());
                                    updateValues.put("parent", fileItem2.getParentPathWithSlash());
                                    updateValues.put("filename", fileItem2.getFileName());
                                    updateValues.put("dir", fileItem2.getDirFlag());
                                    updateValues.put("filehash", fileItem2.getFileHash());
                                    updateValues.put("filesize", fileItem2.getFileSize());
                                    updateValues.put("uuidhash", fileItem2.getHash());
                                    updateValues.put("lasttime", fileItem2.getLastDateline());
                                    if (sourceType != DatabaseContract.FileState.CACHING.ordinal()) { //正在缓存时就不改变状态
                                        updateValues.put("status", DatabaseContract.FileState.REMOTE.ordinal());
                                    }
                                    updateValues.put("lastid", fileItem2.getLastMemberId());
                                    updateValues.put("lastname", fileItem2.getLastMemberName());
                                    // Every update clears lockname while writing the incoming lock
                                    // flag. Lock holder details are not kept across a refresh.
                                    updateValues.put("lockname", "");
                                    updateValues.put("lock", fileItem2.getLock());
                                    updateValues.put("property", fileItem2.getPropertyJson());
                                    updateValues.put("favorites", fileItem2.getFavoritesJson());
                                    database.update("compare_sync", updateValues, "path= ?", new String[]{fileItem2.getFullPath()});
                                }
                            }
                        }
                    }
                    // Closes the cursor in both branches, including the insert branch when the
                    // cursor was non-null but empty.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // Rows still in currentFileItems were not in the incoming list. They are deleted
                // outright (not soft-deleted) unless they are uploading, queued or failed uploads,
                // so those local entries survive a refresh.
                for (FileItem2 fileItem2 : currentFileItems) {
                    if (fileItem2.getSourceType() != DatabaseContract.FileState.UPLOADING.ordinal()
                            && fileItem2.getSourceType() != DatabaseContract.FileState.ADDED_UPLOAD_QUEUE.ordinal()
                            && fileItem2.getSourceType() != DatabaseContract.FileState.UPLOADING_ERROR.ordinal()) {
                        database.delete("compare_sync",
                                "path= ?",
                                new String[]{fileItem2.getFullPath()});
                    }
                }
                // Without this call, endTransaction would discard all the writes above.
                database.setTransactionSuccessful();
            } catch (Exception e) {
                AppLog.logError("FileDataBaseManager", "addFileList:" + e.getMessage());
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Sets the lock column for one path. The lookup only gates the update; if the path has no row,
     * nothing is written and no error is raised.
     */
    public void setLock(int mountId, String fullPath, int lock) {
        synchronized (UserLockHolder.getUserLock(mountId).getLock()) {
            SQLiteDatabase database = DatabaseHelper.getCompare(AppController.getInstance(),
                    mountId).getWritableDatabase();

            if (database == null || !database.isOpen()) {
                return;
            }

            ContentValues values = new ContentValues();
            values.put("lock", lock);

            Cursor cursor = SQLiteUtil.getInstance().query("compare_sync", COLUMNS, "path = ?", new String[]{fullPath}, null, database, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                SQLiteUtil.getInstance().update("compare_sync", values,
                        "path = ?", new String[]{fullPath}, database);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Stores the state's ordinal in status. As in setLock, the update runs only when a row with
     * this exact path exists.
     */
    public void setStatus(int mountId, String fullPath, DatabaseContract.FileState fileState) {
        synchronized (UserLockHolder.getUserLock(mountId).getLock()) {
            SQLiteDatabase database = DatabaseHelper.getCompare(AppController.getInstance(),
                    mountId).getWritableDatabase();

            if (database == null || !database.isOpen()) {
                return;
            }

            ContentValues values = new ContentValues();
            values.put("status", fileState.ordinal());

            Cursor cursor = SQLiteUtil.getInstance().query("compare_sync", COLUMNS, "path = ?", new String[]{fullPath}, null, database, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                String[] args = new String[]{fullPath};
                SQLiteUtil.getInstance().update("compare_sync", values,
                        "path = ?", args, database);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Replaces the whole favorites JSON string for one path. There is no merge with the previous
     * value, and a missing row means no change.
     */
    public void setFavorites(int mountId, String fullPath, String newJsonStr) {
        synchronized (UserLockHolder.getUserLock(mountId).getLock()) {
            SQLiteDatabase database = DatabaseHelper.getCompare(AppController.getInstance(),
                    mountId).getWritableDatabase();

            if (database == null || !database.isOpen()) {
                return;
            }

            ContentValues values = new ContentValues();
            values.put("favorites", newJsonStr);

            Cursor cursor = SQLiteUtil.getInstance().query("compare_sync", COLUMNS, "path = ?", new String[]{fullPath}, null, database, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                String[] args = new String[]{fullPath};
                SQLiteUtil.getInstance().update("compare_sync", values,
                        "path = ?", args, database);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Updates the in-memory item first, so the caller's object shows the new state even if
     * setStatus then returns early on a closed database.
     */
    public void setFileStatus(FileItem2 fileItem2, DatabaseContract.FileState fileState) {
        fileItem2.setSourceType(fileState.ordinal());
        setStatus(fileItem2.getMountId(), fileItem2.getFullPath(), fileState);
    }

    /**
     * Records a locally started file or folder as edited now by the signed-in member. Files get
     * status UPLOADING, which makes them eligible for uploadPendingFiles; folders get SYNCED. New
     * paths are inserted with creator fields set to the same member and time. Existing paths are
     * updated only for files. type stores the shared flag as 1 or 0, and file_url stores the note,
     * which uploadPendingFiles reads back as the source location.
     */
    public void saveFile(FileItem2 fileItem2) {
        synchronized (UserLockHolder.getUserLock(fileItem2.getMountId()).getLock()) {
            AccountInfoData loginData = CloudApi.getInstance().getAccountInfo();
            String memberName = loginData.getMemberName();
            int memberId = loginData.getMemberId();
            // One timestamp is reused, so a new row's lasttime and creatortime are identical.
            long current = TextFormatter.now();

            SQLiteDatabase database = DatabaseHelper.getCompare(AppController.getInstance(),
                    fileItem2.getMountId()).getWritableDatabase();

            if (database == null || !database.isOpen()) {
                return;
            }

            Cursor cursor = SQLiteUtil.getInstance().query("compare_sync", COLUMNS, "path = ?", new String[]{fileItem2.getFullPath()}, null, database, null, null);

            // A null cursor aborts the save, so neither an insert nor an update happens.
            if (cursor == null) {
                return;
            }

            ContentValues values = new ContentValues();
            values.put("path", fileItem2.getFullPath());
            values.put("parent", fileItem2.getParentPathWithSlash());
            values.put("filename", fileItem2.getFileName());
            values.put("dir", fileItem2.getDirFlag());
            values.put("filehash", fileItem2.getFileHash());
            values.put("filesize", fileItem2.getFileSize());
            values.put("uuidhash", fileItem2.getHash());
            values.put("lasttime", current);
            values.put("lastid", memberId);
            values.put("lastname", memberName);
            values.put("type", fileItem2.isShared() ? 1 : 0);
            values.put("file_url", fileItem2.getNote());
            values.put("status", fileItem2.getDirFlag() == 1 ?
                    DatabaseContract.FileState.SYNCED.ordinal() : DatabaseContract.FileState.UPLOADING.ordinal());
            values.put("property", fileItem2.getPropertyJson());
            // addUploadFileWithPreview passes the modified time in seconds, and uploadPendingFiles
            // hands this value to uploadFile for sync uploads.
            values.put("photo_dateline", fileItem2.getModifiedTime());
            if (cursor.getCount() == 0) {
                values.put("creatortime", current);
                values.put("creatorid", memberId);
                values.put("creatorname", memberName);

                SQLiteUtil.getInstance().insert("compare_sync",
                        TextFormatter.join(COLUMNS, ","), values, database);
            } else {
                // An existing folder row is left as it was, keeping its status, editor and
                // timestamps.
                if (fileItem2.getDirFlag() != 1) {
                    SQLiteUtil.getInstance().update("compare_sync",
                            values,
                            "path = ?",
                            new String[]{fileItem2.getFullPath()},
                            database);
                }
            }
            cursor.close();
        }
    }

    /**
     * Overwrites an existing row with the item's metadata and sets status to SYNCED. creatortime
     * is taken from the item's last dateline, not from its creation time. If no row exists for the
     * path, nothing is inserted.
     */
    public void markSynced(FileItem2 fileItem2) {
        synchronized (UserLockHolder.getUserLock(fileItem2.getMountId()).getLock()) {

            SQLiteDatabase database = DatabaseHelper.getCompare(AppController.getInstance(),
                    fileItem2.getMountId()).getWritableDatabase();

            if (database == null || !database.isOpen()) {
                return;
            }

            Cursor cursor = SQLiteUtil.getInstance().query("compare_sync", COLUMNS, "path = ?", new String[]{fileItem2.getFullPath()}, null, database, null, null);
            if (cursor == null) {
                return;
            }

            ContentValues values = new ContentValues();
            values.put("path", fileItem2.getFullPath());
            values.put("parent", fileItem2.getParentPathWithSlash());
            values.put("filename", fileItem2.getFileName());
            values.put("dir", fileItem2.getDirFlag());
            values.put("filehash", fileItem2.getFileHash());
            values.put("filesize", fileItem2.getFileSize());
            values.put("uuidhash", fileItem2.getHash());
            values.put("lasttime", fileItem2.getLastDateline());
            values.put("lastid", fileItem2.getLastMemberId());
            values.put("lastname", fileItem2.getLastMemberName());
            values.put("creatortime", fileItem2.getLastDateline());
            values.put("creatorid", fileItem2.getCreateMemberId());
            values.put("creatorname", fileItem2.getCreateMemberName());
            values.put("type", fileItem2.isShared() ? 1 : 0);
            values.put("status", DatabaseContract.FileState.SYNCED.ordinal());
            if (cursor.getCount() != 0) {
                SQLiteUtil.getInstance().update("compare_sync", values, "path = ?", new String[]{fileItem2.getFullPath()}, database);
            }
            cursor.close();
        }
    }

    /**
     * Sets the in-memory state to UPLOAD_CANCELING before the database check, so the object
     * changes even when the write is skipped. The row itself is kept with that status. TransferDao
     * is then asked to drop the upload for this path.
     */
    public void cancelUpload(FileItem2 fileItem2) {
        synchronized (UserLockHolder.getUserLock(fileItem2.getMountId()).getLock()) {

            SQLiteDatabase database = DatabaseHelper.getCompare(AppController.getInstance(),
                    fileItem2.getMountId()).getWritableDatabase();

            String fullPath = fileItem2.getFullPath();

            fileItem2.setSourceType(DatabaseContract.FileState.UPLOAD_CANCELING.ordinal());

            if (database == null || !database.isOpen()) {
                return;
            }

            ContentValues values = new ContentValues();
            values.put("status", DatabaseContract.FileState.UPLOAD_CANCELING.ordinal());

            SQLiteUtil.getInstance().update("compare_sync", values,
                    "path =  ?", new String[]{fullPath}, database);

            TransferDao.getInstance().removeUploadByPath(AppController.getInstance(), fileItem2.getFullPath(), fileItem2.getMountId());
        }
    }

    /**
     * Puts the row back to UPLOADING, so uploadPendingFiles can pick it up again, and asks
     * TransferDao to retry the transfer. Unlike cancelUpload, the in-memory item's sourceType is
     * not changed.
     */
    public void resumeUpload(FileItem2 fileItem2) {
        synchronized (UserLockHolder.getUserLock(fileItem2.getMountId()).getLock()) {

            SQLiteDatabase database = DatabaseHelper.getCompare(AppController.getInstance(),
                    fileItem2.getMountId()).getWritableDatabase();

            String fullPath = fileItem2.getFullPath();

            if (database == null || !database.isOpen()) {
                return;
            }

            ContentValues values = new ContentValues();
            values.put("status", DatabaseContract.FileState.UPLOADING.ordinal());

            SQLiteUtil.getInstance().update("compare_sync", values,
                    "path =  ?", new String[]{fullPath}, database);

            TransferDao.getInstance().retryUploadByPath(AppController.getInstance(), fileItem2.getFullPath(), fileItem2.getMountId());
        }
    }

    /**
     * Soft delete: the row is marked DISKDELETE, which every listing and lookup here filters out,
     * and it stays in the table. Only this exact path is marked, so rows beneath a folder keep
     * their status. The upload removal in TransferDao applies to files only.
     */
    public void deleteFile(FileItem2 fileItem2) {
        synchronized (UserLockHolder.getUserLock(fileItem2.getMountId()).getLock()) {
            AppLog.logWarn("operation", "deleteFile(): mountId=>" + fileItem2.getMountId() + ":fullPath=>" + fileItem2.getFullPath());

            SQLiteDatabase database = DatabaseHelper.getCompare(AppController.getInstance(),
                    fileItem2.getMountId()).getWritableDatabase();

            String fullPath = fileItem2.getFullPath();

            if (database == null || !database.isOpen()) {
                return;
            }

            ContentValues values = new ContentValues();
            values.put("status", DatabaseContract.FileState.DISKDELETE.ordinal());
            SQLiteUtil.getInstance().update("compare_sync", values,
                    "path =  ?", new String[]{fullPath}, database);

            if (fileItem2.getDirFlag() != 1) {
                TransferDao.getInstance().removeUploadByPath(AppController.getInstance(), fileItem2.getFullPath(), fileItem2.getMountId());
            }
        }
    }

    /**
     * Moves one row to a new path and filename. A soft-deleted row already at the target path is
     * removed first, so the stale entry does not sit beside the renamed one. The parent column is
     * not changed, and rows beneath a renamed folder keep their old paths.
     */
    public void renameFile(FileItem2 fileItem2, String path) {
        synchronized (UserLockHolder.getUserLock(fileItem2.getMountId()).getLock()) {
            AppLog.logWarn("opration", "renameFile(): mountId=>" + fileItem2.getMountId() + ":fullPath=>" + fileItem2.getFullPath() + ":renamepath=>" + path);
            SQLiteDatabase database = DatabaseHelper.getCompare(AppController.getInstance(),
                    fileItem2.getMountId()).getWritableDatabase();

            String fullPath = fileItem2.getFullPath();

            if (database == null || !database.isOpen()) {
                return;
            }

            ContentValues values = new ContentValues();
            // Doubles single quotes because the old path is inlined as a quoted SQL literal in the
            // final update. For example, a path containing O'Neil becomes O''Neil inside the
            // quotes.
            String escapedFullPath = fullPath.replace("'", "''");
            values.put("path", path);
            // The stored filename is derived from the new path rather than from the item, so the
            // two stay consistent.
            values.put("filename", TextFormatter.getFileName(path));
            Cursor cursor = SQLiteUtil.getInstance().query("compare_sync", COLUMNS, "path =?  and status =?", new String[]{path, String.valueOf(DatabaseContract.FileState.DISKDELETE.ordinal())}, null, database, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                String[] args = new String[]{String.valueOf(path)};
                SQLiteUtil.getInstance().delete("compare_sync", "path =? ", args, database);
            }
            if (cursor != null) {
                cursor.close();
            }
            // The update runs outside the existence check, so if no row has the old path it simply
            // changes zero rows.
            database.update("compare_sync", values, "path='" + escapedFullPath + "'", null);
        }
    }

    /**
     * Takes a database the caller already opened and, where it matters, already locked. It stamps
     * actlast with the current time. uploadPendingFiles orders by actlast ascending, so a row
     * stamped here moves behind rows stamped earlier; for example, rows with actlast 5 and 9 come
     * before one just stamped 20.
     */
    public void updateActLast(SQLiteDatabase database, String path) {
        ContentValues values = new ContentValues();
        values.put("actlast", TextFormatter.now());

        String where = "path= ?";
        SQLiteUtil.getInstance().update("compare_sync", values, where, new String[]{path}, database);
    }

    /**
     * Marks the row SYNCED and stores the uuid the server returned. The caller supplies the
     * database and is responsible for holding the mount lock.
     */
    public void setSyncedWithUuid(SQLiteDatabase database, String path, String uuid) {
        ContentValues values = new ContentValues();
        values.put("status", DatabaseContract.FileState.SYNCED.ordinal());
        values.put("uuidhash", uuid);

        String where = "path= ?";
        SQLiteUtil.getInstance().update("compare_sync", values, where, new String[]{path}, database);
    }

    /**
     * Locked wrapper that opens the compare database through the application context. Despite its
     * name, it also sets status to SYNCED, because it delegates to setSyncedWithUuid.
     */
    public void setUuidHash(int mountId, String path, String uuid) {
        synchronized (UserLockHolder.getUserLock(mountId).getLock()) {
            SQLiteDatabase database = DatabaseHelper.getCompare(GKApplication.getContext(), mountId).getWritableDatabase();
            setSyncedWithUuid(database, path, uuid);
        }
    }

    /**
     * Marks the item ADDED_UPLOAD_QUEUE on the object and in its row. uploadPendingFiles selects
     * only UPLOADING rows, so a queued row waits until something such as resumeUpload moves it to
     * UPLOADING.
     */
    public void addToUploadQueue(FileItem2 fileItem2) {
        fileItem2.setSourceType(DatabaseContract.FileState.ADDED_UPLOAD_QUEUE.ordinal());
        SQLiteDatabase database = DatabaseHelper.getCompare(AppController.getInstance(),
                fileItem2.getMountId()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", DatabaseContract.FileState.ADDED_UPLOAD_QUEUE.ordinal());
        String where = "path= ?";
        SQLiteUtil.getInstance().update("compare_sync", values, where, new String[]{fileItem2.getFullPath()}, database);

    }

    /**
     * Same status change as addToUploadQueue, but by path on a database the caller supplies. The
     * in-memory item is not touched.
     */
    public void markUploadQueued(SQLiteDatabase database, String path) {
        ContentValues values = new ContentValues();
        values.put("status", DatabaseContract.FileState.ADDED_UPLOAD_QUEUE.ordinal());

        String where = "path= ?";
        SQLiteUtil.getInstance().update("compare_sync", values, where, new String[]{path}, database);
    }

    /**
     * Walks the mounts with a nonzero orgid whose member type is not BOOKER, and drains each one's
     * pending uploads in turn on the calling thread.
     */
    public void addUploadingFiles() {
        AppLog.logWarn("upload", "addUploadingFiles");
        for (LibraryMember mount : MountDataBaseManager.getInstance().queryMounts(
                "orgid!=0 AND membertype!=" + LibraryMember.MemberRole.BOOKER.ordinal(),
                null
        )) {
            uploadPendingFiles(mount.getMountId());
        }
    }

    /*
     * 增加待上传的文件，上传完了再添加新的
     * */
    private void uploadPendingFiles(int mountId) {

        // Both values live outside the synchronized block. The recursive call for the next batch
        // then runs after the lock has been released.
        int fileCount = 0;
        boolean acted = false;

        synchronized (UserLockHolder.getUserLock(mountId).getLock()) {
            SQLiteDatabase database = DatabaseHelper.getCompare(AppController.getInstance(),
                    mountId).getWritableDatabase();

            // Selects at most 50 UPLOADING rows, least recently attempted first. Rows stamped by
            // updateActLast therefore go to the back of the next batch.
            Cursor cursor = SQLiteUtil.getInstance().query("compare_sync", COLUMNS,
                    "status=" +
                            DatabaseContract.FileState.UPLOADING.ordinal(), null, "50", database,
                    "actlast ASC", null);


            // Returns early when the database is unavailable or there is nothing to upload,
            // closing any cursor it got.
            if (database == null || !database.isOpen() ||
                    cursor == null || cursor.getCount() <= 0) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }

            // Records the batch size; the recursion check below needs to know whether the batch
            // was full.
            fileCount = cursor.getCount();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String sourcePath = cursor.getString(0);
                String filehash = cursor.getString(3);
                long photodate = cursor.getLong(17);
                long size = cursor.getLong(4);
                int isSync = cursor.getInt(15);
                // Folders are created remotely with an empty hash and size 0. Code 200 marks the
                // row SYNCED with the returned hash. Any other code only stamps actlast, and a
                // null result leaves the row untouched, so it may sort first again next time.
                if (cursor.getInt(2) == 1) {
                    AppLog.logWarn("upload", "folder add");
                    FileOperationResult modelMessage = CloudApi.getInstance().createFile(
                            mountId,
                            sourcePath,
                            "",
                            0L);

                    if (modelMessage != null) {
                        if (modelMessage.getCode() == 200) {
                            acted = true;
                            setSyncedWithUuid(database, sourcePath, modelMessage.getHash());
                        } else {
                            updateActLast(database, sourcePath);
                        }
                    }

                } else {
                    String fileUrl = cursor.getString(16);
                    AppLog.logWarn("upload", "uploadLibraryFile ,syn:" + isSync + ",filehash:" + filehash + ",fileurl:" + fileUrl);
                    AppController context = AppController.getInstance();
                    // Sync rows (type 1) upload from the original file_url and pass
                    // photo_dateline, but only when the SyncWifi flag is set and Wi-Fi is
                    // connected. Otherwise the row is skipped this round and its actlast stays as
                    // it was.
                    if (isSync == 1) {
                        if (VelvovikConfig.getSyncFlag(context, "SyncWifi") && TextFormatter.isWifiConnected(context)) {
                            CloudApi.getInstance().uploadFile(mountId, sourcePath, Uri.fromFile(new File(fileUrl)), size, isSync, filehash, photodate);
                            // Handing the upload off does not change status here; the row stays
                            // UPLOADING and only actlast moves.
                            acted = true;
                            updateActLast(database, sourcePath);
                        }
                    } else {
                        // Non-sync rows upload from the temp cache file keyed by filehash, which
                        // addUploadFileWithPreview filled through CloudUtils.cacheUri. Their photo
                        // date is sent as 0.
                        CloudApi.getInstance().uploadFile(mountId, sourcePath, Uri.parse("file://" + VelvovikConfig.getTempCacheDir(filehash)), size, isSync, filehash, 0L);
                        acted = true;
                        updateActLast(database, sourcePath);
                    }
                }
                cursor.moveToNext();
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        // Another batch is fetched only when this one was full and at least one row was acted on.
        // For example, 50 rows all skipped for lack of Wi-Fi stop here, while 50 rows with one
        // upload started trigger another pass. A batch of 49 always stops.
        if (fileCount == 50 && acted) {
            uploadPendingFiles(mountId);
        }
    }

    /**
     * Forwards to addUploadFileWithPreview, asking for a rendered preview unless the
     * original-upload setting is on.
     */
    public boolean addUploadFile(Context context, Uri uri, int mountId, String upFullPath, boolean isSync, long photoDate, String originalName) {
        return FileDataBaseManager.getInstance().addUploadFileWithPreview(context, uri, mountId, upFullPath, isSync, photoDate, originalName, !VelvovikConfig.isOriginalUpload(context));
    }

    /**
     * Registers one local file for upload under upFullPath and returns whether a row was saved.
     * The name is appended directly: "photos/" plus "a.jpg" gives "photos/a.jpg". An empty
     * upFullPath means the mount root, which also selects the mount's own property JSON below. It
     * returns false when a sync upload's path already exists, when preview rendering fails, or
     * when caching a manual upload fails.
     */
    public boolean addUploadFileWithPreview(Context context, Uri uri, int mountId, String upFullPath, boolean isSync, long photoDate, String originalName, boolean needPreview) {
        synchronized (UserLockHolder.getUserLock(mountId).getLock()) {
            String filehash;
            String filename;

            AppLog.logWarn("upload", "uri:" + uri.toString() + " upFullPath：" + upFullPath);

            // With no name supplied, the display name is read from the URI itself.
            if (TextUtils.isEmpty(originalName)) {
                originalName = FileTypeUtils.getNameFromUri(context, uri);
            }

            filename = originalName;
            String fullPath = upFullPath + filename;

            //已存在的文件不上传
            if (isSync && isPathExists(fullPath, mountId)) {
                // Only sync uploads skip existing paths. Manual uploads continue, and saveFile
                // then updates the existing row.
                return false;
            }

            long size;
            // Design files needing a preview are decoded to a bitmap and saved under the temp dir
            // with the same name. That copy's URI replaces the original, so the size, hash, note
            // and cache copy below all describe the rendered image. Any exception aborts with
            // false before a row is written.
            if (FileTypeUtils.isDesignFile(filename) && needPreview) {
                try {
                    Bitmap bitmap;
                    File file;
                    if (URLUtil.isFileUrl(uri.toString())) {
                        file = new File(uri.getPath());
                    } else {
                        String path = TextFormatter.getRealPath(uri);
                        file = new File(path);
                    }
                    bitmap = TextFormatter.decodeFile(file);
                    String path = CacheStorage.getTempDir() + filename;
                    TextFormatter.saveBitmap(bitmap, path);
                    uri = Uri.fromFile(new File(path));
                } catch (Exception e) {
                    AppLog.logError("FileDataBaseManager", "preUploadFile:" + e.getMessage());
                    return false;
                }
            }
            // Size and hash come from the final URI, after any preview substitution.
            FileUtils.FileInfo info = FileTypeUtils.getFileInfo(context, uri);
            size = info.size;
            // The filehash field is the file's SHA-1. That same value is the cache key used by
            // cacheUri and by getTempCacheDir in uploadPendingFiles.
            filehash = info.hash;

            FileItem2 fileItem2 = new FileItem2();
            fileItem2.setMountId(mountId);
            fileItem2.setParentPath(upFullPath);
            fileItem2.setFileName(filename);
            fileItem2.setFullPath(fullPath);
            fileItem2.setFileHash(filehash);
            fileItem2.setFileSize(size);
            fileItem2.setShared(isSync);
            // The note holds the local path. saveFile stores it as file_url, and sync uploads read
            // it back as their source.
            fileItem2.setNote(uri.getPath());
            // photoDate arrives in milliseconds and is stored in seconds; for example, 5000
            // becomes 5.
            fileItem2.setModifiedTime(photoDate / 1000);

            String propertyJson = "";
            // Root uploads inherit the mount's property JSON, with every occurrence of
            // "permissions" rewritten to "permisson". Uploads into a folder copy that folder's
            // property JSON, or use an empty string when the folder row is not found.
            if (TextUtils.isEmpty(upFullPath)) {
                propertyJson = MountDataBaseManager.getInstance().getMountById(mountId).getProperty();
                if (!TextUtils.isEmpty(propertyJson)) {
                    propertyJson = propertyJson.replace("permissions", "permisson");
                }
            } else {
                FileItem2 file = FileDataBaseManager.getInstance().getFileByPath(upFullPath, mountId);
                if (file != null) {
                    propertyJson = file.getPropertyJson();
                }
            }
            fileItem2.setPropertyJson(propertyJson);
            // Sync files get their row at once and later upload from their original location.
            // Manual files are first copied into the cache keyed by filehash, and only a
            // successful copy creates the row.
            if (isSync) {
                FileDataBaseManager.getInstance().saveFile(fileItem2);
            } else {
                boolean isOk = CloudUtils.cacheUri(context, uri, filehash);
                if (isOk) {
                    FileDataBaseManager.getInstance().saveFile(fileItem2);
                    return true;
                }
                return false;
            }
            return true;
        }
    }

    //文件名是否重复
    public boolean isPathExists(String path, int mountId) {
        // Returns true when a non-deleted row has exactly this path, including queued and
        // uploading rows. It returns false when the database cannot be opened.
        synchronized (UserLockHolder.getUserLock(mountId).getLock()) {
            SQLiteDatabase database = DatabaseHelper.getCompare(AppController.getInstance(),
                    mountId).getReadableDatabase();

            if (database == null || !database.isOpen()) {
                return false;
            }


            Cursor cursor = database.query("compare_sync", COLUMNS,
                    "path = ? AND status!=" + DatabaseContract.FileState.DISKDELETE.ordinal(),
                    new String[]{path},
                    null,
                    null,
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            if (cursor != null) {
                cursor.close();
            }
            return false;
        }
    }

    /**
     * Returns the first row whose uuidhash matches, excluding deleted and queued rows; uploading
     * rows can still match. Creator fields, lock and favorites are not filled in. The result is
     * null when no row matches or the database is unavailable.
     */
    public FileItem2 getFileByUuid(int mountId, String uuid) {
        synchronized (UserLockHolder.getUserLock(mountId).getLock()) {
            SQLiteDatabase database = DatabaseHelper.getCompare(AppController.getInstance(), mountId).getReadableDatabase();
            if (database == null || !database.isOpen()) {
                return null;
            }

            FileItem2 fileItem2 = null;
            Cursor cursor = database.query("compare_sync", COLUMNS,
                    "uuidhash = ? AND status!=" + DatabaseContract.FileState.DISKDELETE.ordinal() +
                            " AND status!=" + DatabaseContract.FileState.ADDED_UPLOAD_QUEUE.ordinal(),
                    new String[]{uuid},
                    null,
                    null,
                    null);

            if (cursor == null) {
                return null;
            }

            if (cursor.getCount() <= 0) {
                cursor.close();
                return null;
            }

            fileItem2 = new FileItem2();

            if (cursor.moveToFirst()) {
                fileItem2.setFullPath(cursor.getString(0));
                fileItem2.setParentPath(cursor.getString(1));
                fileItem2.setDirFlag(cursor.getInt(2));
                fileItem2.setFileHash(cursor.getString(3));
                fileItem2.setFileSize(cursor.getLong(4));
                fileItem2.setHash(cursor.getString(5));
                fileItem2.setLastDateline(cursor.getLong(6));
                fileItem2.setLastMemberId(cursor.getInt(7));
                fileItem2.setLastMemberName(cursor.getString(8));
                fileItem2.setFileName(cursor.getString(14));
                fileItem2.setPropertyJson(cursor.getString(19));
                fileItem2.setMountId(mountId);
                cursor.close();
            }

            if (cursor != null) {
                cursor.close();
            }

            return fileItem2;
        }
    }

    /**
     * Looks up one row by exact path with the same exclusions as getFileByUuid, and additionally
     * reads the lock flag. addUploadFileWithPreview uses it to copy a parent folder's property
     * JSON. The result is null when there is no match.
     */
    public FileItem2 getFileByPath(String path, int mountId) {
        synchronized (UserLockHolder.getUserLock(mountId).getLock()) {
            SQLiteDatabase database = DatabaseHelper.getCompare(AppController.getInstance(), mountId).getReadableDatabase();
            if (database == null || !database.isOpen()) {
                return null;
            }

            Cursor cursor = database.query("compare_sync", COLUMNS,
                    "path = ? AND status!=" + DatabaseContract.FileState.DISKDELETE.ordinal() +
                            " AND status!=" + DatabaseContract.FileState.ADDED_UPLOAD_QUEUE.ordinal(),
                    new String[]{path},
                    null,
                    null,
                    null);

            if (cursor == null) {
                return null;
            }

            if (cursor.getCount() <= 0) {
                cursor.close();
                return null;
            }

            if (cursor.moveToFirst()) {
                FileItem2 fileItem2 = new FileItem2();
                fileItem2.setFullPath(cursor.getString(0));
                fileItem2.setParentPath(cursor.getString(1));
                fileItem2.setDirFlag(cursor.getInt(2));
                fileItem2.setFileHash(cursor.getString(3));
                fileItem2.setFileSize(cursor.getLong(4));
                fileItem2.setHash(cursor.getString(5));
                fileItem2.setLastDateline(cursor.getLong(6));
                fileItem2.setLastMemberId(cursor.getInt(7));
                fileItem2.setLastMemberName(cursor.getString(8));
                fileItem2.setFileName(cursor.getString(14));
                fileItem2.setPropertyJson(cursor.getString(19));
                fileItem2.setLock(cursor.getInt(18));
                fileItem2.setMountId(mountId);
                cursor.close();
                return fileItem2;
            } else {
                cursor.close();
            }
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }
}
