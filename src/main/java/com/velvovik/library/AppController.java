package com.velvovik.library;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.velvovik.library.util.FileUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The library's Application: a static handle on the running application, whether any of its
 * screens is in the foreground (with listeners told when that changes), and the signed-in account.
 */
public class AppController extends Application {
    private static AppController instance;
    private static BaseHttpEngine httpEngine;
    private int resumedScreens;
    private final ArrayList<VisibilityListener> visibilityListeners = new ArrayList<>();

    /**
     * Told when the app comes to the foreground (true) or leaves it (false).
     */
    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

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
     * Called by BaseHttpEngine when it is made: the engine whose session hasAccessToken reports.
     */
    static void setHttpEngine(BaseHttpEngine engine) {
        httpEngine = engine;
    }

    /**
     * The name of the app's signed-in system account (of the account type named after the app's
     * package), or "" when nobody is signed in.
     */
    public static String getAccount() {
        if (instance == null) {
            return "";
        }
        try {
            Account[] accounts = AccountManager.get(instance).getAccountsByType(instance.getPackageName());
            return accounts.length > 0 ? accounts[0].name : "";
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * Whether the HTTP engine holds an access token, i.e. a session with the server is open.
     */
    public boolean hasAccessToken() {
        return httpEngine != null && httpEngine.hasAccessToken();
    }

    /**
     * Whether background work on the user's files may run: a session is open and the external
     * storage is mounted.
     */
    public boolean isReady() {
        return hasAccessToken() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The MIME type of a file name by its extension ("application/octet-stream" when unknown).
     */
    public String getMimeType(String fileName) {
        String extension = FileUtils.getExtension(fileName).toLowerCase(Locale.US);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type == null ? "application/octet-stream" : type;
    }

    public void addVisibilityListener(VisibilityListener listener) {
        synchronized (visibilityListeners) {
            if (!visibilityListeners.contains(listener)) {
                visibilityListeners.add(listener);
            }
        }
    }

    public void removeVisibilityListener(VisibilityListener listener) {
        synchronized (visibilityListeners) {
            visibilityListeners.remove(listener);
        }
    }

    /**
     * Called when one of the app's screens pauses; the listeners are told when it was the last
     * one in the foreground.
     */
    public void pauseAll() {
        boolean wasForeground = isForeground();
        if (resumedScreens > 0) {
            resumedScreens--;
        }
        if (wasForeground && !isForeground()) {
            notifyVisibility(false);
        }
    }

    /**
     * Called when one of the app's screens resumes; the listeners are told when the app was in
     * the background before.
     */
    public void resumeAll() {
        boolean wasForeground = isForeground();
        resumedScreens++;
        if (!wasForeground) {
            notifyVisibility(true);
        }
    }

    public boolean isForeground() {
        return resumedScreens > 0;
    }

    protected void notifyVisibility(boolean visible) {
        ArrayList<VisibilityListener> listeners;
        synchronized (visibilityListeners) {
            listeners = new ArrayList<>(visibilityListeners);
        }
        for (VisibilityListener listener : listeners) {
            listener.onVisibilityChanged(visible);
        }
    }
}
