/*
 * Scans for new local files to sync. A worker calls SyncManager.addSyncFilesToDb every 15 seconds
 * while AppController reports ready; otherwise it waits until the app becomes visible, when a
 * delayed message 2 notifies it. onCreate registers the visibility listener and a battery
 * receiver, builds the worker and starts it through message 1. The receiver updates the static
 * isLowPower and isCharging flags. It pauses or resumes syncing according to SyncWifi when
 * low-power sync is enabled and the device is low and not charging.
 */
package com.velvovik.cloud.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.manager.SyncManager;
import com.velvovik.library.AppController;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

public class SyncService extends Service implements AppController.VisibilityListener {
	/**
	 * 检查新 本地是否有新文件 如果有的话存入预下载的数据库中
	 */

	private boolean stopped = false;
	private int syncIntervalMs = 15 * 1000;
	/**
	 * Written by the worker on each pass and read by onVisibilityChanged to decide whether a
	 * wake-up is needed.
	 */
	private boolean syncPaused = false;
	private Thread syncThread;
	/**
	 * These static flags are shared across the process. isLowPower changes on each battery-changed
	 * broadcast, isCharging only on power-connected.
	 */
	public static boolean isLowPower;
	public static boolean isCharging;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (syncThread != null && syncThread.getState() == Thread.State.NEW) {
					syncThread.start();
				}
				break;
			case 2:
				// Only a thread blocked in wait is WAITING; one in Thread.sleep is TIMED_WAITING
				// and is not notified. Inside run, the monitor locked is the same thread object.
				if (syncThread != null && syncThread.getState() == Thread.State.WAITING) {
					AppLog.logWarn("SyncService", "sync wake up");
					synchronized (syncThread) {
						syncThread.notify();
					}
				}
				break;
			default:
				break;
			}
		}
	};

	private final BroadcastReceiver powerReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				// Integer percentage: level 29 with scale 100 gives 29, which counts as low; level
				// 45 gives 45, which does not. A missing level gives 0. The toast repeats on every
				// broadcast while below 30.
				int percent = level * 100 / scale;
				isLowPower = percent < 30 ? true : false;
				if (isLowPower) {
					ToastUtils.showToast(R.string.tip_is_low_power);

				}
			}
			if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
				// A missing status extra yields -1, which leaves isCharging false.
				int status = intent.getIntExtra("status", -1);
				isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) ? true : false;
			}
			if (VelvovikConfig.getSyncFlag(context, "SynLowPowerFlag") && isLowPower && !isCharging && VelvovikConfig.isSynced(context)) {
				if (VelvovikConfig.getSyncFlag(context, "SyncWifi")) {
					if (GKApplication.getInstance().isSyncing()) {
						GKApplication.getInstance().pauseSync();
					}
				} else if (TextFormatter.isWifiConnected(context) || !VelvovikConfig.getSyncFlag(context, "SyncWifi")) {
					if (GKApplication.getInstance().isSyncing()) {
						GKApplication.getInstance().resumeSync();
					}
				}
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		AppLog.logWarn("SyncService", "onCreate");
		AppController.getInstance().addVisibilityListener(this);
		IntentFilter powerFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		powerFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		registerReceiver(powerReceiver, powerFilter);
		startSyncThread();
		// The worker starts once the main looper handles message 1.
		handler.sendEmptyMessage(1);

	}

	public void startSyncThread() {
		syncThread = new Thread() {
			@Override
			public void run() {
				while (!stopped) {
					if (AppController.getInstance().isReady()) {
						// The scan runs on the worker thread, and each ready pass clears
						// syncPaused.
						SyncManager.addSyncFilesToDb();
						syncPaused = false;
					} else {
						syncPaused = true;
					}
					try {
						if (syncPaused) {
							synchronized (this) {
								try {
									AppLog.logWarn("SyncService", "sync wait");
									this.wait();
								} catch (InterruptedException e) {
								}
							}
						} else {
							Thread.sleep(syncIntervalMs);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();

					}
				}
			}
		};
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppController.getInstance().removeVisibilityListener(this);
		unregisterReceiver(powerReceiver);
		// The interrupt ends the thread's sleep or wait, so the loop sees stopped and ends.
		stopped = true;
		syncThread.interrupt();
		if (handler != null) {
			handler.removeMessages(1);
			// Dropping pending start and wake messages stops them from acting on the thread after
			// destruction.
			handler.removeMessages(2);
		}
		AppLog.logRemote("SyncService", "onDestroy");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		if (handler != null && syncThread != null) {
			if (visible) {
				if (syncPaused) {
					handler.removeMessages(2);
					// removeMessages followed by a 500 ms delay merges quick visibility changes
					// into one notify.
					handler.sendEmptyMessageDelayed(2, 500);
				}
			}
		}
	}
}
