/*
 * Base for Runnable tasks that other threads can pause, resume or flag as cancelled. pause and
 * resume change the paused flag under one shared ReentrantLock. resume also signals
 * resumeCondition, waking every thread waiting on it under that lock. Subclasses supply run and
 * read both flags.
 */
package com.velvovik.library.net;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public abstract class PausableTask implements Runnable {
    protected boolean paused;
    protected ReentrantLock lock = new ReentrantLock();
    protected Condition resumeCondition = lock.newCondition();
    public boolean cancelled = false;

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean getCancelled() {
        return cancelled;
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
            resumeCondition.signalAll();
        } finally {
            lock.unlock();
        }
    }
}
