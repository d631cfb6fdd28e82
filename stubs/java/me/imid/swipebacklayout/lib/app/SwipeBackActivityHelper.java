/*
 * Stand-in for SwipeBackLayout (me.imid.swipebacklayout): the helper an activity uses to put its
 * content into a SwipeBackLayout. Written for this project from its callers; only the members the
 * app uses.
 */
package me.imid.swipebacklayout.lib.app;

import android.app.Activity;
import android.view.View;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

public class SwipeBackActivityHelper {

    private final Activity activity;
    private SwipeBackLayout swipeBackLayout;

    public SwipeBackActivityHelper(Activity activity) {
        this.activity = activity;
    }

    /** Called from the activity's onCreate: makes the layout. */
    public void onActivityCreate() {
        swipeBackLayout = new SwipeBackLayout(activity);
    }

    /** Called from the activity's onPostCreate, once the content is set: wraps it. */
    public void onPostCreate() {
        if (swipeBackLayout != null) {
            swipeBackLayout.attachToActivity(activity);
        }
    }

    public View findViewById(int id) {
        if (swipeBackLayout != null) {
            return swipeBackLayout.findViewById(id);
        }
        return null;
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackLayout;
    }
}
