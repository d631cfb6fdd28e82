package com.velvovik.cloud.helper;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps the member mentions typed into a chat input whole. A mention is written as "@name"
 * followed by the end mark \u0001; deleting that mark deletes the whole mention, so a half name
 * is never left behind.
 */
public class MentionHelper {

    /** Ends every mention in the text. */
    public static final char MENTION_END = '\u0001';

    private EditText editText;
    /** Start of the mention whose end mark is being deleted; -1 when none is. */
    private int pendingStart = -1;
    private int pendingEnd = -1;
    private boolean removing;

    private final TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (removing) {
                return;
            }
            pendingStart = -1;
            // A single character deleted, and it is the end mark of a mention.
            if (count == 1 && after == 0 && s.charAt(start) == MENTION_END) {
                int at = start - 1;
                while (at >= 0 && s.charAt(at) != '@' && s.charAt(at) != MENTION_END) {
                    at--;
                }
                if (at >= 0 && s.charAt(at) == '@') {
                    pendingStart = at;
                    pendingEnd = start;
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (removing || pendingStart < 0) {
                return;
            }
            int start = pendingStart;
            int end = Math.min(pendingEnd, s.length());
            pendingStart = -1;
            if (start < end) {
                removing = true;
                s.delete(start, end);
                removing = false;
            }
        }
    };

    /**
     * context is the screen the chat input belongs to.
     */
    public MentionHelper(Context context) {
    }

    /**
     * Starts watching the input; a helper watches one input at a time.
     */
    public void attach(EditText input) {
        release();
        editText = input;
        editText.addTextChangedListener(watcher);
    }

    /**
     * Stops watching the input.
     */
    public void release() {
        if (editText != null) {
            editText.removeTextChangedListener(watcher);
            editText = null;
        }
    }
}
