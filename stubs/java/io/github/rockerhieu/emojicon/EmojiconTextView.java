/*
 * Stand-in for EmojiconTextView of the Emojicon library (io.github.rockerhieu.emojicon): a
 * TextView for text with emoji. The platform renders emoji itself, so it is a plain TextView.
 * Written for this project from its callers; only the members the app uses.
 */
package io.github.rockerhieu.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class EmojiconTextView extends TextView {

    public EmojiconTextView(Context context) {
        super(context);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
