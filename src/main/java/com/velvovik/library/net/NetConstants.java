package com.velvovik.library.net;

/**
 * Broadcast actions of the library's network layer.
 */
public final class NetConstants {
    /** Sent when the chat connection to the server opens or closes. */
    public static final String ACTION_CHAT_CONNECTION = "com.velvovik.library.action.CHAT_CONNECTION";

    private NetConstants() {
    }
}
