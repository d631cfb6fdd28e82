/*
 * Plain holder for a menu title, icon and Intent, set through public fields.
 */
package com.velvovik.cloud.data;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * Model for menuItem
 */
public class MenuItem2 {
    public CharSequence title;
    public Drawable icon;
    public Intent intent;
}
