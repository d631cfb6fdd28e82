package com.velvovik.library;

import android.app.Application;
import android.content.Context;

/**
 * The library's Application: a static handle on the running application, and whether any of its
 * screens is in the foreground.
 */
public class AppController extends Application {
    private static AppController instance;
    private int resumedScreens;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AppController getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * Called when one of the app's screens pauses.
     */
    public void pauseAll() {
        if (resumedScreens > 0) {
            resumedScreens--;
        }
    }

    /**
     * Called when one of the app's screens resumes.
     */
    public void resumeAll() {
        resumedScreens++;
    }

    public boolean isForeground() {
        return resumedScreens > 0;
    }
}
