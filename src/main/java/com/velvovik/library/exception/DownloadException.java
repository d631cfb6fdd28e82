package com.velvovik.library.exception;

/**
 * A download that failed, with a message or a code (1: no network, 101: cancelled or failed).
 */
public class DownloadException extends Exception {

    public DownloadException(String message) {
        super(message);
    }

    public DownloadException(int code) {
        super(String.valueOf(code));
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
