/*
 * Keeps a chat store in an encrypted SQLCipher database. It has a dialog_list table of dialog
 * rows, one message table per dialog keyed by dateline, one dialog_pieces row per dialog recording
 * the time ranges already fetched, and a per-dialog "dynamic" table of datelines of messages saved
 * as they arrive. Writes go through insertMessages and the dialog upsert methods, serialized on
 * the shared lock, and reads rebuild DialogMessage and Dialog2 objects from fixed column
 * positions. Before getDialogMessages reads, it folds any dynamic datelines into the stored ranges
 * and then reads only the last range. UI effects leave through a main-thread Handler as listener
 * dispatch, a debounced data-changed callback and a debounced notification.
 */
package com.velvovik.cloud.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.file.FileMover;
import com.velvovik.cloud.data.Dialog2;
import com.velvovik.cloud.data.DialogMessage;
import com.velvovik.cloud.data.DialogReadStatus;
import com.velvovik.cloud.data.DialogSetting;
import com.velvovik.cloud.data.FileMessageData;
import com.velvovik.cloud.data.NotificationItem;
import com.velvovik.cloud.database.SQLiteUtil;
import com.velvovik.cloud.auth.SocketIOManager;
import com.velvovik.cloud.util.CacheStorage;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.AppController;
import com.velvovik.library.db.DatabaseHelper;
import com.velvovik.library.exception.ServerException;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.FileUtils;
import com.velvovik.library.util.Sha1Hasher;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;
import com.velvovik.nativelib.PiecesCombineInvoker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * Used as one shared instance through getInstance. Almost every database method holds the
 * inherited lock. Java monitors are reentrant, so methods that call one another while holding it,
 * such as loadHistoryMessages calling queryMessages, do not block themselves.
 */
public class ChatDataBaseManager extends BaseDao {
    private static final String TAG = "ChatDataBaseManager";
    /**
     * Keyed by a caller-chosen string, so adding under an existing key replaces that listener. The
     * map is created on the first addMessageListener and stays null until then, which is why every
     * reader checks for null first.
     */
    private HashMap<String, MessageListener> messageListeners;
    /**
     * Receives onDataChanged from the handler's what=2 path. Only one is held at a time, and a
     * later setUpdateListener replaces it.
     */
    public UpdateListener updateListener;
    /**
     * Cached database passphrase. Null or empty makes getCipher derive it again, which is what
     * clearCipher forces.
     */
    private String cipher;

    /**
     * Receives notification items from the handler's what=3 path. While it is null, queued
     * notifications are dropped without effect.
     */
    private DynamicNoticeListener dynamicListener;

    /**
     * Bound to the main looper, so callbacks posted from background database writes run on the UI
     * thread. The what codes are 1 for message dispatch, 2 for onDataChanged and 3 for a
     * notification.
     */
    private final Handler handler = new MessageHandler(this);

    public void setDynamicListener(DynamicNoticeListener dynamicListener) {
        this.dynamicListener = dynamicListener;
    }

    /**
     * Private so the only instance is the one InstanceHolder creates.
     */
    private ChatDataBaseManager()  {

    }

    public static ChatDataBaseManager getInstance() {
        return InstanceHolder.instance; 
    }

    /**
     * Returns null when opening fails, including when getCipher throws IllegalArgumentException
     * for account id 0, which the catch absorbs. Every caller therefore checks for null and isOpen
     * before touching the database. Readable and writable modes use the same passphrase.
     */
    private SQLiteDatabase getDatabase(boolean isWritable) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(AppController.getInstance());

        SQLiteDatabase db = null;
        try {
            if (isWritable) {
                db = databaseHelper.getWritableDatabase(getCipher());
            } else {
                db = databaseHelper.getReadableDatabase(getCipher());
            }
        } catch (SQLiteException|IllegalArgumentException e) {
            AppLog.logError(TAG, "getDB:" + e.getMessage());
        }
        return db;
    }

    /**
     * Column order is relied on by index: getMessage and queryMessages read 0 as id, 1 dateline, 2
     * sender, 3 content, 4 file, 5 property, 6 act, 7 stat, 8 metadata, 9 permission and 10
     * sessionid. Reordering this array changes which field each getter fills.
     */
    private static final String[] MESSAGE_COLUMNS = new String[]{"id", "dateline",
            "sender", "content", "file", "property", "act",
            "stat", "metadata", "permission", "sessionid"};

    /**
     * Goes through the non-silent path of insertMessages, so a type 0 or 3 message is dispatched
     * to listeners and may raise a notification. It then asks the debounced data-changed callback
     * to fire.
     */
    public void insertMessage(DialogMessage message) {
        ArrayList<DialogMessage> messages = new ArrayList<>();
        messages.add(message);
        saveMessages(messages);

        scheduleUpdate();
    }

    /**
     * Debounces onDataChanged: each call cancels a pending what=2 and reschedules it 300 ms out.
     * For example, calls at 0, 100 and 200 ms give a single callback at 500 ms.
     */
    public void scheduleUpdate() {
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2, 300);
    }

    /**
     * The insertDialog flag here only decides whether the dateline is also recorded in the dynamic
     * table. The message itself always takes the dispatching path through insertMessage. For type
     * 0 or 3 messages, the dialog's getmessagedateline is also moved to this message's dateline
     * before the insert.
     */
    public void saveMessage(DialogMessage message, boolean insertDialog){
        if(insertDialog) updateDialogDynamicDateline(message.getDialogId(), message.getDateline());
        if (message.getType() == 3 || message.getType() == 0)
            updateLastMessageDateline(message.getDialogId(),message.getDateline());
        insertMessage(message);
    }

    /**
     * Looks the row up by dateline, the message table's primary key, and writes stat only when a
     * row exists. A dateline with no stored message changes nothing.
     */
    public void updateMessageStatus(String dialogId, long dateline, int type) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(true);

            if (db == null || !db.isOpen()) return;
            String tableName = getDialogTableName(dialogId);
            Cursor cursor = SQLiteUtil.getInstance().query(tableName, MESSAGE_COLUMNS, "dateline=" + dateline, null, null, db, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    ContentValues values = new ContentValues();
                    values.put("stat", type);
                    SQLiteUtil.getInstance().update(tableName, values, "dateline=" + dateline, null, db);

                }
                cursor.close();
            }
        }
    }

    /**
     * Same lookup as updateMessageStatus, but it stores the local id in sessionid. insertMessages
     * later uses that column to match a server echo to this row.
     */
    public void updateMessageSessionId(String dialogId, long dateline, String sessionId) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(true);

            if (db == null || !db.isOpen()) return;
            String tableName = getDialogTableName(dialogId);
            Cursor cursor = SQLiteUtil.getInstance().query(tableName, MESSAGE_COLUMNS, "dateline=" + dateline, null, null, db, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    ContentValues values = new ContentValues();
                    values.put("sessionid", sessionId);
                    SQLiteUtil.getInstance().update(tableName, values, "dateline=" + dateline, null, db);

                }
                cursor.close();
            }
        }
    }

    /**
     * Reads the stored draft by dateline and gives it a fresh local id. It saves that id as the
     * row's sessionid before sending, so the reply can be matched by sessionid and update the same
     * row. getMessage never returns null, so an unknown dateline sends an empty message.
     */
    public void sendMessage(String dialogId, long dateline) {
        final DialogMessage message = getMessage(dialogId, dateline);
        message.generateLocalId();
        updateMessageSessionId(dialogId, dateline, message.getLocalId());

        final Dialog2 dialog = getDialog(dialogId);
        SocketIOManager.getInstance().sendMessage(message, new SocketIOManager.ResponseCallback() {
            @Override
            public void onResult(int type, Object result, boolean isSuccess, int code) {
                // Only result type 2 is acted on; other result types are ignored.
                if (type == 2) {
                    if (isSuccess) {

                        // Saved with type 3 and insertDialog true. If the returned message carries
                        // the same local id, insertMessages finds the row by sessionid and updates
                        // it in place rather than adding a second row.
                        DialogMessage successMessage = (DialogMessage) result;
                        successMessage.setType(3);
                        saveMessage(successMessage, true);

                        // The tip is a separate local message stamped with the current time as its
                        // dateline, which is also its primary key, and sent as the current member.
                        // It is only stored for codes 40314 and 40315.
                        DialogMessage tipMessage = new DialogMessage();
                        tipMessage.setDateline(System.currentTimeMillis());
                        tipMessage.setDialogId(successMessage.getDialogId());
                        tipMessage.setType(0);
                        tipMessage.setSender(CloudApi.getInstance().getMemberId());
                        tipMessage.generateLocalId();

                        // Code 40314 stores the member-disable tip and 40315 the member-quit tip,
                        // each with its own act string so it can be told apart later. Any other
                        // code shows a toast instead and stores no tip.
                        if (code == 40314) {
                            tipMessage.setContent(GKApplication.getContext().getString(R.string.yk_dialog_message_ent_member_disable_tip));
                            tipMessage.setAct("message_ent_member_disable");
                            saveMessage(tipMessage, true);
                        } else if (code == 40315) {
                            tipMessage.setContent(GKApplication.getContext().getString(R.string.yk_dialog_message_ent_member_quit_tip));
                            tipMessage.setAct("message_ent_member_quit");
                            saveMessage(tipMessage, true);
                        } else {
                            ToastUtils.showToast(R.string.tip_is_connecting_chat_service);
                        }

                    } else {
                        // A failed send is stored back with type 0 only when the callback supplies
                        // the message. A null result leaves the stored row as it was.
                        if (null != result) {
                            DialogMessage errorDialogMessage = (DialogMessage) result;
                            errorDialogMessage.setType(0);
                            saveMessage(errorDialogMessage, true);
                        }
                    }
                }
            }
        }, dialog);

    }

    /**
     * Returns a blank DialogMessage, never null, when the database is unavailable or no row has
     * this dateline. Fields are read by the MESSAGE_COLUMNS positions.
     */
    public DialogMessage getMessage(String dialogId, long dateline) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(false);
            DialogMessage message = new DialogMessage();

            if (db == null || !db.isOpen()) return message;
            String tableName = getDialogTableName(dialogId);
            Cursor cursor = SQLiteUtil.getInstance().query(tableName, MESSAGE_COLUMNS, "dateline=" + dateline, null, null, db, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    message.setDialogId(dialogId);
                    message.setContent(cursor.getString(3));
                    message.setDateline(cursor.getLong(1));
                    message.setSender(cursor.getInt(2));
                    message.setType(cursor.getInt(7));
                    message.setAct(cursor.getString(6));
                    message.setMessageId(cursor.getString(0));
                    message.setFilesJson(cursor.getString(4));
                    message.setProperty(cursor.getString(5));
                    message.setMetadataJson(cursor.getString(8));
                    message.setPermissionJson(cursor.getString(9));
                    message.setLocalId(cursor.getString(10));
                }
                cursor.close();

            }
            return message;
        }
    }


    /**
     * Orders by dateline ascending. It accepts two DialogMessage objects or two Long values, and
     * both arguments must be the same kind. Any other type leaves both datelines at 0, so the pair
     * compares equal.
     */
    private class DatelineComparator implements Comparator<Object> {
        @Override
        public int compare(Object lhs, Object rhs) {
            long lhDateline = 0;
            long rhDateline = 0;

            if (lhs instanceof DialogMessage) {
                DialogMessage lhMessage = (DialogMessage) lhs;
                DialogMessage rhMessage = (DialogMessage) rhs;
                lhDateline = lhMessage.getDateline();
                rhDateline = rhMessage.getDateline();
            }else if(lhs instanceof Long){
                lhDateline = (Long)lhs;
                rhDateline = (Long)rhs;
            }
            // Compares explicitly rather than subtracting, so large differences between long
            // datelines cannot overflow the int result.
            if (lhDateline < rhDateline) return -1;
            if (lhDateline > rhDateline) return 1;

            return 0;
        }
    }

    /**
     * Sorts the caller's list in place, oldest first.
     */
    public void sortMessages(ArrayList<DialogMessage> messages){
        Collections.sort(messages, new DatelineComparator());
    }

    /**
     * Stores a page of a dialog's history fetched up to endTime and records the range it covers. A
     * page shorter than 50 means the server has no older messages, so the range is extended down
     * to 0, meaning the start of the dialog.
     */
    public void saveHistoryPage(String dialogId, ArrayList<DialogMessage> page, long endTime){
        if (page.size() > 0) {
            sortMessages(page);
            saveMessagesAndUpdateDialog(page, dialogId);
        }
        // Worked example with endTime 5000: a full page of 50 whose oldest message, after sorting,
        // has dateline 1000 records "1000-5000". A page of 12, or an empty page, records "0-5000".
        // page.get(0) is only reached when the page has 50 or more elements, so an empty page
        // cannot fail here.
        combineDialogPieces(dialogId, page.size() < 50 ? 0 : page.get(0).getDateline(), endTime);
    }
    // DIALOG PIECES
    private static final String[] PIECES_COLUMNS = new String[]{"dialogid", "pieces"};

    /**
     * The dynamic datelines come back ascending, so the first and last are the earliest and latest
     * live arrivals. That span is added as one range, and the dynamic table is dropped. The next
     * live message then starts a fresh table through updateDialogDynamicDateline.
     */
    public void combineAndClearDynamicDatelines(String dialogId){
        //get dynamicDatlines
        ArrayList<Long> dynamicDatelines = getDialogDynamicDatelines(dialogId);
        //combine dialog_ pieces and dynamic_ pieces
        if(dynamicDatelines != null && dynamicDatelines.size()>0){
            AppLog.logWarn(TAG, "combineAndClearDialogDynamicDateline:"+dynamicDatelines.get(0) + "-" + dynamicDatelines.get(dynamicDatelines.size()-1));
            combineDialogPieces(dialogId,
                    dynamicDatelines.get(0),
                    dynamicDatelines.get(dynamicDatelines.size()-1));

            //delete dynamicDatelines Table
            deleteDynamicTable(dialogId);
        }
    }

    /**
     * When no dynamic datelines exist yet, an anchor is written first so the later range reaches
     * back to already-fetched history. The anchor is the last fetched dateline, or the dialog's
     * own dateline when that is 0 or equals the incoming one. Example: last fetched 800, message
     * 900 gives rows 800 and 900, so the range later becomes "800-900".
     */
    public void updateDialogDynamicDateline(String dialogId, long dateline){
        //如果DynamicDatelineTable不存在或者为空
        if(isDynamicDatelineEmpty(dialogId)){
            //插入最后一条消息Dateline
            long lastMessageDateline = getLastMessageDateline(dialogId);
            // An anchor equal to the message dateline would give a zero-width range, so the dialog
            // row's dateline is used instead. A blank Dialog2 from getDialog supplies whatever its
            // default dateline is.
            if(lastMessageDateline == 0 || lastMessageDateline == dateline){
                Dialog2 dialog = getDialog(dialogId);
                insertDialogDynamicDateline(dialogId, dialog.getDateline());
            }else{
                insertDialogDynamicDateline(dialogId, lastMessageDateline);
            }

            //插入messageDateline
            insertDialogDynamicDateline(dialogId, dateline);
        }else{
            // Repeating a dateline is harmless: insertDialogDynamicDateline skips one that is
            // already stored.
            insertDialogDynamicDateline(dialogId, dateline);
        }
    }

    /**
     * Appends the new range to the stored ranges and hands the whole string to the native
     * PiecesCombineInvoker. The result replaces the stored value. Example: stored "0-500" plus 400
     * to 900 passes "0-500,400-900" to combine. A null or empty result leaves the stored pieces
     * untouched.
     */
    public void combineDialogPieces(String dialogId, long startDateline, long endDateline){
        String originPieces = getDialogPieces(dialogId);
        String newPieces = buildPiecesRange(startDateline,endDateline);
        // Ranges are joined with "," (the format PiecesCombineInvoker reads).
        String targetPieces = originPieces.isEmpty() ? newPieces : originPieces + "," + newPieces;
        String outputPieces = PiecesCombineInvoker.combine(targetPieces);
        AppLog.logWarn(TAG, "combineDialogPieces=>newDialogPieces: "+targetPieces);
        AppLog.logWarn(TAG, "combineDialogPieces=>outputDialogPieces: "+outputPieces);
        if(null == outputPieces || outputPieces.isEmpty()){
            return;
        }
        insertDialogPieces(dialogId,outputPieces);
    }

    /**
     * Returns every dynamic dateline in ascending order. The list is empty, not null, when the
     * database is unavailable or the table does not exist.
     */
    public ArrayList<Long> getDialogDynamicDatelines(String dialogId){
        synchronized (lock){
            SQLiteDatabase db = getDatabase(false);
            String tableName = getDynamicTableName(dialogId);
            ArrayList<Long> datelines = new ArrayList<>();

            if (db == null || !db.isOpen() || !SQLiteUtil.getInstance().isTableExists(tableName, db)) return datelines;

            Cursor cursor = SQLiteUtil.getInstance().query(tableName, new String[]{"dateline"}, null, null, null, db, "dateline ASC ", null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    datelines.add(cursor.getLong(0));
                    cursor.moveToNext();
                }
            }
            if (cursor != null) cursor.close();
            return datelines;
        }
    }

    /**
     * Produces "start-end", for example 1000 and 5000 give "1000-5000". parseDialogPieces splits
     * on "-" to reverse this.
     */
    public String buildPiecesRange(long startDateline, long endDateline){
        return startDateline+"-"+endDateline;
    }

    /**
     * Uses only the last comma-separated range and returns its two numbers. Example:
     * "0-300,800-1200" gives [800, 1200]. An empty string gives an empty list, so callers check
     * isEmpty before calling get(0) and get(1).
     */
    public ArrayList<Long> parseDialogPieces(String dialogPieces){
        ArrayList<Long> pieces = new ArrayList<>();
        if(!dialogPieces.isEmpty()){
            String[] piecesArr = dialogPieces.split(",");
            String finalPieces = piecesArr[piecesArr.length-1];
            String[] rangeArr = finalPieces.split("-");
            for(int i=0;i<rangeArr.length;i++){
                pieces.add(Long.parseLong(rangeArr[i]));
            }
        }
        return pieces;
    }

    /**
     * Positions are read by index in getDialog and queryDialogs: 0 dialogid, 1 dateline, 2
     * lastmessage, 3 name, 4 createdateline, 5 type, 6 creator, 7 entid, 8 setting, 9
     * unreadcoount.
     */
    private static final String[] DIALOG_COLUMNS = new String[]{"dialogid", "dateline", "lastmessage",
            "name", "createdateline", "type", "creator", "entid", "setting", "unreadcoount"};

    /**
     * insertDialog marks history imports and silent suppresses UI effects; either one skips
     * listener dispatch, the last-message update and the notification. Each message upserts into
     * its dialog's table, and a batch may span several dialogs. All rows are written inside one
     * transaction.
     */
    private void insertMessages(ArrayList<DialogMessage> messages, boolean insertDialog, boolean silent) {
        synchronized (lock) {
            AppLog.logWarn(TAG, "insertDialogMessageData");
            SQLiteDatabase db = getDatabase(true);
            if (db != null && db.isOpen()) {
                // The transaction commits only at setTransactionSuccessful below. Returning
                // earlier through endTransaction rolls back every row already written in this
                // batch.
                db.beginTransaction();
                for (DialogMessage message : messages) {

                    String tableName = getDialogTableName(message.getDialogId());

                    // The table is created on first use for each dialog. If creation fails, the
                    // whole batch is abandoned and nothing from it is kept.
                    if (!SQLiteUtil.getInstance().isTableExists(tableName, db) && !createMessageTable(db, tableName)) {
                        db.endTransaction();
                        return;
                    }
                    String selection = "";
                    boolean messageExist = false;
                    // An existing row is matched first by sessionid, the local id set before
                    // sending, and then by server id. An acknowledged send therefore replaces its
                    // local draft instead of adding a second row.
                    if (!TextUtils.isEmpty(message.getLocalId())) {
                        Cursor sessionCursor = SQLiteUtil.getInstance().query(tableName, MESSAGE_COLUMNS,
                                "sessionid=" + message.getLocalId(), null, null, db, null, null);
                        if (sessionCursor != null && sessionCursor.getCount() > 0) {
                            messageExist = true;
                            selection = "sessionid=" + message.getLocalId();
                        }
                        if (sessionCursor != null) sessionCursor.close();
                    }
                    // Falls back to the server id only when there is no local id or no row holds
                    // it.
                    if (!messageExist) {
                        Cursor cursor = SQLiteUtil.getInstance().query(tableName, MESSAGE_COLUMNS,
                                "id=" + message.getMessageId(), null, null, db, null, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            messageExist = true;
                            selection = "id=" + message.getMessageId();
                        }
                        if (cursor != null) cursor.close();
                    }

                    ContentValues valuesInsert = new ContentValues();
                    valuesInsert.put("id", message.getMessageId());
                    valuesInsert.put("dateline", message.getDateline());
                    valuesInsert.put("sender", message.getSender());
                    valuesInsert.put("content", message.getContent());
                    valuesInsert.put("file", message.getFilesJson());
                    valuesInsert.put("property", message.getProperty());
                    valuesInsert.put("act", message.getAct());
                    valuesInsert.put("metadata", message.getMetadataJson());
                    valuesInsert.put("permission", message.getPermissionJson());
                    valuesInsert.put("stat", message.getType());
                    valuesInsert.put("sessionid", message.getLocalId());

                    // file_name is not one of MESSAGE_COLUMNS. It is filled from the first parsed
                    // file entry so it can be stored, and stays empty when there is no file JSON
                    // or it does not parse.
                    String fileName = "";
                    if (!TextUtils.isEmpty(message.getFilesJson())) {
                        FileMessageData fileMessage = FileMessageData.fromJsonArray(message.getFilesJson());
                        if (fileMessage != null) fileName = fileMessage.getFileName();
                    }
                    valuesInsert.put("file_name", fileName);
                    // Update or insert is chosen by the lookup above. A new message with the same
                    // dateline as a stored one still collides on the dateline primary key.
                    if (messageExist) {
                        SQLiteUtil.getInstance().update(tableName, valuesInsert, selection, null, db);
                    } else {
                        SQLiteUtil.getInstance().insert(tableName, TextFormatter.join(MESSAGE_COLUMNS, ","), valuesInsert, db);
                    }

                    // Only type 0 and 3 messages are dispatched, each as a what=1 message to the
                    // main thread. A ServerException from buildDisplayContent is ignored here, so
                    // the message is still dispatched.
                    if (!insertDialog && !silent && (message.getType() == 0 || message.getType() == 3)) {
                        try {
                            message.buildDisplayContent();
                        } catch (ServerException e) {
                        }
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = message;
                        handler.sendMessage(msg);
                    }

                }


                // Commits the batch. It is reached only when every dialog table existed or could
                // be created.
                db.setTransactionSuccessful();

                db.endTransaction();
            }
        }

        //全部插入库中后提醒界面更新新消息
        if(!insertDialog && !silent){
            // Runs after the lock is released, and only for batches of 1 to 50 messages. Larger
            // batches leave the dialog's last message and notification alone. The sort reorders
            // the caller's list so the newest message is last.
            if (messages.size() <= 50 && messages.size() > 0) {
                Collections.sort(messages, new DatelineComparator());
                DialogMessage lastMessage = messages.get(messages.size() - 1);
                updateLastMessageContent(lastMessage);

                notifyNewMessage(lastMessage);
            }
        }

    }

    /**
     * Replaces any pending notification with this one and fires it 300 ms later. Example: three
     * messages 100 ms apart give a single notification for the third, 300 ms after it arrives.
     * Messages that are not notifiable leave the pending one in place.
     */
    private void notifyNewMessage(DialogMessage message) {
        if (message != null && message.isNotifiable()) {
            Message msg = new Message();
            msg.what = 3;

            msg.obj = NotificationItem.fromMessage(message);
            handler.removeMessages(3);
            handler.sendMessageDelayed(msg, 300);
        }
    }

    /**
     * Normal live path: upsert, dispatch to listeners, update the last message and notify.
     */
    public void saveMessages(ArrayList<DialogMessage> messages) {
        insertMessages(messages, false, false);
    }

    /**
     * History path: rows are stored without dispatch or notification. The dialog's last message is
     * only set when the dialog's table is still empty after the insert, for instance when the
     * batch was empty.
     */
    public void saveMessagesAndUpdateDialog(ArrayList<DialogMessage> messages,String dialogId){
        insertMessages(messages, true, false);

        if(isDialogEmpty(dialogId)){
            int size = messages.size();
            if(size>0){
                sortMessages(messages);
                DialogMessage lastMessage = messages.get(size - 1);
                updateLastMessageContent(lastMessage);
            }
        }
    }

    /**
     * Stores the rows without dispatch, last-message update or notification.
     */
    public void insertMessagesSilently(ArrayList<DialogMessage> messages) {
        insertMessages(messages, false, true);
    }

    /**
     * Single-item wrapper around insertDialogs.
     */
    public void insertDialog(Dialog2 dialog) {
        ArrayList<Dialog2> dialogs = new ArrayList<>();
        dialogs.add(dialog);
        insertDialogs(dialogs);
    }

    /***
     * 插入dialogList
     */
    public void insertDialogs(ArrayList<Dialog2> dialogs) {
        // Upserts each dialog by dialogid without a wrapping transaction, so dialogs earlier in
        // the list stay written if a later one fails.
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(true);

            if (db == null || !db.isOpen()) return;
            for (Dialog2 dialog : dialogs) {

                AppLog.logWarn(TAG, "insertDialogs:dialogid:" + dialog.getId());
                ContentValues values = new ContentValues();
                values.put("dateline", dialog.getDateline());
                values.put("name", dialog.getName());
                values.put("createdateline", dialog.getCreateDateline());
                values.put("type", dialog.getType());
                values.put("creator", dialog.getCreator());
                values.put("entid", dialog.getEntId());
                values.put("unreadcoount", dialog.getUnreadCount());
                values.put("nodisturb", dialog.isMuted() ? 1 : 0);
                values.put("lastmessage", TextUtils.isEmpty(dialog.getLastMessageText())?"":dialog.getLastMessageText());

                // An existing row keeps its dialogid, read position, mount id and fetch position.
                // Only the descriptive fields and unread count are overwritten.
                Cursor cursor = SQLiteUtil.getInstance().query("dialog_list", null, "dialogid='" + dialog.getId() + "'", null, null, db, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    //update
                    SQLiteUtil.getInstance().update("dialog_list", values, "dialogid='" + dialog.getId() + "'", null, db);
                } else {
                    //insert
                    values.put("dialogid", dialog.getId());
                    // New rows start with read position, mountid and fetch position at 0.
                    // getLastMessageDateline returns 0 for them, which updateDialogDynamicDateline
                    // treats as having no fetched history.
                    values.put("readmessagedateline", 0);
                    values.put("mountid", 0);
                    values.put("getmessagedateline", 0);
                    SQLiteUtil.getInstance().insert("dialog_list", TextFormatter.join(DIALOG_COLUMNS, ","), values, db);
                }
                if (cursor != null) cursor.close();
            }
        }

    }

    /**
     * Writes each status's read position only to dialogs already in dialog_list. Unknown dialog
     * ids are skipped without creating rows.
     */
    public void updateReadDatelines(ArrayList<DialogReadStatus> statuses) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(true);
            if (db == null || !db.isOpen()) return;

            for (DialogReadStatus status : statuses) {
                Cursor cursor = SQLiteUtil.getInstance().query("dialog_list", null, "dialogid='" + status.getDialogId() + "'", null, null, db, null, null);

                ContentValues values = new ContentValues();
                values.put("readmessagedateline", status.getReadDateline());

                if (cursor != null && cursor.getCount() > 0) {
                    SQLiteUtil.getInstance().update("dialog_list", values, "dialogid='" + status.getDialogId() + "'", null, db);
                }

                if (cursor != null) cursor.close();
            }
        }
    }

    /**
     * Single-item wrapper around updateDialogSettings.
     */
    public void insertDialogSetting(DialogSetting setting) {
        ArrayList<DialogSetting> settings = new ArrayList<>();
        settings.add(setting);
        updateDialogSettings(settings);
    }

    /**
     * Stores the raw setting JSON along with the sticky and do-not-disturb flags as 1 or 0, only
     * for existing dialogs. queryDialogs orders by sticky, and getUnreadCounts filters on
     * nodisturb.
     */
    public void updateDialogSettings(ArrayList<DialogSetting> settings) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(true);

            if (db == null || !db.isOpen()) return;
            for (DialogSetting setting : settings) {
                Cursor cursor = SQLiteUtil.getInstance().query("dialog_list", null, "dialogid='" + setting.getDialogId() + "'", null, null, db, null, null);

                ContentValues values = new ContentValues();
                values.put("getsettingdateline", setting.getDateline());
                values.put("setting", setting.getSetting());
                values.put("sticky", setting.isTop() ? 1 : 0);
                values.put("nodisturb", setting.isNotDisturb() ? 1 : 0);
                if (cursor != null && cursor.getCount() > 0) {
                    SQLiteUtil.getInstance().update("dialog_list", values, "dialogid='" + setting.getDialogId() + "'", null, db);
                }

                if (cursor != null) cursor.close();
            }
        }
    }

    /**
     * Records the dateline up to which messages have been fetched for the dialog. Nothing is
     * written when the dialog row does not exist.
     */
    public void updateLastMessageDateline(String dialogId, long dateline) {
        synchronized (lock) {
            AppLog.logWarn(TAG, "insertLastMessageDateline=>" + dialogId + " : " + dateline);
            SQLiteDatabase db = getDatabase(true);
            if (db == null || !db.isOpen()) return;

            ContentValues contentValues = new ContentValues();
            contentValues.put("getmessagedateline", dateline);

            Cursor cursor = SQLiteUtil.getInstance().query("dialog_list", DIALOG_COLUMNS, "dialogid='" + dialogId + "'", null, null, db, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                SQLiteUtil.getInstance().update("dialog_list", contentValues, "dialogid='" + dialogId + "'", null, db);
            }
            if (cursor != null) cursor.close();

        }

    }

    /***
     * 未读加1
     */
    public void increaseUnreadCount(String dialogId) {
        // Read-modify-write of unreadcoount under the lock, so concurrent increments through this
        // method cannot overwrite each other. Example: a stored 4 becomes 5.
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(true);
            if (db == null || !db.isOpen()) return;

            Cursor cursor = SQLiteUtil.getInstance().query("dialog_list", new String[]{"unreadcoount"}, "dialogid='" + dialogId + "'", null, null, db, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    int unreadCount = cursor.getInt(0);

                    ContentValues values = new ContentValues();
                    values.put("unreadcoount", unreadCount + 1);
                    SQLiteUtil.getInstance().update("dialog_list", values, "dialogid='" + dialogId + "'", null, db);
                }
            }
            if (cursor != null) cursor.close();
        }

    }

    /***
     * 获取单记录
     */
    public Dialog2 getDialog(String dialogId) {
        AppLog.logWarn(TAG, "getDialogDataById:" + dialogId);
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(false);
            // Returns an empty Dialog2 when the row is missing or the database is unavailable, so
            // callers get an object rather than null. lastmessage is not read here.
            Dialog2 dialog = new Dialog2();

            if (db != null && db.isOpen()) {
                Cursor cursor = SQLiteUtil.getInstance().query("dialog_list", DIALOG_COLUMNS, "dialogid='" + dialogId + "'", null, null, db, null, null);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        if (cursor.moveToFirst()) {
                            dialog.setDateline(cursor.getLong(1));
                            dialog.setCreator(cursor.getString(6));
                            dialog.setId(cursor.getString(0));
                            dialog.setUnreadCount(cursor.getInt(9));
                            dialog.setType(cursor.getString(5));
                            dialog.setName(cursor.getString(3));
                            dialog.setEntId(cursor.getInt(7));
                            dialog.setSettingsJson(cursor.getString(8));
                            dialog.setCreateDateline(cursor.getLong(4));
                        }
                    }
                    cursor.close();

                    AppLog.logWarn(TAG, "getDialogDataById,cursor close:" + cursor.isClosed());

                }
            }
            return dialog;
        }
    }

    /***
     * 设置为已读
     */
    public boolean markDialogRead(String dialogId) {
        // Sets the read position to the current time and clears the unread count. Returns true
        // only when the dialog row existed and was updated.
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(true);
            if (db == null || !db.isOpen()) return false;
            Cursor cursor = SQLiteUtil.getInstance().query("dialog_list", null, "dialogid='" + dialogId + "'", null, null, db, null, null);
            ContentValues values = new ContentValues();

            boolean isRead = false;
            if (cursor != null && cursor.getCount() > 0) {
                values.put("readmessagedateline", System.currentTimeMillis());
                values.put("unreadcoount", 0);

                SQLiteUtil.getInstance().update("dialog_list", values, "dialogid='" + dialogId + "'", null, db);
                isRead = true;
            }

            if (cursor != null) cursor.close();
            return isRead;
        }
    }


    /**
     * Matches on the server message id rather than dateline. Nothing changes when no row has that
     * id.
     */
    public void updateMessageFile(String dialogId, String dialogMessageId, String file) {
        synchronized (lock) {

            SQLiteDatabase db = getDatabase(true);
            String tableName = getDialogTableName(dialogId);
            if (db == null || !db.isOpen()) return;

            Cursor cursor = SQLiteUtil.getInstance().query(tableName, null, "id='" + dialogMessageId + "'", null, null, db, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                ContentValues values = new ContentValues();
                values.put("file", file);
                SQLiteUtil.getInstance().update(tableName, values, "id='" + dialogMessageId + "'", null, db);
            }

            if (cursor != null) cursor.close();
        }
    }

    /**
     * For each chat dialog, reloads the newest page through getDialogMessages and writes its last
     * message back to dialog_list. This also folds any pending dynamic datelines, and dialogs with
     * no loadable messages are left unchanged.
     */
    public void refreshLastMessages() {
        ArrayList<Dialog2> dialogs = getChatDialogs();
        for (Dialog2 dialog : dialogs) {
            ArrayList<DialogMessage> messages = getDialogMessages(dialog.getId());
            if (messages.size() > 0) {
                updateLastMessageContent(messages.get(messages.size() - 1));
            }
        }
    }

    /***
     * 更新最后一条消息
     */
    public void updateLastMessageContent(DialogMessage dialogMessage) {
        // Moves the dialog's dateline to the message's dateline along with the preview text.
        // getUnreadCounts compares this dateline with readmessagedateline, so it decides whether a
        // dialog counts as unread.
        AppLog.logWarn(TAG, "insertLastMessageContent");
        synchronized (lock) {
            String lastMessageContent = dialogMessage.getLastMessageText();
            String dialogId = dialogMessage.getDialogId();
            long dateline = dialogMessage.getDateline();

            SQLiteDatabase db = getDatabase(true);
            if (db == null || !db.isOpen()) return;

            Cursor cursor = SQLiteUtil.getInstance().query("dialog_list", DIALOG_COLUMNS, "dialogid='" + dialogId + "'", null, null, db, null, null);

            ContentValues contentValues = new ContentValues();
            contentValues.put("dateline", dateline);
            contentValues.put("lastmessage", lastMessageContent);

            if (cursor != null && cursor.getCount() > 0) {
                AppLog.logWarn(TAG, "update:dialogId=>" + dialogId);
                SQLiteUtil.getInstance().update("dialog_list", contentValues, "dialogid='" + dialogId + "'", null, db);
            }

            if (cursor != null) cursor.close();
        }
    }

    /**
     * Reports false when the database is unavailable, the same as for an absent dialog.
     */
    public boolean hasDialog(String dialogId) {
        boolean contain = false;
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(false);

            if (db == null || !db.isOpen()) return contain;

            Cursor cursor = SQLiteUtil.getInstance().query("dialog_list", new String[]{"dialogid"}, "dialogid='" + dialogId + "'", null, null, db, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                contain = true;
            }
            if (cursor != null) cursor.close();
        }
        return contain;
    }


    /***
     * 获取消息最后拉取时间
     */
    public long getLastMessageDateline(String dialogId) {
        // Returns 0 when the database is unavailable or the dialog is not stored.
        synchronized (lock) {
            long dateline = 0;

            SQLiteDatabase db = getDatabase(false);

            if (db == null || !db.isOpen()) return dateline;

            Cursor cursor = SQLiteUtil.getInstance().query("dialog_list", new String[]{"getmessagedateline"}, "dialogid='" + dialogId + "'", null, null, db, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        dateline = cursor.getLong(0);
                    }
                }
                cursor.close();
            }
            return dateline;
        }
    }

    /**
     * Pending dynamic datelines are folded first, so the last stored range includes live arrivals.
     * Then up to 50 of the newest messages in that range are returned, oldest first. No stored
     * pieces means an empty list.
     */
    public ArrayList<DialogMessage> getDialogMessages(String dialogId) {
        if(!isDynamicDatelineEmpty(dialogId)){
            combineAndClearDynamicDatelines(dialogId);
        }
        ArrayList<DialogMessage> dialogMessages = new ArrayList<>();
        String dialogPieces = getDialogPieces(dialogId);
        if(!dialogPieces.isEmpty()){
            ArrayList<Long> range = parseDialogPieces(dialogPieces);
            dialogMessages = queryMessages(dialogId,range.get(0),range.get(1),0,50);
        }
        return dialogMessages;
    }

    /**
     * Picks the newest pageSize rows in [startDateline, endDateline], skipping offset of them,
     * then re-sorts them oldest first. Example: offset 50 and pageSize 50 returns the 51st to
     * 100th newest. Rows with dateline 0 are excluded. A row whose buildDisplayContent throws
     * ServerException is dropped, so the list can be shorter than pageSize even when more rows
     * exist.
     */
    public ArrayList<DialogMessage> queryMessages(String dialogId, long startDateline, long endDateline, int offset,int pageSize){
        synchronized (lock) {

            SQLiteDatabase db = getDatabase(false);

            String tableName = getDialogTableName(dialogId);
            ArrayList<DialogMessage> messages = new ArrayList<>();
            if (db == null || !db.isOpen() || !SQLiteUtil.getInstance().isTableExists(tableName, db)) {
                return messages;
            }
            // Only numbers are concatenated here; the table name comes from getDialogTableName.
            String sqlConfig = "dateline>=" + startDateline + " AND ";
            String sql = "SELECT "+TextFormatter.join(MESSAGE_COLUMNS,",")+" FROM (SELECT * FROM "+tableName+
                    " WHERE "+sqlConfig+"dateline<=" + endDateline + " AND dateline!=0 ORDER BY dateline DESC  LIMIT "+pageSize+" offset "+offset+
                    ") ORDER BY dateline ASC";

            AppLog.logWarn(TAG,"SqlConfig: "+sqlConfig);
            AppLog.logWarn(TAG,"SQL: "+sql);

            Cursor cursor = SQLiteUtil.getInstance().rawQuery(sql, null , db);
            if (cursor != null && cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        DialogMessage messageData = new DialogMessage();
                        messageData.setDialogId(dialogId);
                        messageData.setContent(cursor.getString(3));
                        messageData.setDateline(cursor.getLong(1));
                        messageData.setSender(cursor.getInt(2));
                        messageData.setType(cursor.getInt(7));
                        messageData.setAct(cursor.getString(6));
                        messageData.setMessageId(cursor.getString(0));
                        messageData.setFilesJson(cursor.getString(4));
                        messageData.setProperty(cursor.getString(5));
                        messageData.setMetadataJson(cursor.getString(8));
                        messageData.setPermissionJson(cursor.getString(9));
                        messageData.setLocalId(cursor.getString(10));
                        try {
                            messageData.buildDisplayContent();
                            messages.add(messageData);
                        } catch (ServerException e) {
                        }
                        cursor.moveToNext();
                    }
                }
            }
            if (cursor != null) cursor.close();
            return messages;
        }
    }

    /**
     * Pages from startDateline to the current time 50 at a time until a short page appears. It
     * then tops up from the last stored range, continuing past the rows already skipped and asking
     * for only enough to reach 50 in that last round. The map gives key 0 as the number of
     * messages prepended from the range and key 1 as the offset reached.
     */
    public HashMap<Integer,Integer> loadHistoryMessages(ArrayList<DialogMessage> messages, String dialogId, long startDateline) {
        synchronized (lock) {
            HashMap<Integer,Integer> result = new HashMap<>();
            int offset = 0;
            while (true){
                ArrayList<DialogMessage> arrayList = queryMessages(dialogId, startDateline, System.currentTimeMillis(), offset, 50);
                int loaded = arrayList.size();
                // A page under 50 ends the loop. Example: pages of 50, 50 and then 20 leave offset
                // 100 and loaded 20, so the range query uses offset 120 and page size 30.
                if(loaded < 50){
                    messages.addAll(arrayList);
                    arrayList = new ArrayList<>();
                    String dialogPieces = getDialogPieces(dialogId);
                    if(!dialogPieces.isEmpty()){
                        ArrayList<Long> range = parseDialogPieces(dialogPieces);
                        arrayList = queryMessages(dialogId,range.get(0),range.get(1),offset+loaded,50-loaded);
                    }
                    // The range results go to the front of the caller's list, and result key 0
                    // records how many were placed there.
                    messages.addAll(0,arrayList);
                    result.put(0, arrayList.size());
                    result.put(1, offset);
                    break;
                }
                messages.addAll(arrayList);
                offset += 50;
            }
            return result;
        }
    }

    /**
     * Dialogs come back with sticky ones first. A row is kept only when its enterprise id is one
     * the mount manager knows or its type is a system type, so dialogs of removed enterprises are
     * filtered out at read time.
     */
    private ArrayList<Dialog2> queryDialogs(String selection){
        synchronized (lock){
            ArrayList<Dialog2> dialogList = new ArrayList<>();
            SQLiteDatabase db = getDatabase(false);

            ArrayList<Integer> entIds = MountDataBaseManager.getInstance().getEntIds();

            if (db == null || !db.isOpen()) return dialogList;

            Cursor cursor = SQLiteUtil.getInstance().query("dialog_list", DIALOG_COLUMNS, selection, null, null, db, "sticky DESC ", null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        Dialog2 dialog = new Dialog2();
                        String type = cursor.getString(5);
                        dialog.setDateline(cursor.getLong(1));
                        dialog.setLastMessageText(cursor.getString(2));
                        dialog.setId(cursor.getString(0));
                        dialog.setType(cursor.getString(5));
                        dialog.setCreator(cursor.getString(6));
                        dialog.setName(cursor.getString(3));
                        dialog.setCreateDateline(cursor.getLong(4));
                        dialog.setEntId(cursor.getInt(7));
                        dialog.setSettingsJson(cursor.getString(8));
                        dialog.setUnreadCount(cursor.getInt(9));

                        if (entIds.contains(dialog.getEntId()) || Dialog2.isSystemType(type))
                            dialogList.add(dialog);

                        cursor.moveToNext();
                    }
                }
            }
            if (null != cursor) cursor.close();
            return dialogList;
        }
    }

    /***
     * 获取通知dialog
     */
    public ArrayList<Dialog2> getNoticeDialogs() {
        // Returns every notice-type dialog with no enterprise filtering and no ordering, unlike
        // queryDialogs.
        synchronized (lock) {
            ArrayList<Dialog2> dialogList = new ArrayList<>();
            SQLiteDatabase db = getDatabase(false);

            if (db == null || !db.isOpen()) return dialogList;
            Cursor cursor = SQLiteUtil.getInstance().query("dialog_list", DIALOG_COLUMNS, "type = 'notice'", null, null, db, null , null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        Dialog2 dialog = new Dialog2();
                        dialog.setDateline(cursor.getLong(1));
                        dialog.setId(cursor.getString(0));
                        dialog.setType(cursor.getString(5));
                        dialog.setCreator(cursor.getString(6));
                        dialog.setName(cursor.getString(3));
                        dialog.setEntId(cursor.getInt(7));
                        dialog.setLastMessageText(cursor.getString(2));
                        dialog.setSettingsJson(cursor.getString(8));
                        dialog.setUnreadCount(cursor.getInt(9));

                        dialogList.add(dialog);
                        cursor.moveToNext();
                    }
                }
            }
            if (null != cursor) cursor.close();
            return dialogList;
        }
    }

    /**
     * Chat dialogs exclude notice, org and ent types and any row without a name, then pass the
     * enterprise filter in queryDialogs.
     */
    public ArrayList<Dialog2> getChatDialogs(){
        String selection = "type!='notice' AND type!='org' AND type!='ent' AND name IS NOT NULL AND name!=''";
        return queryDialogs(selection);
    }

    /**
     * Searches each chat dialog's table in turn until limit matches have been collected. Example:
     * limit 20 with 15 matches in the first dialog takes at most 5 from the next. Only dialogId,
     * content, dateline and sender are filled in.
     */
    public ArrayList<DialogMessage> searchMessages(int limit, String keyword) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(false);
            ArrayList<DialogMessage> result = new ArrayList<>();

            if (db == null || !db.isOpen()) return result;

            ArrayList<Dialog2> dialogs = getChatDialogs();
            for (Dialog2 dialog : dialogs) {
                String dialogId = dialog.getId();
                String tableName = getDialogTableName(dialogId);

                boolean isExist = SQLiteUtil.getInstance().isTableExists(tableName, db);

                // The keyword is passed as a bound argument inside "%...%". Rows whose property
                // contains "img" are excluded in SQL, and hasImage removes the rest of the image
                // messages below.
                if (!isExist) continue;
                //search for messages in single dialog
                Cursor cursor = SQLiteUtil.getInstance().rawQuery("SELECT " + TextFormatter.join(MESSAGE_COLUMNS, ",") + " FROM " + tableName + " WHERE content LIKE ?  AND property NOT LIKE ?  LIMIT " + limit, new String[]{"%" + keyword + "%", "%img%"}, db);
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            DialogMessage message = new DialogMessage();
                            message.setDialogId(dialogId);
                            message.setContent(cursor.getString(3));
                            message.setDateline(cursor.getLong(1));
                            message.setSender(cursor.getInt(2));

                            if (!message.hasImage()) result.add(message);
                            if (result.size() >= limit) break;
                            cursor.moveToNext();
                        }
                    }
                }
                if (cursor != null) cursor.close();
                // Also stops scanning further dialogs once the limit is reached inside the cursor
                // loop.
                if (result.size() >= limit) break;//搜索到足够的数量即可。
            }
            return result;
        }
    }

    /**
     * Turns a picked image into an image message and starts its upload. When the name is a
     * design-file type and compression is on, the file is first decoded and re-saved into the temp
     * directory, and that copy is what gets hashed and uploaded. Returns false when that
     * conversion or the caching by hash fails, and in both cases no message is saved.
     */
    public boolean uploadFile(Context context, Uri path, boolean isCompressOn, DialogMessage message) {
        AppLog.logWarn("upload", "uri:" + path.toString());
        String filename = FileTypeUtils.getFileName(context, path);

        if (FileTypeUtils.isDesignFile(filename) && isCompressOn) {
            try {
                Bitmap bitmap = TextFormatter.loadBitmap(new File(
                        URLUtil.isFileUrl(path.toString()) ? path.getPath() : TextFormatter.getRealPath(path)
                ));

                String sourcePath = CacheStorage.getTempDir() + filename;
                TextFormatter.saveBitmap(bitmap, sourcePath);

                path = Uri.fromFile(new File(sourcePath));
            } catch (Exception e) {
                AppLog.logError(TAG, "uploadFile:"+e.getMessage());
                return false;
            }
        }

        // Size and hash come from the possibly converted URI. The hash names the cached copy, the
        // image URL and the metadata filehash, so all three refer to the same content.
        FileUtils.FileInfo fileInfo = FileTypeUtils.getFileInfo(context, path);
        long fileSize = fileInfo.size;
        String hash = fileInfo.hash;


        //cache file
        if (!CloudUtils.cacheUri(context, path, fileInfo.hash)) return false;

        // Image width and height are read from the file's bounds and stored in the metadata JSON,
        // together with the hash.
        BitmapFactory.Options imageBounds = TextFormatter.getImageBounds(new File(path.getPath()));
        // The URL is built from the configured format with the hash and file extension and wrapped
        // as [img]...[/img] content.
        String imgUrl = String.format(VelvovikConfig.chatImageUrlFormat, hash, FileTypeUtils.getFileExtension(filename));
        message.setContent("[img]" + imgUrl + "[/img]");
        HashMap<String, Object> metadataMap = new HashMap<>();
        metadataMap.put("img_width", imageBounds.outWidth);
        metadataMap.put("img_height", imageBounds.outHeight);
        metadataMap.put("filehash", hash);
        com.google.gson.Gson gson = new com.google.gson.Gson();
        String metadataJson = gson.toJson(metadataMap);
        message.setMetadataJson(metadataJson);

        // The message is saved locally first, which records its dateline in the dynamic table. The
        // upload then starts from the cached copy under the hash's temp cache directory and
        // carries the same dateline and flags.
        saveMessage(message,true);
        CloudApi.getInstance().uploadFileWithPath(message.getDialogId(), Uri.parse("file://" + VelvovikConfig.getTempCacheDir(hash)), fileSize, hash, filename, message.getDateline(), message.getFlags());

        return true;
    }

    /**
     * Returns true when the database is unavailable, the dialog's table is missing, or it has no
     * rows.
     */
    public boolean isDialogEmpty(String dialogId) {
        synchronized(lock){
            SQLiteDatabase db = getDatabase(false);
            if (db != null && db.isOpen()) {
                String tableName = getDialogTableName(dialogId);
                if (SQLiteUtil.getInstance().isTableExists(tableName, db)) {
                    Cursor cursor = SQLiteUtil.getInstance().query(tableName, MESSAGE_COLUMNS, null, null, null, db, null, null);

                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.close();
                            return false;
                        } else {
                            cursor.close();
                        }
                    }
                }
            }
            return true;
        }
    }

    /**
     * Synchronized on this object rather than the database lock. A key that is already present has
     * its listener replaced.
     */
    public synchronized void addMessageListener(MessageListener listener, String key) {
        if (messageListeners == null)
            messageListeners = new HashMap<>();
        messageListeners.put(key, listener);
    }

    /**
     * Once the last listener is gone, pending what=1 dispatches are dropped, since no one would
     * receive them.
     */
    public void removeMessageListener(String key) {
        if (messageListeners != null)
            messageListeners.remove(key);

        if (messageListeners != null && messageListeners.size() == 0)
            handler.removeMessages(1);

    }

    /**
     * Calls every registered listener with the message. The handler calls this on the main thread.
     */
    public void dispatchMessage(DialogMessage message) {
        if (messageListeners != null) {
            Iterator<String> iterator = messageListeners.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                messageListeners.get(key).onMessageReceived(message);
            }

        }
    }

    public interface DynamicNoticeListener {
        void onNotice(NotificationItem noticeItem);
    }

    /**
     * Holds the manager weakly, so a queued message does nothing once the manager has been
     * collected.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<ChatDataBaseManager> reference;

        public MessageHandler(ChatDataBaseManager manager) {
            super(Looper.getMainLooper());
            reference = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ChatDataBaseManager manager = reference.get();

            if (manager != null) {
                switch (msg.what) {
                    case 1:
                        manager.dispatchMessage((DialogMessage) msg.obj);
                        break;

                    // The dialog lookup reads the database on the main thread. A
                    // NumberFormatException from getDialog or getSettings is caught so the handler
                    // keeps running. When there are no settings, do-not-disturb is off, or the
                    // item is already read, the listener is called; otherwise the notification is
                    // dropped.
                    case 3:
                        // No notification while the user has the app in front, or has turned them off.
                        if (AppController.getInstance().isForeground() || !VelvovikConfig.isAccessPushMessage(AppController.getInstance()))
                            return;
                        NotificationItem item = (NotificationItem) msg.obj;
                        if (item == null) return;
                        if (manager.dynamicListener != null) {
                            try {
                                Dialog2 dialog = manager.getDialog(item.getDialogKey());
                                DialogSetting setting = dialog.getSettings();

                                if (setting == null || !setting.isNotDisturb() || item.isRead())
                                    manager.dynamicListener.onNotice(item);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // Debounced by scheduleUpdate, so a burst of saves gives one onDataChanged.
                    case 2:
                        manager.notifyDataChanged();
                        break;
                }
            }
        }
    }
    public interface MessageListener {
        void onMessageReceived(DialogMessage message);
    }

    public void setUpdateListener(UpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    /**
     * Does nothing when no update listener is set.
     */
    public void notifyDataChanged() {
        if (updateListener != null) this.updateListener.onDataChanged();
    }

    public interface UpdateListener {

        void onDataChanged();
    }

    /**
     * Creates one dialog's message table. dateline is the primary key, so a dialog holds at most
     * one message per millisecond value. The lookups by dateline in updateMessageStatus and
     * getMessage rely on that. Any exception, such as the table already existing, returns false,
     * which is why callers check isTableExists first.
     */
    private boolean createMessageTable(SQLiteDatabase db, String tableName) {
        synchronized (lock) {
            AppLog.logWarn(TAG, "createDialogMessageTable:" + tableName);
            boolean result = true;
            try {
                db.execSQL(" CREATE TABLE " + tableName + " (" +
                        "dateline BIGINT PRIMARY KEY, " +
                        "sender INTEGER DEFAULT 0," +
                        "content VARCHAR[1000]," +
                        "file VARCHAR[1000]," +
                        "metadata TEXT," +
                        "act VARCHAR[20]," +
                        "id VARCHAR[100]," +
                        "stat INTEGER DEFAULT 0," +
                        "permission VARCHAR[100]," +
                        "file_name VARCHAR[40]," +
                        "sessionid VARCHAR[100]," +
                        "property VARCHAR[200]" +
                        ")");

            } catch (Exception e) {
                result = false;
            }
            return result;
        }

    }

    /**
     * Prefixes "dialog_" and turns "-", ":" and "&" into "_". Example: "a-b:c" gives
     * "dialog_a_b_c".
     */
    private String getDialogTableName(String id) {
        id = String.format("dialog_%s", id);
        id = id.replace("-", "_");
        id = id.replace(":", "_");
        id = id.replace("&", "_");
        return id;
    }

    //dynamic form
    private boolean createDynamicDatelineTable(SQLiteDatabase db, String tableName) {
        // One dateline column as primary key, so each arrival dateline is stored once.
        synchronized (lock) {
            AppLog.logWarn(TAG, "createDialogDynamicDatelineTable:" + tableName);
            boolean result = true;
            try {
                db.execSQL(" CREATE TABLE " + tableName + " (" +
                        "dateline BIGINT PRIMARY KEY" +
                        ")");

            } catch (Exception e) {
                result = false;
            }
            return result;
        }
    }

    /**
     * Same character mapping as getDialogTableName under the "dialog_dynamic_" prefix. Example:
     * "a-b" gives "dialog_dynamic_a_b".
     */
    private String getDynamicTableName(String id) {
        id = String.format("dialog_dynamic_%s", id);
        id = id.replace("-", "_");
        id = id.replace(":", "_");
        id = id.replace("&", "_");
        return id;
    }

    /**
     * Drops the dialog's message table when present. The dialog_list row and its pieces row are
     * kept.
     */
    public void deleteDialogTable(String id) {
        synchronized (lock) {
            String tableName = getDialogTableName(id);
            SQLiteDatabase db = getDatabase(true);

            if (SQLiteUtil.getInstance().isTableExists(tableName, db) && db != null && db.isOpen()) {
                db.execSQL("DROP TABLE " + tableName);
            }
        }
    }

    /**
     * True when the database is unavailable, the table is missing, or it has no rows.
     * getDialogMessages uses this to decide whether a fold is due.
     */
    public boolean isDynamicDatelineEmpty(String dialogId){
        synchronized (lock){
            String tableName = getDynamicTableName(dialogId);
            SQLiteDatabase db = getDatabase(false);
            boolean isEmpty = true;
            if (db == null || !db.isOpen()) return isEmpty;

            if (SQLiteUtil.getInstance().isTableExists(tableName, db)) {
                Cursor cursor = SQLiteUtil.getInstance().query(tableName, new String[]{"dateline"}, null, null, null, db, "dateline ASC ", null);

                if (cursor != null && cursor.getCount() > 0) {
                    isEmpty = false;
                }

                if (cursor != null) cursor.close();
            }
            return isEmpty;
        }
    }

    /**
     * Drops the dialog's dynamic table after its span has been folded into the pieces.
     */
    public void deleteDynamicTable(String id) {
        synchronized (lock) {
            String tableName = getDynamicTableName(id);
            SQLiteDatabase db = getDatabase(true);

            if (SQLiteUtil.getInstance().isTableExists(tableName, db) && db != null && db.isOpen()) {
                db.execSQL("DROP TABLE " + tableName);
            }
        }
    }
    /**
     * Creates the dynamic table on first use and inserts the dateline only if it is not already
     * there. Repeated calls with the same value leave a single row.
     */
    public void insertDialogDynamicDateline(String dialogId, long dateline){
        synchronized (lock){
            AppLog.logWarn(TAG,"insertDialogDynamicDateline=>"+dateline);
            SQLiteDatabase db = getDatabase(true);

            if(db == null || !db.isOpen()) return;
            String tableName = getDynamicTableName(dialogId);
            if (!SQLiteUtil.getInstance().isTableExists(tableName, db)) {
                if(!createDynamicDatelineTable(db, tableName)){
                    return;
                }
            }

            ContentValues valuesInsert = new ContentValues();
            valuesInsert.put("dateline", dateline);
            Cursor cursor = SQLiteUtil.getInstance().query(tableName, new String[]{"dateline"}, "dateline="+dateline, null, null, db, null,null);
            if(null == cursor || cursor.getCount() == 0){
                SQLiteUtil.getInstance().insert(tableName,"dateline",valuesInsert,db);
            }
            if(cursor != null) cursor.close();
        }
    }

    /**
     * Keeps exactly one pieces row per dialog, updating it when present and inserting it
     * otherwise.
     */
    public void insertDialogPieces(String dialogId, String pieces){
        synchronized (lock){
            AppLog.logWarn(TAG,"insertDialogPieces: "+dialogId+" "+pieces);
            SQLiteDatabase db = getDatabase(true);

            if(db == null || !db.isOpen()) return;
            ContentValues contentValues = new ContentValues();
            contentValues.put("dialogid",dialogId);
            contentValues.put("pieces",pieces);

            Cursor cursor = SQLiteUtil.getInstance().query("dialog_pieces", PIECES_COLUMNS, "dialogid='"+dialogId+"'", null, null, db, null,null);

            if(cursor != null && cursor.getCount() != 0){
                SQLiteUtil.getInstance().update("dialog_pieces", contentValues, "dialogid='"+dialogId+"'", null, db);
            }else{
                SQLiteUtil.getInstance().insert("dialog_pieces", TextFormatter.join(PIECES_COLUMNS, ","), contentValues, db);
            }


            if(cursor != null) cursor.close();

        }
    }

    /**
     * Returns an empty string when nothing is stored or the database is unavailable. Callers treat
     * empty as having no fetched ranges.
     */
    public String getDialogPieces(String dialogId){
        synchronized (lock){
            String piece = "";
            SQLiteDatabase db = getDatabase(false);

            if (db != null && db.isOpen()) {
                Cursor cursor = SQLiteUtil.getInstance().query("dialog_pieces", new String[]{"pieces"}, "dialogid='" + dialogId + "'", null, null, db, null, null);

                if (cursor != null && cursor.getCount() > 0) {
                    if(cursor.moveToFirst()){
                        piece = cursor.getString(0);
                    }
                }
                if(cursor != null) cursor.close();
            }
            AppLog.logWarn(TAG,"getDialogPieces=>"+dialogId+" "+piece);
            return piece;
        }
    }

    /**
     * Drops the message tables of every dialog of the enterprise but keeps their dialog_list rows.
     * It reads the dialog ids from dialog_list, so it must run before deleteDialogsByEnt removes
     * those rows.
     */
    public void dropDialogTablesByEnt(int entId) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(false);

            if (db == null || !db.isOpen()) return;

            String where = "entid=" + entId;

            Cursor cursor = SQLiteUtil.getInstance().query("dialog_list", new String[]{"dialogid"}, where, null, null, db, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        deleteDialogTable(cursor.getString(0));
                        cursor.moveToNext();
                    }
                }
            }

            if (cursor != null) cursor.close();

        }
    }

    /**
     * Sums the counts from getUnreadCounts(false), so dialogs marked do-not-disturb are excluded.
     * Example: counts 3 and 2 where the second is muted gives 3.
     */
    public int getTotalUnreadCount(){
        int total = 0;

        HashMap<String,Integer> unreadCounts = getUnreadCounts(false);
        for(String id:unreadCounts.keySet()){
            total += unreadCounts.get(id);
        }

        return total;
    }

    /**
     * Counts only chat dialogs whose dateline is later than their read position. With isNeedAll
     * false it also requires nodisturb = 0. Rows of unknown enterprises that are not of a system
     * type are left out, the same filter queryDialogs applies.
     */
    public HashMap<String,Integer> getUnreadCounts(boolean isNeedAll){
        String where = "type!='notice' AND type!='org' AND type!='ent' AND name IS NOT NULL AND name!='' AND dateline>readmessagedateline"
                + (isNeedAll ? "" : " AND nodisturb= 0");
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(false);

            HashMap<String, Integer> unreadCounters = new HashMap<>();

            if (db == null || !db.isOpen()) return unreadCounters;
            Cursor cursor = SQLiteUtil.getInstance().query("dialog_list", new String[]{"dialogid", "type", "unreadcoount", "entid"}, where, null, null, db, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        String id = cursor.getString(0);
                        String type = cursor.getString(1);
                        int count = cursor.getInt(2);

                        int entId = cursor.getInt(3);
                        ArrayList<Integer> entIds = MountDataBaseManager.getInstance().getEntIds();
                        if (entIds.contains(entId) || Dialog2.isSystemType(type))
                            unreadCounters.put(id, count);
                        cursor.moveToNext();
                    }
                }
            }
            if (cursor != null) cursor.close();
            return unreadCounters;
        }
    }



    /**
     * Returns 0 when the database is unavailable or the dialog is not stored. The "1" argument
     * caps the query at one row.
     */
    public int getUnreadCount(String dialogId) {
        synchronized (lock) {
            int count = 0;
            SQLiteDatabase db = getDatabase(false);
            if (db == null || !db.isOpen()) return count;
            Cursor cursor = SQLiteUtil.getInstance().query("dialog_list", new String[]{"unreadcoount"}, "dialogid='" + dialogId + "'", null, "1", db, null, null);
            if (cursor != null && cursor.getCount() > 0) count = cursor.getInt(0);
            if (cursor != null) cursor.close();
            return count;
        }
    }

    /**
     * Deletes the enterprise's dialog_list rows only. Run dropDialogTablesByEnt first if the
     * message tables should go too.
     */
    public void deleteDialogsByEnt(int entId) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(true);
            if (db == null || !db.isOpen()) return;
            SQLiteUtil.getInstance().delete("dialog_list", "entid=" + entId, (String[]) null, db);
        }
    }

    /**
     * Derives the passphrase once from the key bytes through Sha1Hasher and caches it. It throws
     * IllegalArgumentException while the account id is 0, which getDatabase turns into a null
     * database.
     */
    public String getCipher() {
        synchronized (lock) {
            if (TextUtils.isEmpty(cipher)) {
                if (VelvovikConfig.getAccountId(GKApplication.getContext()) == 0) {
                    throw new IllegalArgumentException("account id incorrect");
                }
                cipher = Sha1Hasher.hash(new String(FileMover.getInstance().getKeyBytes()));
            }
            return cipher;
        }
    }

    /**
     * The next getCipher call derives the passphrase again, for example after the account changes.
     */
    public void clearCipher() {
        synchronized (lock) {
            cipher = null;
        }
    }

    /**
     * Holder class: the instance is built the first time getInstance runs, and JVM class
     * initialization makes that creation happen once even across threads.
     */
    private static class InstanceHolder {
        private final static ChatDataBaseManager instance = new ChatDataBaseManager();
    }
}
