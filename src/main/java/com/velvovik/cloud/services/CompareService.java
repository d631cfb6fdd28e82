/*
 * Signs the user in or restores a saved session, then keeps a socket connection alive. onCreate
 * builds two threads without starting them. onStartCommand reads is_login, checks for a local
 * mounts3.db and starts loginThread at most once. loginThread refreshes the token or saves the
 * session, initialises the account, starts ChatService and broadcasts the result. Forty seconds
 * later it posts message 3, which starts refreshThread and registers the service with
 * GKApplication. refreshThread reconnects every forty seconds while the user is logged in and the
 * socket is down; otherwise it waits until onVisibilityChanged posts message 4 to notify it.
 */
package com.velvovik.cloud.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.auth.SocketIOManager;
import com.velvovik.cloud.manager.BroadcastActions;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.library.AppController;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;

import java.io.File;
import java.lang.ref.WeakReference;

public class CompareService extends Service implements AppController.VisibilityListener {
	private boolean stopped = false;
	/**
	 * Written by refreshThread: true makes the loop wait for a notify, false makes it sleep forty
	 * seconds. It changes only while the network is connected, so it starts out false.
	 */
	public boolean needsRefresh;
	/**
	 * Read from the is_login extra. A start without an intent keeps the previous value.
	 */
	private boolean isLogin = false;
	private boolean hasLocalDb = false;
	private final Handler handler = new CompareHandler(this);
	
	private Thread loginThread;
	private Thread refreshThread;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			isLogin = intent.getBooleanExtra("is_login", false);
		}
		if(!isLogin){
			String path  =VelvovikConfig.getDatabasePrefix()+"mounts3.db";
			File file = new File(path);
			// Recomputed only on starts that are not logins. A login start keeps the previous
			// value, which is initially false.
			hasLocalDb = file.exists();
		}
		if(!isLogin && hasLocalDb){
			// loginThread can run only once. A later restore-path start only broadcasts success
			// again, and a later start on the other path does nothing.
			if(loginThread.getState()==Thread.State.NEW){
				loginThread.start();
			}
			else{
				sendAuthBroadcast(true);
			}
		}
		else{
			if (loginThread.getState() == Thread.State.NEW) {
				loginThread.start();
			}
		}
		return Service.START_STICKY;
	}

	public void startThreads() {
		loginThread = new Thread() {
			@Override
			public void run() {
				// On the restore path, success is broadcast before any network call. Settings and
				// keep-alive depend on refreshToken succeeding, but initAccount and the message-3
				// schedule run either way.
				if(!isLogin && hasLocalDb){
					sendAuthBroadcast(true);
					if(CloudApi.getInstance().refreshToken()){
						CloudApi.getInstance().getSettings();
						startKeepAlive();
					}
					CloudApi.getInstance().initAccount();
					handler.sendEmptyMessageDelayed(3, 40000);
				} else {
					if(!hasLocalDb && !isLogin){
						CloudApi.getInstance().refreshToken();
					}
					else{
						CloudApi.getInstance().saveSession();
					}
					// With no local database and no is_login, only the token is refreshed; with
					// is_login, the session is saved. In both cases initAccount decides the
					// outcome.
					if (CloudApi.getInstance().initAccount()) {
						CloudApi.getInstance().getSettings();
						startKeepAlive();
						sendAuthBroadcast(true);
						handler.sendEmptyMessageDelayed(1, 10 * 1000);
						handler.sendEmptyMessageDelayed(3, 40000);
					} else {
						// On failure message 3 is never posted, so refreshThread is not started
						// from this path.
						DialogHelper.showMessageResource(R.string.tip_invalid_login);
						sendAuthBroadcast(false);
						return;
					}
				}
			}
		};
		refreshThread = new Thread() {
			@Override
			public void run() {
				while (!stopped) {
					if(TextFormatter.isNetworkConnected()){
						if (GKApplication.getInstance().isLoggedIn() && !SocketIOManager.getInstance().isConnected()) {
							SocketIOManager.getInstance().tryConnect();
							AppLog.logWarn(CompareService.class.getSimpleName(), "=========================>refresh");
							needsRefresh = false;
						} else {
							needsRefresh = true;
						}
					}
					
					try {
						if (needsRefresh) {
							// Inside run, this is the thread object itself, the same monitor
							// CompareHandler locks as service.refreshThread before notify. An
							// interrupt during the wait is swallowed, so the loop rechecks
							// stopped.
							synchronized (this) {
								try {
									AppLog.logWarn("thread", "wait");
									this.wait();
								} catch (InterruptedException e) {
								}
							}
						} else {
							Thread.sleep(40000);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startThreads();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// stopped is set before the interrupts, so a woken thread sees it and leaves its loop.
		stopped = true;
		if (loginThread != null) {
			loginThread.interrupt();
			loginThread = null;
		}
		if (refreshThread != null) {
			refreshThread.interrupt();
			refreshThread = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private static class CompareHandler extends Handler {
		private final WeakReference<CompareService> serviceRef;

		public CompareHandler(CompareService service) {
			super(Looper.getMainLooper());
			serviceRef = new WeakReference<CompareService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			CompareService service = serviceRef.get();
			if (service == null) {
				return;
			}
			switch (msg.what) {
			case 3:
				if (service.refreshThread != null) {
					// The state check means refreshThread is started only once, while
					// registerCompareService runs on every message 3.
					if (service.refreshThread.getState() == Thread.State.NEW) {
						service.refreshThread.start();
					}
					GKApplication.getInstance().registerCompareService(service);
				}
				break;
			case 4:
				// Only a thread blocked in wait is WAITING. A thread inside Thread.sleep is
				// TIMED_WAITING and is left alone.
				if (service.refreshThread != null && service.refreshThread.getState() == Thread.State.WAITING) {
					AppLog.logWarn("thread", "refresh wake up");
					synchronized (service.refreshThread) {
						service.refreshThread.notify();
					}
				}
				break;
			default:
				break;
			}
		}
	}

	private void startKeepAlive() {
		Intent keepAliveService = new Intent(GKApplication.getInstance(), ChatService.class);
		// ChatService reads only the check_for_complete extra, so this action has the same effect
		// as a plain start.
		keepAliveService.setAction("com.velvovik.library.action.KEEP_ALIVE");
		startService(keepAliveService);
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		AppLog.logWarn("thread", "visiable:" + visible);
		if (refreshThread != null && visible) {
			// removeMessages followed by a 1100 ms delay merges several quick visibility changes
			// into one wake-up.
			if (needsRefresh) {
				handler.removeMessages(4);
				handler.sendEmptyMessageDelayed(4, 1100);
			}
		}
	}

	private void sendAuthBroadcast(boolean isSuccess) {
		Intent authCompleteIntent = new Intent(BroadcastActions.ACTION_AUTHENTICATE_COMPLETE);
		// Receivers read the outcome from auth_success.
		authCompleteIntent.putExtra("auth_success", isSuccess);
		sendBroadcast(authCompleteIntent);
	}
}
