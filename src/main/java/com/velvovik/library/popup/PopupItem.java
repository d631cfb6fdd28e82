/*
 * Holds one popup row's label and optional icon, kept both as a resource id and as a resolved
 * Drawable.
 */
package com.velvovik.library.popup;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class PopupItem {

    public CharSequence label;
    public Drawable icon;
    public int iconResId;

    public PopupItem(Context context, CharSequence label, int iconResId) {
        this.label = label;
        this.icon = context.getResources().getDrawable(iconResId);
        this.iconResId = iconResId;
    }

    /**
     * Leaves icon null and iconResId at its default of 0.
     */
    public PopupItem(Context context, CharSequence label) {
        this.label = label;
        this.icon = null;
    }
}
