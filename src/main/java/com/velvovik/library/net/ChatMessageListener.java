package com.velvovik.library.net;

import com.velvovik.library.data.ChatMessage;

/**
 * Told by ChatManager about each chat message that arrives or is added.
 */
public interface ChatMessageListener {
    void onNewMessage(ChatMessage message);
}
