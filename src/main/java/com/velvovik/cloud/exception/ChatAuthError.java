/*
 * Server exception that carries a chat error code and is built with the message "chat error
 * <code>". getErrorMessage returns "chat oauth error" for code 101 and defers to the parent class
 * for any other code.
 */
package com.velvovik.cloud.exception;

import com.velvovik.library.exception.ServerException;

public class ChatAuthError extends ServerException {
    private final int errorCode;

    public ChatAuthError(int errorCode) {
        super("chat error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorMessage() {
        if (errorCode==101){
            return "chat oauth error";
        }

        return super.getErrorMessage();
    }
}
