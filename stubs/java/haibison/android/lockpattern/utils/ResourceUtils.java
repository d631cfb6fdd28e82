/*
 * Stand-in for ResourceUtils of android-lockpattern (haibison.android.lockpattern.utils): reads a
 * theme attribute that points at a resource.
 * Written for this project from its callers; only the members the app uses.
 */
package haibison.android.lockpattern.utils;

import android.content.Context;
import android.util.TypedValue;

public final class ResourceUtils {

    private ResourceUtils() {
    }

    /** The resource id the context's theme gives the attribute, or 0 when it gives none. */
    public static int resolveAttribute(Context context, int resId) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(resId, value, true)) {
            return value.resourceId;
        }
        return 0;
    }
}
