/*
 * Background service that restarts queued downloads. In onCreate it registers a broadcast receiver
 * for two app actions and a content observer on DownloadContent.CONTENT_URI, including
 * descendants. It then resubmits every pending transfer from TransferDb to the shared download
 * pool. sendMessageCrossThread forwards a message code to the service's Handler at most once per
 * second, and onDestroy unregisters the receiver and the observer.
 */
package com.velvovik.cloud;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;

import com.velvovik.library.TransferManager;
import com.velvovik.library.db.DownloadContent;
import com.velvovik.library.net.DownloadTask;
import com.velvovik.library.net.TransferDb;
import com.velvovik.library.util.LogUtils;

public class DownloadService extends Service {
    private DownloadContentObserver observer;
    DownloadServiceReceiver receiver = new DownloadServiceReceiver(this);
    /**
     * Time in milliseconds of the last message actually posted; it starts at 0, so the first call
     * always passes the one-second check.
     */
    long lastSendTime;

    Handler handler = new DownloadServiceHandler(this);

    final void startDownloads() {
        resumeDownloads();
        onDownloadCheck();

    }

    final void sendMessageCrossThread(int what) {
        LogUtils.debug("DownloadService", "sendMessageCrossThread:" + what);
        long sendTime = System.currentTimeMillis();

        // Calls within 1000 ms of the last posted one are dropped, not delayed: calls at T, T+500
        // and T+1200 post only at T and T+1200.
        if (sendTime - lastSendTime > 1000) {
            lastSendTime = sendTime;
            handler.sendEmptyMessage(what);
        }


    }

    private void resumeDownloads() {
        Cursor listCursor = TransferDb.queryPending(this);
        // A null cursor or an empty one means nothing is pending; a non-null cursor is still
        // closed before returning.
        if (listCursor == null || !listCursor.moveToFirst()) {
            if (listCursor != null) {
                listCursor.close();
            }
            return;
        }

        // Column 0 of each pending row is used both as the pool submit key and as the id handed to
        // TransferDb.getDownloadItem.
        do {
            TransferManager.getInstance().getDownloadPool()
                    .submit(listCursor.getLong(0),
                    new DownloadTask(this, TransferDb.getDownloadItem(listCursor.getLong(0)), null), 0);
        } while (listCursor.moveToNext());

        listCursor.close();
        // resetPending runs only after every pending row has been submitted, and is skipped by the
        // early return when no rows were found.
        TransferDb.resetPending(this);
    }

    final void onDownloadCheck() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service works only when started; every bind attempt throws.
        throw new UnsupportedOperationException("Cannot bind to Download Manager Service");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velvovik.cloud.action_net");
        filter.addAction("com.velvovik.cloud.action_message");
        registerReceiver(receiver, filter);

        LogUtils.log("DownloadService", "onCreate");
        observer = new DownloadContentObserver(this);
        getContentResolver().registerContentObserver(DownloadContent.CONTENT_URI, true, observer);
        resumeDownloads();
        onDownloadCheck();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        getContentResolver().unregisterContentObserver(observer);
        LogUtils.log("DownloadService", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        LogUtils.log("DownloadService", "onStart");
        onDownloadCheck();
    }
}
