package com.velvovik.library.exception;

/**
 * A request the server answered with an error, or whose answer could not be read.
 */
public class ServerException extends Exception {

    public ServerException(String message) {
        super(message);
    }

    public String getErrorMessage() {
        return getMessage();
    }

    public String getErrorDescription() {
        return getMessage();
    }
}
