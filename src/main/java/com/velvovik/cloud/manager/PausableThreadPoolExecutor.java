/*
 * Worker threads block before each task while the pool is paused. pause sets the flag under the
 * lock. beforeExecute waits on the condition until resume clears the flag and wakes every waiter.
 * Tasks already running are not stopped; only tasks about to start are held back.
 */
package com.velvovik.cloud.manager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class PausableThreadPoolExecutor extends ThreadPoolExecutor {

    private boolean paused;
    private ReentrantLock lock = new ReentrantLock();
    private Condition unpaused = lock.newCondition();

    public PausableThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
                               long keepAliveTime, TimeUnit unit,
                               BlockingQueue<Runnable> workQueue,
                               RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
                handler);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);

        // The while loop rechecks the flag after each wake-up, so a spurious wake-up or a quick
        // pause after resume keeps the thread waiting.
        lock.lock();
        try {
            while (paused) unpaused.await();
        } catch (InterruptedException ie) {
            // An interrupt ends the wait and sets the worker's interrupt status again, and the
            // task then runs even if the pool is still paused.
            t.interrupt();
        } finally {
            lock.unlock();
        }
    }

    public void pause() {
        lock.lock();
        try {
            paused = true;
        } finally {
            lock.unlock();
        }
    }

    public void resume() {
        lock.lock();
        try {
            paused = false;
            // signalAll is needed because several workers can wait at once; a single signal would
            // release only one of them.
            unpaused.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public boolean isPaused() {
        return paused;
    }
}
