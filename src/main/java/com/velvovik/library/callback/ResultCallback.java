package com.velvovik.library.callback;

/**
 * Hands back the result of an asynchronous job.
 */
public interface ResultCallback {
    void onResult(Object result);
}
