package com.velvovik.library.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A job run on a background thread with its start, progress and result handed to the main thread
 * (like AsyncTask, but execute returns the task itself and jobs run in parallel).
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicBoolean started = new AtomicBoolean();
    private final AtomicBoolean jobStarted = new AtomicBoolean();
    private volatile Future<?> future;
    private volatile boolean finished;

    /**
     * The job itself, on a background thread.
     */
    protected abstract Result doInBackground(Params... params);

    /**
     * On the main thread, before the job starts.
     */
    protected void onPreExecute() {
    }

    /**
     * On the main thread, with the job's result, unless the task was cancelled.
     */
    protected void onPostExecute(Result result) {
    }

    /**
     * On the main thread, instead of onPostExecute, when the task was cancelled.
     */
    protected void onCancelled() {
    }

    /**
     * On the main thread, for each publishProgress of the job.
     */
    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * Called by the job to have onProgressUpdate run on the main thread.
     */
    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        if (!isCancelled()) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    onProgressUpdate(values);
                }
            });
        }
    }

    /**
     * Starts the job (once; later calls are ignored). Call it on the main thread, which runs
     * onPreExecute at once.
     */
    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        if (!started.compareAndSet(false, true)) {
            return this;
        }
        onPreExecute();
        future = EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                if (!jobStarted.compareAndSet(false, true)) {
                    return;
                }
                Result result = null;
                try {
                    if (!isCancelled()) {
                        result = doInBackground(params);
                    }
                } finally {
                    final Result done = result;
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            finished = true;
                            if (isCancelled()) {
                                onCancelled();
                            } else {
                                onPostExecute(done);
                            }
                        }
                    });
                }
            }
        });
        return this;
    }

    /**
     * Cancels the task; with mayInterrupt the job's thread is interrupted too. False when it had
     * already finished or been cancelled.
     */
    public final boolean cancel(boolean mayInterrupt) {
        if (finished || !cancelled.compareAndSet(false, true)) {
            return false;
        }
        Future<?> running = future;
        if (running != null) {
            running.cancel(mayInterrupt);
        }
        if (started.get() && jobStarted.compareAndSet(false, true)) {
            // the job never ran: deliver the cancellation here
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    finished = true;
                    onCancelled();
                }
            });
        }
        return true;
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * Whether the result (or the cancellation) has been delivered.
     */
    public final boolean isFinished() {
        return finished;
    }
}
