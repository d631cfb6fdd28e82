package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.velvovik.cloud.chat.ChatSender;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.data.ChatMessage;

import java.util.ArrayList;

/**
 * The message list of a library chat, drawn as ChatListAdapter draws it, that reports to the chat
 * screen's own listeners: a tapped file opens it, a long-pressed text offers the message actions,
 * a long-pressed avatar mentions that member, and the fail icon sends the message again.
 */
public class ChatMessageAdapter extends ChatListAdapter {

    private final MessageActionListener actionListener;

    /**
     * currentMemberId marks the signed-in member's own messages; chatId is the library whose
     * members name the senders.
     */
    public ChatMessageAdapter(Context context, ArrayList<ChatMessage> messages, int currentMemberId, int chatId,
                              MessageActionListener actionListener, MemberClickListener memberListener) {
        this(context, messages, currentMemberId, chatId, actionListener, memberListener, new ResendHandler(actionListener));
    }

    private ChatMessageAdapter(Context context, ArrayList<ChatMessage> messages, int currentMemberId, int chatId,
                               MessageActionListener actionListener, MemberClickListener memberListener,
                               ResendHandler resendHandler) {
        super(context, messages, String.valueOf(currentMemberId), chatId,
                new ItemHandler(actionListener, memberListener), resendHandler);
        this.actionListener = actionListener;
        resendHandler.adapter = this;
    }

    /**
     * Puts older messages in front of the list and redraws it.
     */
    public void addMessages(ArrayList<ChatMessage> olderMessages) {
        addItems(olderMessages);
    }

    /**
     * Adds a message at the end, or replaces the one with the same time; the caller redraws.
     */
    public void addMessage(ChatMessage message) {
        addOrUpdateItem(message);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        final ChatMessage message = (ChatMessage) getItem(position);
        ChatViewHolder holder = (ChatViewHolder) view.getTag();
        holder.text.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (actionListener != null) {
                    actionListener.showLongPressMenu(message);
                }
                return true;
            }
        });
        return view;
    }

    /**
     * Passes the list's taps on to the chat screen.
     */
    private static class ItemHandler implements ChatItemListener {
        private final MessageActionListener actionListener;
        private final MemberClickListener memberListener;

        ItemHandler(MessageActionListener actionListener, MemberClickListener memberListener) {
            this.actionListener = actionListener;
            this.memberListener = memberListener;
        }

        @Override
        public void onFileClick(ChatMessage item) {
            if (actionListener != null) {
                actionListener.onMessageClick(item);
            }
        }

        @Override
        public void onMemberClick(MemberData member) {
        }

        @Override
        public void onMemberLongClick(MemberData member) {
            if (memberListener != null && member != null) {
                memberListener.insertMention(member.getName());
            }
        }

        @Override
        public void onTextLongClick(String text) {
            // getView hands text long presses to showLongPressMenu with their message.
        }
    }

    /**
     * Sends a failed message of one's own again; the result reaches the chat screen when it takes
     * send results (it is a ResponseCallback).
     */
    private static class ResendHandler implements ChatAdapterCallback {
        private final MessageActionListener actionListener;
        ChatMessageAdapter adapter;

        ResendHandler(MessageActionListener actionListener) {
            this.actionListener = actionListener;
        }

        @Override
        public void onResend(ChatMessage item) {
            item.setStatus(ChatMessage.STATUS_SENDING);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            BaseHttpEngine.ResponseCallback callback = actionListener instanceof BaseHttpEngine.ResponseCallback
                    ? (BaseHttpEngine.ResponseCallback) actionListener : null;
            ChatSender.getInstance().send(item, callback);
        }
    }
}
