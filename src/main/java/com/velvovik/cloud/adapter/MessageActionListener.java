package com.velvovik.cloud.adapter;

import com.velvovik.library.data.ChatMessage;

/**
 * Told by ChatMessageAdapter about taps on the messages of a library chat.
 */
public interface MessageActionListener {

    /**
     * A message was tapped; for a file message the file is opened.
     */
    void onMessageClick(ChatMessage message);

    /**
     * A message was long-pressed; its actions (copy, remove, open, save) are offered.
     */
    void showLongPressMenu(ChatMessage message);
}
