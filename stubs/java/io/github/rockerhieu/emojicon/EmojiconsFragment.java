/*
 * Stand-in for EmojiconsFragment of the Emojicon library (io.github.rockerhieu.emojicon): the emoji
 * panel (a grid of emoji and a backspace key), plus the helpers that put an emoji into an EditText
 * and delete backwards in it.
 * Written for this project from its callers; only the members the app uses.
 */
package io.github.rockerhieu.emojicon;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import io.github.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiconsFragment extends Fragment {

    /** Receives taps on the panel's backspace key. */
    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    private static final String USE_SYSTEM_DEFAULT_KEY = "useSystemDefaults";

    /** useSystemDefault: draw emoji with the platform font (the only way this stand-in draws). */
    public static EmojiconsFragment newInstance(boolean useSystemDefault) {
        EmojiconsFragment fragment = new EmojiconsFragment();
        Bundle args = new Bundle();
        args.putBoolean(USE_SYSTEM_DEFAULT_KEY, useSystemDefault);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        float density = context.getResources().getDisplayMetrics().density;

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.addView(EmojiconGridFragment.createGrid(this, context),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        ImageButton backspace = new ImageButton(context);
        backspace.setImageResource(android.R.drawable.ic_input_delete);
        backspace.setContentDescription("Backspace");
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnEmojiconBackspaceClickedListener listener =
                        EmojiconGridFragment.findListener(EmojiconsFragment.this, OnEmojiconBackspaceClickedListener.class);
                if (listener != null) {
                    listener.onEmojiconBackspaceClicked(v);
                }
            }
        });
        LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(
                (int) (56 * density), (int) (44 * density));
        keyParams.gravity = Gravity.END;
        panel.addView(backspace, keyParams);
        return panel;
    }

    /** Puts the emoji in place of the selection (or at the cursor) of the EditText. */
    public static void input(EditText editText, Emojicon emojicon) {
        if (editText == null || emojicon == null) {
            return;
        }
        Editable text = editText.getText();
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        if (start > end) {
            int t = start;
            start = end;
            end = t;
        }
        if (start > text.length()) {
            start = end = text.length();
        }
        String emoji = emojicon.getEmoji();
        text.replace(start, Math.min(end, text.length()), emoji, 0, emoji.length());
    }

    /**
     * Deletes the selection of the EditText, or else the character (a whole surrogate pair, with a
     * trailing variation selector) before the cursor.
     */
    public static void backspace(EditText editText) {
        if (editText == null) {
            return;
        }
        Editable text = editText.getText();
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        if (start > end) {
            int t = start;
            start = end;
            end = t;
        }
        end = Math.min(end, text.length());
        start = Math.min(start, end);
        if (start != end) {
            text.delete(start, end);
            return;
        }
        if (end == 0) {
            return;
        }
        int from = end;
        if (text.charAt(from - 1) == '\uFE0F' && from > 1) {
            from--;
        }
        from = Character.offsetByCodePoints(text, from, -1);
        text.delete(from, end);
    }
}
