/*
 * Resumes pending transfers. At creation, and after each throttled network broadcast, it reads
 * pending rows from TransferDao and queues a DownloadThread for each in the application's download
 * queue, then removes unfinished records. The com.velvovik.cloud.action_net broadcast reaches
 * NetChangeReceiver, passes a one-second throttle and arrives at the handler as message 1, which
 * reloads. The observer on the NetInfo URI only logs, and binding is refused.
 */
package com.velvovik.cloud.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.database.DatabaseContract;
import com.velvovik.cloud.manager.DownloadThread;
import com.velvovik.cloud.manager.TransferDao;
import com.velvovik.library.util.AppLog;

public class DownloadService extends Service {
	/**
	 * Time in milliseconds of the last message sent. It starts at 0, so the first broadcast always
	 * passes the throttle.
	 */
	long lastSendTime;
	NetChangeReceiver netReceiver = new NetChangeReceiver();
	private ContentChangeObserver contentObserver;


	/**
	 * Built with no looper argument, so it uses the looper of the thread that creates the service.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				reloadDownloads();
			} 
			super.handleMessage(msg);
		}

	};

	private void reloadDownloads() {
		resumeDownloads();
	}

	/**
	 * Throttling: a message is sent only if more than one second has passed since the last one
	 * was sent.
	 */
	private void sendMessageThrottled(int message) {
		AppLog.logWarn("DownloadService", "sendMessageCrossThread:" + message);
		long currentTime = System.currentTimeMillis();

		// Example: a message sent at 10000 ms, then broadcasts at 10600 and 11100 ms. The first is
		// dropped because 600 is not over 1000; the second passes because 1100 is. Dropped
		// messages are discarded, not delayed.
		if ((currentTime - lastSendTime) > 1000) {
			lastSendTime = currentTime;
			handler.sendEmptyMessage(message);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Cannot bind to Download Manager Service");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.velvovik.cloud.action_net");
		registerReceiver(netReceiver, intentFilter);
		
		AppLog.logRemote("DownloadService", "onCreate");
		contentObserver = new ContentChangeObserver();
		// The true argument also watches descendant URIs, but onChange only logs.
		getContentResolver().registerContentObserver(DatabaseContract.NetInfo.CONTENT_URI, true, contentObserver);
		resumeDownloads();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(netReceiver);
		getContentResolver().unregisterContentObserver(contentObserver);
		AppLog.logRemote("DownloadService", "onDestroy");
		super.onDestroy();
	}

	private void resumeDownloads() {
		Cursor cursor = TransferDao.getInstance().queryPending(this);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				// Column 0 of the pending cursor is the transfer id. It serves both as the queue
				// key and as the key for loading the item.
				GKApplication.getInstance().getDownloadQueue().addTask(cursor.getLong(0), new DownloadThread(this, TransferDao.getInstance().getItem(cursor.getLong(0)), null), 0);
			} while (cursor.moveToNext());
			cursor.close();
			// Unfinished records are removed only after at least one pending row has been queued.
			// An empty cursor is closed below without any removal.
			TransferDao.getInstance().removeUnfinished(DownloadService.this);
			return;
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	private class ContentChangeObserver extends ContentObserver {

		public ContentChangeObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			AppLog.logRemote("DownloadService", "onChange");
		}

	}

	class NetChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			AppLog.logRemote("DownloadService", "onNetReceiver");
			// The filter registers only this action; the check still ignores any other intent.
			if ("com.velvovik.cloud.action_net".equals(intent.getAction())) {
				sendMessageThrottled(1);
			}
		}

	}

}
