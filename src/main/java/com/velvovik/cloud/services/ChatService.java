/*
 * Once an account exists, a sticky service runs a worker thread that loads the top member list
 * into CommonContactStore and then asks SocketIOManager to connect. When the network is down or
 * loading fails, RetryHandler posts message 1 forty seconds later on the main looper. That message
 * restarts the service with check_for_complete set, which drops the old thread reference when no
 * run is in progress, so a new worker is created. The running flag is shared between the worker
 * and onStartCommand.
 */
package com.velvovik.cloud.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.auth.SocketIOManager;
import com.velvovik.cloud.data.MemberListData;
import com.velvovik.cloud.manager.CommonContactStore;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.exception.ServerException;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;

import java.lang.ref.WeakReference;

public class ChatService extends Service {
	/**
	 * True only while the worker is loading members and connecting. onStartCommand reads it to
	 * decide whether the held thread may be replaced.
	 */
	private boolean running;
	/**
	 * A new worker is built only while this is null. It is not cleared when the thread ends, so
	 * only a check_for_complete start made while not running, or onDestroy, lets a later start
	 * create another worker.
	 */
	private Thread chatThread;
	private RetryHandler retryHandler = new RetryHandler(this);

	@Override
	public void onCreate() {
		super.onCreate();
		AppLog.logWarn("ChatService", "onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!VelvovikConfig.hasAccount(this)) {
			// Nothing runs without an account, but START_STICKY still lets the system restart the
			// service.
			return Service.START_STICKY;
		}
		if (intent != null) {
			boolean isCheckForComplete = intent.getBooleanExtra("check_for_complete", false);
			if (isCheckForComplete) {
				AppLog.logWarn("ChatService", "check complete");
				if (!running) {
					AppLog.logWarn("ChatService", " is not running in thread");
					if (chatThread != null) {
						chatThread.interrupt();
						chatThread = null;
					}
				}
			}
		}

		if (chatThread == null) {
			chatThread = new Thread() {
				@Override
				public void run() {
					if (!TextFormatter.isNetworkConnected()) {
						// Removing message 1 before posting it keeps at most one retry pending.
						retryHandler.removeMessages(1);
						retryHandler.sendEmptyMessageDelayed(1, 40000);
						return;
					}
					running = true;
					try {
						loadCommonMembers();
						// A ServerException from loadCommonMembers skips tryConnect and schedules
						// a retry instead.
						SocketIOManager.getInstance().tryConnect();
					} catch (ServerException e) {
						retryHandler.removeMessages(1);
						retryHandler.sendEmptyMessageDelayed(1, 40000);
						AppLog.logError("ChatService", e.getMessage());
						running=false;
						return;
					}
					
					running=false;
				}
			};
			chatThread.start();
		}
		return Service.START_STICKY;
	}

	private static class RetryHandler extends Handler {
		private final WeakReference<ChatService> serviceRef;

		public RetryHandler(ChatService service) {
			// Retries are delivered on the main thread whichever thread posts them. The weak
			// reference lets the service be collected while a message is still pending.
			super(Looper.getMainLooper());
			serviceRef = new WeakReference<ChatService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			ChatService service = serviceRef.get();
			if (service == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				AppLog.logWarn("ChatService", "retry");
				Intent intent = new Intent(service, ChatService.class);
				intent.putExtra("check_for_complete", true);
				// If the service still exists, this start reaches onStartCommand on the same
				// instance with check_for_complete true.
				service.startService(intent);
				break;
			default:
				break;
			}

		}
	}

	private void loadCommonMembers() throws ServerException {
		MemberListData commonContact = CloudApi.getInstance().getTopMemberList(true);
		// A null response, or a code other than 200, becomes a ServerException, which the worker
		// turns into a forty-second retry.
		if (commonContact == null) {
			throw new ServerException("getCommonMembers commonContact null");
		}

		if (commonContact.getCode() != 200) {
			throw new ServerException("getCommonMembers errorcode:" + commonContact.getErrorCode());
		}

		CommonContactStore.getInstance().saveCommonContacts(commonContact.getList());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppLog.logWarn("ChatService", "onDestroy");
		// Removing the pending retry stops it from restarting the service after destruction.
		retryHandler.removeMessages(1);
		if (chatThread != null) {
			chatThread.interrupt();
			chatThread = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
	}
}
