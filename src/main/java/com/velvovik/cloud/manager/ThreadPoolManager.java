package com.velvovik.cloud.manager;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.library.AppController;
import com.velvovik.library.net.PausableTask;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;

import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs transfer tasks (isSync == 0) and sync tasks in separate pools. Each instance has its own
 * task maps, pools and queues, so the application's download manager and upload manager pause
 * and cancel their tasks independently.
 */
public class ThreadPoolManager {
    private final HashMap<Long, PausableTask> netTasks = new HashMap<>();
    private final HashMap<Long, PausableTask> syncTasks = new HashMap<>();

    private Queue<PausableTask> pendingQueue = new ConcurrentLinkedQueue<>(); // 待处理队列，当任务溢出时添加新任务
    private Queue<PausableTask> pendingSyncQueue = new ConcurrentLinkedQueue<>();

    /**
     * Runs on the thread that called execute when both the pool and its queue of 100 are full. The
     * task waits in pendingQueue, and drainPending retries it.
     */
    final RejectedExecutionHandler overflowHandler = new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            pendingQueue.offer((PausableTask) r);
        }
    };

    /**
     * Sync overflow goes to pendingSyncQueue, and drainPending retries it.
     */
    final RejectedExecutionHandler syncOverflowHandler = new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            pendingSyncQueue.offer((PausableTask) r);
        }
    };

    private boolean hasPending() {
        return !pendingQueue.isEmpty();
    }

    // 检测添加任务线程，并检测决定是否扔任务到线程池中
    final Runnable drainPending = new Runnable() {
        @Override
        public void run() {
            if (hasPending()) {
                transferPool.execute(pendingQueue.poll()); // 试图传递给线程池。会被先被线程池溢出处理类检测处理（扔到 pendingQueue ）
            }
            if (!pendingSyncQueue.isEmpty()) {
                syncPool.execute(pendingSyncQueue.poll());
            }
        }
    };

    /**
     * Each instance starts its own scheduler thread, which drains one pending task every 100 ms
     * and is never shut down.
     */
    final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    final ScheduledFuture<?> drainFuture = scheduler.scheduleAtFixedRate(drainPending, // 检测任务
            0, // 立即
            100, // 0.1秒执行一次
            TimeUnit.MILLISECONDS
    );

    final PausableThreadPoolExecutor transferPool = new PausableThreadPoolExecutor(
            1, // 核心线程数为1
            2, // 最大线程池数 2 个
            100, // 最大线程空闲时间
            TimeUnit.SECONDS, // 单位为秒
            new ArrayBlockingQueue<Runnable>(100), // 有界队列
            overflowHandler  // 线程池溢出后溢出处理队列
    );

    final PausableThreadPoolExecutor syncPool = new PausableThreadPoolExecutor(
            1, // 核心线程数为1
            1, // 最大线程池数 1 个
            100, // 最大线程空闲时间
            TimeUnit.SECONDS, // 单位为秒
            new ArrayBlockingQueue<Runnable>(100), // 有界队列
            syncOverflowHandler  // 线程池溢出后溢出处理队列
    );

    public ThreadPoolManager() {
    }

    /**
     * A transfer task that reuses an existing id ends the older task first (removeTask cancels and
     * wakes it), so the new one goes on from the partial file. A sync task that reuses an id ends
     * the older task the same way.
     */
    public void addTask(long id, PausableTask runnable, int isSync) {
        if (runnable == null){
            return;
        }
        if (isSync == 0) {
            removeTask(id, isSync);
            netTasks.put(id, runnable);
            transferPool.execute(runnable);
        } else {
            removeTask(id, isSync);
            syncTasks.put(id, runnable);
            syncPool.execute(runnable);
        }
    }


    public void removeTask(long id, int isSync) {
        AppLog.logWarn("ThreadPoolManager", "removeTask ");
        if (isSync == 0) {
            PausableTask netRunnable = netTasks.remove(id);
            if (netRunnable !=  null) {
                netRunnable.setCancelled(true);
                netRunnable.resume();
                // remove() only drops tasks still waiting in the pool queue. A running task has to
                // notice setCancelled itself; resume() wakes it if it is paused.
                boolean ret = transferPool.remove(netRunnable);
                AppLog.logWarn("ThreadPoolManager", "threadPool removeTask  ret is:" + ret + " id: " + id);
            } else {
                AppLog.logWarn("ThreadPoolManager", "removeTask  NetRunnable == null");
            }
        } else {
            PausableTask syncRunnable = syncTasks.remove(id);
            if (syncRunnable !=  null) {
                syncRunnable.setCancelled(true);
                syncRunnable.resume();
                boolean ret = syncPool.remove(syncRunnable);
                AppLog.logWarn("ThreadPoolManager", "syncThreadPool removeTask  ret is:" + ret);
            } else {
                AppLog.logWarn("ThreadPoolManager", "removeTask  NetRunnable == null");
            }
        }
    }

    /**
     * Pausing transfers also pauses all sync tasks.
     */
    public void pauseNetTasks() {
        transferPool.pause();
        if(netTasks.size() > 0) {
            for(PausableTask task  : netTasks.values()) {
                task.pause();
            }
        }
        pauseSyncTasks();
    }

    public void pauseSyncTasks() {
        syncPool.pause();
        if(syncTasks.size() > 0) {
            for(PausableTask task  : syncTasks.values()) {
                task.pause();
            }
        }
    }

    /**
     * True only when both pools are paused.
     */
    public boolean isNetPaused() {
        return transferPool.isPaused() && syncPool.isPaused();
    }

    public boolean isSyncPaused() {
        return syncPool.isPaused();
    }

    /**
     * Sync resumes too, except when sync is limited to Wi-Fi and the device is not on Wi-Fi; then
     * sync stays paused.
     */
    public void resumeNetTasks() {
        transferPool.resume();
        if(netTasks.size() > 0) {
            for(PausableTask task  : netTasks.values()) {
                task.resume();
            }
        }
        AppController appController = AppController.getInstance();
        if (!TextFormatter.isWifiConnected(appController) && VelvovikConfig.getSyncFlag(appController, "SyncWifi")){
            pauseSyncTasks();
        } else {
            resumeSyncTasks();
        }
    }

    public void resumeSyncTasks() {
        syncPool.resume();
        if(syncTasks.size() > 0) {
            for(PausableTask task  : syncTasks.values()) {
                task.resume();
            }
        }
    }
}
