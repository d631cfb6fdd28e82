package com.velvovik.library.util;

import android.app.Activity;
import android.view.View;

import com.velvovik.library.R;

/**
 * Finds the view of an activity's action bar.
 */
public class ActionBarUtils {

    /**
     * The framework's action bar view, else the support library's; null when the screen has none.
     */
    public static View findActionBarView(Activity activity) {
        int id = activity.getResources().getIdentifier("action_bar", "id", "android");
        View view = id != 0 ? activity.findViewById(id) : null;
        return view != null ? view : activity.findViewById(R.id.action_bar);
    }
}
