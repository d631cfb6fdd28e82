package com.velvovik.cloud.adapter;

/**
 * Told by ChatMessageAdapter when a member of the chat is picked to be mentioned.
 */
public interface MemberClickListener {

    /**
     * Puts "@name" into the message being typed.
     */
    void insertMention(String name);
}
