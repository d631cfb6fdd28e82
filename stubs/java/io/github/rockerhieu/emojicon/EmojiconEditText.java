/*
 * Stand-in for EmojiconEditText of the Emojicon library (io.github.rockerhieu.emojicon): an
 * EditText for text with emoji. The platform renders emoji itself, so it is a plain EditText.
 * Written for this project from its callers; only the members the app uses.
 */
package io.github.rockerhieu.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiconEditText extends EditText {

    public EmojiconEditText(Context context) {
        super(context);
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
