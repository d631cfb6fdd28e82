package com.velvovik.cloud.exception;

import com.velvovik.library.exception.ServerException;

/**
 * Only code 101 gets its own message; every other code keeps the parent's message.
 */
public class ChatAuthError extends ServerException {
    public ChatAuthError(int i) {
        super(i);
    }

    @Override
    public String getErrorMessage() {
        if (errorCode==101){
            return "chat oauth error";
        }

        return super.getErrorMessage();
    }
}
