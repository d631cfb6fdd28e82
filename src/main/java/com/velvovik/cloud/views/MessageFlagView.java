package com.velvovik.cloud.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velvovik.cloud.manager.ChatDataBaseManager;

/**
 * The messages entry of the navigation drawer: shows how many chat messages are unread ("99+"
 * above 99, nothing when there are none) and is activated while any are unread.
 */
public class MessageFlagView extends TextView {

    public MessageFlagView(Context context) {
        super(context);
    }

    public MessageFlagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageFlagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Reads the unread count again and shows it.
     */
    public void refresh() {
        int count = ChatDataBaseManager.getInstance().getTotalUnreadCount();
        setText(count > 99 ? "99+" : count > 0 ? String.valueOf(count) : "");
        setActivated(count > 0);
    }
}
