package com.velvovik.library;

import com.velvovik.library.net.PausableTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The transfers under way, so that they can be paused together when the network changes.
 */
public class TransferManager {
    private static final TransferManager instance = new TransferManager();
    private final List<PausableTask> running = new ArrayList<>();
    private final List<PausableTask> paused = new ArrayList<>();

    public static TransferManager getInstance() {
        return instance;
    }

    public synchronized void add(PausableTask task) {
        running.add(task);
    }

    public synchronized void remove(PausableTask task) {
        running.remove(task);
        paused.remove(task);
    }

    /**
     * True while a transfer is under way, running or paused, and not cancelled.
     */
    public synchronized boolean hasRunningTasks() {
        for (PausableTask task : running) {
            if (!task.getCancelled()) {
                return true;
            }
        }
        for (PausableTask task : paused) {
            if (!task.getCancelled()) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isRunning() {
        return !running.isEmpty();
    }

    public synchronized void pauseAll() {
        for (PausableTask task : running) {
            task.pause();
        }
        paused.addAll(running);
        running.clear();
    }
}
