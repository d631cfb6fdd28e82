package com.velvovik.library.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvovik.library.AppController;
import com.velvovik.library.data.ChatMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The messages of the library chats while the app runs, kept per chat in time order, with the
 * time each chat was last read (kept in the preferences) and the listeners told of new messages.
 */
public class ChatManager {
    private static ChatManager instance;

    private final HashMap<String, ArrayList<ChatMessage>> chats = new HashMap<>();
    private final LinkedHashMap<String, ChatMessageListener> listeners = new LinkedHashMap<>();

    private static final Comparator<ChatMessage> BY_TIME = new Comparator<ChatMessage>() {
        @Override
        public int compare(ChatMessage a, ChatMessage b) {
            return a.getDateline() < b.getDateline() ? -1 : a.getDateline() == b.getDateline() ? 0 : 1;
        }
    };

    public static synchronized ChatManager getInstance() {
        if (instance == null) {
            instance = new ChatManager();
        }
        return instance;
    }

    /**
     * Registers listener under key, replacing the one registered under the same key before.
     */
    public void addListener(ChatMessageListener listener, String key) {
        synchronized (listeners) {
            listeners.put(key, listener);
        }
    }

    public void removeListener(String key) {
        synchronized (listeners) {
            listeners.remove(key);
        }
    }

    /**
     * Stores messages (a message already held, by id, is replaced); listeners are not told.
     */
    public void saveMessages(List<ChatMessage> messages) {
        if (messages == null) {
            return;
        }
        synchronized (chats) {
            for (ChatMessage message : messages) {
                store(message);
            }
        }
    }

    /**
     * Replaces the stored copy of message (by id), or adds it.
     */
    public void updateMessage(ChatMessage message) {
        if (message == null) {
            return;
        }
        synchronized (chats) {
            store(message);
        }
    }

    /**
     * Stores messages that arrived and tells every listener about each of them.
     */
    public void addChatItems(List<ChatMessage> messages) {
        if (messages == null) {
            return;
        }
        saveMessages(messages);
        ArrayList<ChatMessageListener> targets;
        synchronized (listeners) {
            targets = new ArrayList<>(listeners.values());
        }
        for (ChatMessage message : messages) {
            for (ChatMessageListener listener : targets) {
                listener.onNewMessage(message);
            }
        }
    }

    /**
     * Up to count messages of the chat sent before before (0: no bound) and after after (0: no
     * bound), skipping the offset newest of them; oldest first.
     */
    public ArrayList<ChatMessage> getMessages(int chatId, long before, long after, int offset, int count) {
        ArrayList<ChatMessage> matching = inRange(chatId, before, after);
        int end = Math.max(0, matching.size() - Math.max(0, offset));
        int start = Math.max(0, end - Math.max(0, count));
        return new ArrayList<>(matching.subList(start, end));
    }

    /**
     * Fills out (oldest first) with the chat's messages sent before before, from the first one sent
     * at or after since back to 50 messages earlier, and returns the position of that first one.
     */
    public int loadMessagesSince(ArrayList<ChatMessage> out, int chatId, long before, long since) {
        ArrayList<ChatMessage> matching = inRange(chatId, before, 0);
        int first = matching.size();
        for (int i = 0; i < matching.size(); i++) {
            if (matching.get(i).getDateline() >= since) {
                first = i;
                break;
            }
        }
        int start = Math.max(0, first - 50);
        out.addAll(matching.subList(start, matching.size()));
        return first - start;
    }

    /**
     * Remembers that the chat was read up to time (milliseconds).
     */
    public void updateReadTime(int chatId, long time) {
        preferences().edit().putLong(String.valueOf(chatId), time).apply();
    }

    /**
     * When the chat was last read (milliseconds); 0 when never.
     */
    public long getReadTime(int chatId) {
        return preferences().getLong(String.valueOf(chatId), 0);
    }

    /**
     * How many stored messages of the chat were sent after it was last read.
     */
    public int getUnreadCount(int chatId) {
        return inRange(chatId, 0, getReadTime(chatId)).size();
    }

    /**
     * Forgets every stored message (e.g. when the user signs out).
     */
    public void clear() {
        synchronized (chats) {
            chats.clear();
        }
    }

    private void store(ChatMessage message) {
        ArrayList<ChatMessage> chat = chats.get(message.getTargetId());
        if (chat == null) {
            chat = new ArrayList<>();
            chats.put(message.getTargetId(), chat);
        }
        for (int i = 0; i < chat.size(); i++) {
            if (chat.get(i).getId().equals(message.getId())) {
                chat.set(i, message);
                Collections.sort(chat, BY_TIME);
                return;
            }
        }
        chat.add(message);
        Collections.sort(chat, BY_TIME);
    }

    private ArrayList<ChatMessage> inRange(int chatId, long before, long after) {
        ArrayList<ChatMessage> result = new ArrayList<>();
        synchronized (chats) {
            ArrayList<ChatMessage> chat = chats.get(String.valueOf(chatId));
            if (chat != null) {
                for (ChatMessage message : chat) {
                    long time = message.getDateline();
                    if ((before <= 0 || time < before) && (after <= 0 || time > after)) {
                        result.add(message);
                    }
                }
            }
        }
        return result;
    }

    private static SharedPreferences preferences() {
        return AppController.getAppContext().getSharedPreferences("chat_read_time", Context.MODE_PRIVATE);
    }
}
