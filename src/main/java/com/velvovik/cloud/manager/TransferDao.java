/*
 * Keeps upload and download tasks as rows of the NetInfo content provider, scoped to the current
 * account: type 1 rows are downloads and type 2 rows are uploads. Status 1 means pending, 4
 * finished, 5 failed and 6 reset, and queryPending also counts status 3. Insert methods write a
 * row, read it back into a task object and hand it to the application's download or upload
 * manager. Mark methods update the status and then pass it on to file, chat or sync records. Every
 * method except getInstance holds the inherited lock, and methods that return a Cursor leave
 * closing it to the caller.
 */
package com.velvovik.cloud.manager;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.database.DatabaseContract;
import com.velvovik.cloud.database.DatabaseHelper;
import com.velvovik.library.AppController;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;

import java.io.File;
import java.io.IOException;

public class TransferDao extends BaseDao {

    /**
     * Every cursor getter in this class reads by position in this array, for example 13 for type,
     * 15 for sync and 23 for the dialog id, so inserting or reordering entries shifts all of those
     * reads.
     */
    public static final String[] columns = new String[]{
            "_id", // 0
            "uri", // 1
            "_data", // 2
            "lastmodify", // 3
            "mimetype",// 4
            "status", // 5
            "title", // 6
            "filehash", // 7
            "current",// 8
            "total",// 9
            "operation", // 10
            "mount_id", // 11
            "server_path", // 12
            "type", // 13
            "visible",// 14
            "sync",// 15
            "account",// 16
            "upload_server", // 17
            "upload_session", // 18
            "data_type", // 19
            "file_version",// 20
            "createdateline",// 21
            "error_description",// 22
            "dialogid", // 23
            "entid" // 24
    };

    private TransferDao() {
    }

    /**
     * The holder class creates the single instance on the first call, and the JVM's class
     * initialisation makes that creation happen once.
     */
    public static TransferDao getInstance() {
        return (InstanceHolder.INSTANCE);
    }

    private static class InstanceHolder {
        private static final TransferDao INSTANCE = new TransferDao();
    }

    /**
     * The account id is pasted into the clause in quotes, while uri and mount_id are bound as
     * arguments. Only download rows match, ordered by _id.
     */
    public Cursor findByUri(Context context, String uri, int mount_id) {
        synchronized (lock) {
            String sSelectionClause = "account = '" + VelvovikConfig.getAccountId(context) + "'" +
                    " AND type = 1" +
                    " AND uri = ? AND mount_id= ? ";
            return context.getContentResolver().query(
                    DatabaseContract.NetInfo.CONTENT_URI,
                    columns,
                    sSelectionClause,
                    new String[]{uri, mount_id + ""},
                    "_id"
            );
        }
    }

    // downloads that are waiting or in progress
    public Cursor queryPending(Context context) {
        synchronized (lock) {
            String sSelectionClause = "account = '" + VelvovikConfig.getAccountId(context) + "'" +
                    " AND type = 1" +
                    " AND (status = 1" +
                    " OR status = 3)";
            return context.getContentResolver().query(
                    DatabaseContract.NetInfo.CONTENT_URI,
                    columns,
                    sSelectionClause,
                    null,
                    "_id"
            );
        }
    }

    // downloads that failed
    public Cursor queryErrors(Context context) {
        synchronized (lock) {
            String sSelectionClause = "account = '" + VelvovikConfig.getAccountId(context) + "'" +
                    " AND type = 1" +
                    " AND (status = 5)";
            return context.getContentResolver().query(
                    DatabaseContract.NetInfo.CONTENT_URI,
                    columns,
                    sSelectionClause,
                    null,
                    "_id"
            );
        }
    }

    /**
     * Only the status changes. The current byte count and the managers' queues are left as they
     * are.
     */
    public void markPending(Context context, long id) {
        synchronized (lock) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("status", 1);
            context.getContentResolver().update(
                    ContentUris.withAppendedId(DatabaseContract.NetInfo.CONTENT_URI, id),
                    contentValues, null, null);
        }
    }

    /**
     * Stores the final byte count and status 4, then reads the row back to update related records.
     * For an upload with a nonzero mount id, the file record at server_path gets the hash. For an
     * upload with a dialog id, the chat message is set to 5 and sent. For any other type, a synced
     * row sets sync status 3.
     */
    public void markFinished(Context context, long taskId, long bytes, String hash) {
        synchronized (lock) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("current", bytes);
            contentValues.put("status", 4);
            AppLog.logWarn("NetManager", "set success id:" + taskId);
            context.getContentResolver().update(ContentUris.withAppendedId(
                    DatabaseContract.NetInfo.CONTENT_URI, taskId), contentValues, null, null);
            // Reading inside the same lock works because synchronized is reentrant, so queryById
            // can take the lock this thread already holds.
            Cursor cursor = queryById(taskId);
            if (cursor.moveToFirst()) {
                if (cursor.getInt(13) == 2) {
                    int mountId = cursor.getInt(11);
                    String dailogId = cursor.getString(23);
                    if (mountId != 0) {//文件
                        String serverPath = cursor.getString(12);
                        FileDataBaseManager.getInstance().setUuidHash(mountId, serverPath, hash);
                    } else if (!TextUtils.isEmpty(dailogId)) {//聊天
                        long create_dataline = cursor.getLong(21);
                        ChatDataBaseManager.getInstance().updateMessageStatus(dailogId, create_dataline, 5);
                        ChatDataBaseManager.getInstance().sendMessage(dailogId, create_dataline);
                    }
                } else {
                    if (cursor.getInt(15) == 1) {
                        // The sync key is the uri with its first seven characters dropped.
                        SyncManager.updateStatus(cursor.getString(1).substring(7), 3);
                    }
                }
            }
            cursor.close();
        }
    }

    /**
     * Writes status 5 and the reason, then updates related records. A chat upload gets message
     * status 3, and any other upload marks its file as an upload error. For a non-upload row, the
     * sync check comes first, so a synced download updates the sync status and never reaches the
     * caching-error branch.
     */
    public void markFailed(Context context, long taskId, String reason) {
        synchronized (lock) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("status", 5);
            contentValues.put("error_description", reason);
            context.getContentResolver().update(ContentUris.withAppendedId(
                    DatabaseContract.NetInfo.CONTENT_URI, taskId), contentValues, null, null);
            Cursor cursor = queryById(taskId);
            if (cursor.moveToFirst()) {
                if (cursor.getInt(13) == 2) {
                    String dialogId = cursor.getString(23);
                    if (!TextUtils.isEmpty(dialogId)) {
                        long create_dataline = cursor.getLong(21);
                        ChatDataBaseManager.getInstance().updateMessageStatus(dialogId, create_dataline, 3);
                    } else {
                        String serverPath = cursor.getString(12);
                        int mountId = cursor.getInt(11);
                        FileDataBaseManager.getInstance().setStatus(mountId, serverPath, DatabaseContract.FileState.UPLOADING_ERROR);
                    }

                } else {
                    if (cursor.getInt(15) == 1) {
                        SyncManager.updateStatus(cursor.getString(1).substring(7), 4);
                    } else if (cursor.getInt(13) == 1) {
                        // The FileItem2 carries only the mount id and the row's uri as its full
                        // path, which is enough for setFileStatus here.
                        FileItem2 item = new FileItem2();
                        item.setMountId(cursor.getInt(11));
                        item.setFullPath(cursor.getString(1));
                        FileDataBaseManager.getInstance().setFileStatus(item, DatabaseContract.FileState.CACHING_ERROR);
                    }
                }

            }
            cursor.close();
        }
    }

    /**
     * Clears progress to 0 and sets status 6. Only synced rows are passed on, with sync status 1.
     * Chat and file records are not changed here.
     */
    public void markReset(Context context, long taskId) {
        synchronized (lock) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("current", 0);
            contentValues.put("status", 6);
            context.getContentResolver().update(ContentUris.withAppendedId(
                    DatabaseContract.NetInfo.CONTENT_URI, taskId), contentValues, null, null);
            Cursor cursor = queryById(taskId);
            if (cursor.moveToFirst()) {
                if (cursor.getInt(15) == 1) {
                    SyncManager.updateStatus(cursor.getString(1).substring(7), 1);
                }
            }
            cursor.close();
        }
    }

    /**
     * An empty uri returns before any row or file is created. The local path depends only on the
     * hash, so two downloads with the same hash use one cache file.
     */
    public void insertDownload(Context context, int mount_id, String uri, String file_hash, long total_bytes, int operation, int data_type, String file_version, DownloadThread.ProgressListener progressListener) {
        synchronized (lock) {
            if (TextUtils.isEmpty(uri))
                return;

            String path = VelvovikConfig.getCacheSubdir(file_hash);

            File file = new File(path);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            // Deleting first and then creating an empty file drops any partial data from an
            // earlier attempt. If createNewFile fails, the error is only printed and the row is
            // still inserted.
            file.delete();

            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            String filename = TextFormatter.getFileName(uri);

            ContentValues contentValues = new ContentValues();
            contentValues.put("mount_id", mount_id);
            contentValues.put("uri", uri);
            contentValues.put("_data", path);
            contentValues.put("title", filename);
            contentValues.put("mimetype", AppController.getInstance().getMimeType(path));
            contentValues.put("status", 1);
            contentValues.put("filehash", file_hash);
            contentValues.put("current", 0);
            contentValues.put("total", total_bytes);
            contentValues.put("type", 1);
            contentValues.put("operation", operation);
            contentValues.put("data_type", data_type);
            contentValues.put("file_version", file_version);
            contentValues.put("account", VelvovikConfig.getAccountId(context));

            // The new row is read back by its id, so the DownloadTask holds exactly what the
            // provider stored. It is queued with key 0, the same key removeFromQueues uses for
            // downloads.
            Uri dtUri = context.getContentResolver().insert(DatabaseContract.NetInfo.CONTENT_URI, contentValues);
            long taskId = ContentUris.parseId(dtUri);
            DownloadTask dt = getItem(taskId);
            GKApplication.getInstance().getDownloadManager().addTask(taskId, new DownloadThread(context, dt, progressListener), 0);
        }

    }

    /**
     * Returns null when no row has this id, and closes the cursor on both paths. The columns
     * visible, account, upload_server, upload_session and error_description are not copied into
     * the task.
     */
    public DownloadTask getItem(long taskId) {
        synchronized (lock) {
            // The application's resolver is used because no Context is passed in. Lookup is by id
            // alone, with no account filter.
            Cursor cursor = AppController.getInstance().getContentResolver().
                    query(ContentUris.withAppendedId(DatabaseContract.NetInfo.CONTENT_URI, taskId),
                            columns, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(0);
                String uri = cursor.getString(1);
                String data = cursor.getString(2);
                String mimetype = cursor.getString(4);
                String title = cursor.getString(6);
                int status = cursor.getInt(5);
                int type = cursor.getInt(13);
                long last_modify = cursor.getLong(3);
                String hash = cursor.getString(7);
                long current_bytes = cursor.getLong(8);
                long total_bytes = cursor.getLong(9);
                int operation = cursor.getInt(10);
                String full_path = cursor.getString(12);
                int mount_id = cursor.getInt(11);
                int is_follow = cursor.getInt(15);
                String file_version = cursor.getString(20);
                long create_dateline = cursor.getLong(21);
                int data_type = cursor.getInt(19);
                String dailogId = cursor.getString(23);
                int entId = cursor.getInt(24);
                DownloadTask dt = new DownloadTask(id,
                        uri, data, mimetype, title,
                        status, type, last_modify,
                        hash, current_bytes, total_bytes,
                        operation, full_path, mount_id,
                        is_follow, file_version, create_dateline, data_type, dailogId, entId);
                cursor.close();
                return dt;
            } else {
                if (cursor != null) cursor.close();
                return null;
            }
        }
    }

    /**
     * Lookup is by id alone with no account filter, and the caller must close the returned cursor.
     */
    public Cursor queryById(long id) {
        synchronized (lock) {
            return AppController.getInstance().getContentResolver().
                    query(ContentUris.withAppendedId(DatabaseContract.NetInfo.CONTENT_URI, id),
                            columns, null, null, null);
        }
    }

    /**
     * A missing row is a no-op. A finished row (status 4) is kept and gets visible set to 1. Any
     * other row is dropped from every queue and then deleted.
     */
    public void removeById(Context context, long id) {
        synchronized (lock) {
            Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(DatabaseContract.NetInfo.CONTENT_URI, id), columns, null, null, null);
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return;
                }
                int isSync = cursor.getInt(15);
                int status = cursor.getInt(5);
                cursor.close();

                if (status == 4) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("visible", 1);
                    context.getContentResolver().update(ContentUris.withAppendedId(DatabaseContract.NetInfo.CONTENT_URI, id), contentValues, null, null);

                } else {
                    // The task leaves the queues before its row is deleted, so no queued task is
                    // left pointing at a removed row.
                    removeFromQueues(id);
                    context.getContentResolver().delete(ContentUris.withAppendedId(DatabaseContract.NetInfo.CONTENT_URI, id), null, null);
                }
            }
        }
    }

    /**
     * Only the first matching row's id is taken out of the queues, but the delete uses the same
     * clause and removes every matching row. For example, two rows with the same path and mount
     * are both deleted while only one is dequeued.
     */
    public void removeUploadByPath(Context context, String server_full_path, int mount_id) {
        synchronized (lock) {
            String sSelectionClause = "account = '" + VelvovikConfig.getAccountId(context) + "'" +
                    " AND type = 2 AND " +
                    "(server_path = ? AND "
                    + "mount_id=" + mount_id + ")";
            Cursor cursor = context.getContentResolver().query(
                    DatabaseContract.NetInfo.CONTENT_URI,
                    columns,
                    sSelectionClause,
                    new String[]{server_full_path},
                    null
            );
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    long id = cursor.getLong(0);
                    removeFromQueues(id);
                    context.getContentResolver().delete(DatabaseContract.NetInfo.CONTENT_URI, sSelectionClause, new String[]{server_full_path});
                    AppLog.logTrace("deleteUploadingItem success");
                }
                cursor.close();
            }
        }
    }

    /**
     * Re-queues the upload through retryItem: the old row is removed and a new pending one is
     * inserted.
     */
    public void retryUploadByPath(Context context, String server_full_path, int mount_id) {
        // When several rows match, only the first one is retried.
        synchronized (lock) {
            String sSelectionClause = "account = '" + VelvovikConfig.getAccountId(context) + "'" +
                    " AND type = 2 AND " +
                    "(server_path = ? AND "
                    + "mount_id=" + mount_id + ")";
            Cursor cursor = context.getContentResolver().query(
                    DatabaseContract.NetInfo.CONTENT_URI,
                    columns,
                    sSelectionClause,
                    new String[]{server_full_path},
                    null
            );
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    long id = cursor.getLong(0);
                    retryItem(context, id);
                }
                cursor.close();
            }
        }
    }

    /**
     * Looks up the first upload row with this dialog id and hash and passes it to retryItem. That
     * removes the row and inserts a fresh pending upload built from the same values.
     */
    public void cancelByDialog(Context context, String dialogId, String file_hash) {
        synchronized (lock) {
            String sSelectionClause = "account = '" + VelvovikConfig.getAccountId(context) + "'" +
                    " AND type= 2" +
                    " AND dialogid = ? " +
                    " AND filehash= ? ";
            Cursor cursor = context.getContentResolver().query(
                    DatabaseContract.NetInfo.CONTENT_URI,
                    columns,
                    sSelectionClause,
                    new String[]{dialogId, file_hash},
                    null
            );
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    long id = cursor.getLong(0);
                    retryItem(context, id);
                }
                cursor.close();
            }
        }

    }

    /**
     * removeById runs before the values are used, so insertUpload's duplicate check finds a
     * deleted row no longer, or finds a finished row with status 4. Only uploads are inserted
     * again; a download row is just removed.
     */
    public void retryItem(Context context, long id) {
        synchronized (lock) {
            Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(DatabaseContract.NetInfo.CONTENT_URI, id), columns, null, null, null);
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return;
                }
                removeById(context, id);
                int type = cursor.getInt(13);
                if (type == 2) {
                    Uri uri = Uri.parse(cursor.getString(1));
                    insertUpload(context,
                            uri, cursor.getInt(11),
                            cursor.getString(12),
                            cursor.getLong(9),
                            cursor.getInt(15),
                            cursor.getString(7),
                            cursor.getLong(21),
                            cursor.getString(23),
                            cursor.getInt(24));
                }
                cursor.close();
            }
        }
    }

    /**
     * Deletes every upload row of this account that is not finished. The queues are not touched
     * here.
     */
    public void removeUnfinished(Context context) {
        synchronized (lock) {
            String sSelectionClause = "account = '" + VelvovikConfig.getAccountId(context) + "'" +
                    " AND type = 2" +
                    " AND status != 4";
            context.getContentResolver().delete(DatabaseContract.NetInfo.CONTENT_URI, sSelectionClause, null);
        }
    }


    /**
     * A null uri, or a null cursor from the duplicate check, returns with no insert. The duplicate
     * check matches server_path on any mount and looks only at the first row by _id.
     */
    public void insertUpload(Context context, Uri uri, int mount_id, final String server_full_path, long total_bytes, int is_synce, String hash, long create_dateline, String dialogId, int entId) {
        synchronized (lock) {
            if (uri == null) return;

            boolean shouldInsert;
            Cursor cursor = findByServerPath(context, server_full_path);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // an existing task is only replaced when it is reset, failed, finished or belongs to a chat
                    shouldInsert = false;
                    if (cursor.moveToFirst()) {
                        int status = cursor.getInt(5);
                        // An existing pending or running row (status 1 or 3) with no dialog id
                        // blocks the insert. For example, status 3 from a file upload does
                        // nothing, while status 5 allows a new row.
                        if (status == 6
                                || status == 5
                                || status == 4
                                || !TextUtils.isEmpty(dialogId)) {
                            int id = cursor.getInt(0);
                            // A non-sync request removes the old row in any allowed status. A sync
                            // request removes it only if it failed, so reset or finished sync rows
                            // stay next to the new row.
                            if (is_synce == 0) {
                                removeById(context, id);
                            } else if (status == 5) {
                                removeById(context, id);
                            }
                            shouldInsert = true;
                        }
                    }
                } else {
                    shouldInsert = true;
                }
            } else {
                return;
            }

            if (shouldInsert) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("uri", uri.toString());

                String filename = TextFormatter.getFileName(server_full_path);
                // For uploads, _data holds only the file name taken from the server path, unlike
                // downloads, where it holds the cache file path.
                contentValues.put("_data", filename);
                contentValues.put("mount_id", mount_id);
                contentValues.put("server_path", server_full_path);
                contentValues.put("title", filename);
                contentValues.put("mimetype", AppController.getInstance().getMimeType(filename));
                contentValues.put("status", 1);
                contentValues.put("current", 0);
                contentValues.put("total", total_bytes);
                contentValues.put("filehash", hash);
                contentValues.put("type", 2);
                contentValues.put("operation", 0);
                contentValues.put("createdateline", create_dateline);
                contentValues.put("account", VelvovikConfig.getAccountId(context));
                contentValues.put("sync", is_synce);
                contentValues.put("dialogid", dialogId);
                contentValues.put("entid", entId);

                Uri dtUri = context.getContentResolver().insert(DatabaseContract.NetInfo.CONTENT_URI, contentValues);
                long taskId = ContentUris.parseId(dtUri);
                UploadTask ut = new UploadTask(context, getItem(taskId));
                // The queue key is the sync flag, 0 or 1, which is why removeFromQueues clears
                // both keys from the upload manager.
                GKApplication.getInstance().getUploadManager().addTask(taskId, ut, is_synce);

                // After queueing, the file entry in this mount's compare database is marked as
                // queued for upload.
                SQLiteDatabase db = DatabaseHelper.getCompare(context, mount_id).getWritableDatabase();
                FileDataBaseManager.getInstance().markUploadQueued(db, server_full_path);
            }
            cursor.close();
        }
    }

    /**
     * Matches uploads by server path on every mount. insertUpload relies on the _id order so that
     * the oldest row comes first.
     */
    public Cursor findByServerPath(Context context, String server_path) {
        synchronized (lock) {
            String sSelectionClause = "account = '" + VelvovikConfig.getAccountId(context) + "'" +
                    " AND type= 2" +
                    " AND server_path = ?";
            return context.getContentResolver().query(
                    DatabaseContract.NetInfo.CONTENT_URI,
                    columns,
                    sSelectionClause,
                    new String[]{server_path},
                    "_id"
            );
        }
    }

    /**
     * String.valueOf turns a null hash into the text "null", so a null hash matches only rows that
     * store that text.
     */
    public Cursor queryByPathAndHash(Context context, String server_full_path, int mount_id, String file_hash) {
        synchronized (lock) {
            String sSelectionClause = "account = '" + VelvovikConfig.getAccountId(context) + "'" +
                    " AND type= 2" +
                    " AND server_path = ?"
                    + " AND mount_id=" + mount_id +
                    " AND filehash = ?";
            return context.getContentResolver().query(
                    DatabaseContract.NetInfo.CONTENT_URI,
                    columns,
                    sSelectionClause,
                    new String[]{server_full_path, String.valueOf(file_hash)},
                    "_id"
            );
        }
    }

    public Cursor queryByDialogAndHash(Context context, String dialogId, String file_hash) {
        synchronized (lock) {
            String sSelectionClause = "account = '" + VelvovikConfig.getAccountId(context) + "'" +
                    " AND type= 2" +
                    " AND dialogid = ? " +
                    " AND filehash = ?";
            return context.getContentResolver().query(
                    DatabaseContract.NetInfo.CONTENT_URI,
                    columns,
                    sSelectionClause,
                    new String[]{dialogId, String.valueOf(file_hash)},
                    "_id"
            );
        }
    }

    /**
     * data_type is pasted into the clause as a number, while the uri is bound. The caller closes
     * the cursor.
     */
    public Cursor queryByUriAndType(Context context, String uri, int data_type) {
        synchronized (lock) {
            String sSelectionClause = "account = '" + VelvovikConfig.getAccountId(context) + "'" +
                    " AND type= 1" +
                    " AND uri = ?" +
                    " AND data_type = " + data_type;
            return context.getContentResolver().query(
                    DatabaseContract.NetInfo.CONTENT_URI,
                    columns,
                    sSelectionClause,
                    new String[]{uri},
                    null
            );
        }
    }

    /**
     * Like removeUploadByPath: only the first match's id leaves the queues, but every matching
     * download row is deleted.
     */
    public final void removeByUriAndType(Context context, String uri, int data_type) {
        synchronized (lock) {
            String sSelectionClause = "account = '" + VelvovikConfig.getAccountId(context) + "'" +
                    " AND type = 1" +
                    " AND uri = ?" +
                    " AND data_type = " + data_type;
            Cursor cursor = context.getContentResolver().query(
                    DatabaseContract.NetInfo.CONTENT_URI,
                    columns,
                    sSelectionClause,
                    new String[]{uri},
                    null
            );
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    long id = cursor.getLong(0);
                    removeFromQueues(id);
                    context.getContentResolver().delete(DatabaseContract.NetInfo.CONTENT_URI,
                            sSelectionClause, new String[]{uri});
                    AppLog.logWarn("deleteSpecialItem", "id: " + id);
                }
                cursor.close();
            }
        }
    }

    /**
     * Only the operation column is written. Status and queues stay as they are.
     */
    public void setOperation(Context context, long id, int operation) {
        synchronized (lock) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("operation", operation);
            context.getContentResolver().update(ContentUris.withAppendedId(
                    DatabaseContract.NetInfo.CONTENT_URI, id), contentValues, null, null);
        }
    }

    /**
     * Ids of 0 or less are ignored. Downloads are queued under key 0 and uploads under their sync
     * flag, so all three entries are cleared.
     */
    private void removeFromQueues(long id) {
        synchronized (lock) {
            if (id > 0) {
                GKApplication.getInstance().getDownloadManager().removeTask(id, 0);
                GKApplication.getInstance().getUploadManager().removeTask(id, 0);
                GKApplication.getInstance().getUploadManager().removeTask(id, 1);
            }
        }
    }


    /**
     * Returns column 1 (uri) of the first matching upload row, or "" when nothing
     * matches.
     */
    public String getLocalPathByServerPath(long mount_id, String path) {
        synchronized (lock) {
            String localPath = "";
            // The application context supplies the account, and mount_id is pasted into the
            // clause, so this works without a caller Context.
            String sSelectionClause = "account = '" + VelvovikConfig.getAccountId(AppController.getInstance()) + "'" +
                    " AND type = 2" +
                    " AND server_path = ?" +
                    " AND mount_id = " + mount_id;
            Cursor cursor = AppController.getInstance().getContentResolver().query(DatabaseContract.NetInfo.CONTENT_URI,
                    columns, sSelectionClause, new String[]{path}, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    localPath = cursor.getString(1);
                }
                cursor.close();
            }
            return localPath;
        }
    }
}
