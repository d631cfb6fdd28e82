/*
 * Shows short text messages as toasts from any thread, and keeps at most one progress dialog per
 * screen that stands for a running task. Every toast call ends in showToast(String, int), which
 * runs on the main thread through MAIN and cancels the toast held in lastToast before showing a
 * new one. Every dialog call ends in openProgressDialog, which records the dialog in DIALOGS under
 * its screen's context; dismissProgressDialog removes that entry again, and so does the dialog's
 * own dismiss listener. The many short methods forward to show, showProgressDialog or
 * dismissProgressDialog.
 */
package com.velvovik.library.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.velvovik.library.AppController;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Short messages shown to the user as toasts, and the one progress dialog per screen that stands
 * for a running task (cancelling the dialog cancels the task).
 */
public class ToastUtils {
    /**
     * Posts work to the main thread, where toasts are created and cancelled.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** The progress dialog shown for each screen, if any. */
    private static final WeakHashMap<Context, ProgressDialog> DIALOGS = new WeakHashMap<>();
    /**
     * Read and written only by runnables that run on the main thread, so no locking is needed; it
     * is null until the first toast and after cancelToast.
     */
    private static Toast lastToast;

    // ---- toasts ----

    public static void show(int resId) {
        // The string is resolved on the calling thread; only the display step moves to the main
        // thread.
        show(AppController.getAppContext().getString(resId));
    }

    public static void show(String text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    /**
     * Shows text for the given Toast length; safe to call from any thread, replaces the toast shown
     * before.
     */
    public static void showToast(final String text, final int duration) {
        // A null text shows nothing and leaves the current toast on screen.
        if (text == null) {
            return;
        }
        Runnable showIt = new Runnable() {
            @Override
            public void run() {
                // Cancelling first stops toasts from queueing up, so a fast series of calls shows
                // only the newest text.
                if (lastToast != null) {
                    lastToast.cancel();
                }
                lastToast = Toast.makeText(AppController.getAppContext(), text, duration);
                lastToast.show();
            }
        };
        // On the main thread the toast is shown at once; from any other thread it is queued behind
        // work already posted to MAIN.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showIt.run();
        } else {
            MAIN.post(showIt);
        }
    }

    /**
     * Hides the toast on screen, if any.
     */
    public static void cancelToast() {
        // This always posts, even on the main thread, so a toast already queued from another
        // thread is shown first and then hidden here.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (lastToast != null) {
                    lastToast.cancel();
                    // Clearing the field keeps a later showToast from cancelling a toast that is
                    // already gone.
                    lastToast = null;
                }
            }
        });
    }

    public static void showToast(String text) {
        show(text);
    }

    public static void showToast(int resId) {
        show(resId);
    }

    public static void showToast(Context context, String text) {
        show(text);
    }

    public static void showToast(Context context, int resId) {
        show(resId);
    }

    public static void showLongToast(String text) {
        showToast(text, Toast.LENGTH_LONG);
    }

    public static void showLongToast(int resId) {
        showLongToast(AppController.getAppContext().getString(resId));
    }

    public static void showText(String text) {
        show(text);
    }

    public static void showText(int resId) {
        show(resId);
    }

    public static void showTextRes(int resId) {
        show(resId);
    }

    public static void showMessage(String text) {
        show(text);
    }

    public static void showMessage(int resId) {
        show(resId);
    }

    public static void showMessage(Context context, String text) {
        show(text);
    }

    public static void showMessage(Context context, int resId) {
        show(resId);
    }

    public static void showMessageRes(int resId) {
        show(resId);
    }

    public static void showRes(int resId) {
        show(resId);
    }

    public static void showResToast(int resId) {
        show(resId);
    }

    public static void showToastRes(int resId) {
        show(resId);
    }

    public static void showToastText(String text) {
        show(text);
    }

    public static void showToastMessage(String text) {
        show(text);
    }

    public static void showTextToast(String text) {
        show(text);
    }

    public static void showError(String text) {
        show(text);
    }

    public static void showError(int resId) {
        show(resId);
    }

    public static void showErrorToast(String text) {
        show(text);
    }

    public static void showTip(String text) {
        show(text);
    }

    public static void showTip(int resId) {
        show(resId);
    }

    /**
     * Writes a line to the app log (not shown to the user).
     */
    public static void log(String text) {
        AppLog.logDebug("ToastUtils", text);
    }

    // ---- progress dialog ----

    /**
     * Shows a spinner with message over the screen of context, replacing the one shown there
     * before; when the user cancels it, task (if any) is cancelled.
     */
    public static void showProgressDialog(Context context, String message, final AsyncTask task) {
        // The result is null when context is null or its activity is finishing; then no dialog and
        // no cancel listener exist.
        ProgressDialog dialog = openProgressDialog(context, message, true);
        if (dialog != null) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // With no task, cancelling only closes the dialog.
                    if (task != null) {
                        // Passing true also interrupts the task's thread if doInBackground is
                        // running; the task is cancelled only when the user cancels, not when the
                        // dialog is dismissed in code.
                        task.cancel(true);
                    }
                }
            });
        }
    }

    /**
     * Shows a spinner with message that the user can or cannot cancel with Back.
     */
    public static void showProgressDialog(Context context, String message, boolean cancelable) {
        openProgressDialog(context, message, cancelable);
    }

    public static void showLoadingDialog(Context context, String message, AsyncTask task) {
        showProgressDialog(context, message, task);
    }

    public static void showProgress(Context context, String message, AsyncTask task) {
        showProgressDialog(context, message, task);
    }

    public static void showLoading(Context context, String message, AsyncTask task) {
        showProgressDialog(context, message, task);
    }

    public static void showLoadDialog(Context context, String message, AsyncTask task) {
        showProgressDialog(context, message, task);
    }

    public static void showTaskDialog(Context context, String message, AsyncTask task) {
        showProgressDialog(context, message, task);
    }

    /**
     * Closes the progress dialog of the screen of context, if one is shown.
     */
    public static void dismissProgressDialog(Context context) {
        // Removing the entry first means the dialog's dismiss listener finds nothing to remove,
        // and a second call for the same screen does nothing.
        ProgressDialog dialog = DIALOGS.remove(context);
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the window of the screen is already gone
            }
        }
    }

    public static void dismissDialog(Context context) {
        dismissProgressDialog(context);
    }

    public static void dismissProgress(Context context) {
        dismissProgressDialog(context);
    }

    public static void dismissLoadingDialog(Context context) {
        dismissProgressDialog(context);
    }

    public static void dismissLoading(Context context) {
        dismissProgressDialog(context);
    }

    public static void dismissLoadDialog(Context context) {
        dismissProgressDialog(context);
    }

    private static ProgressDialog openProgressDialog(Context context, String message, boolean cancelable) {
        // A finishing activity cannot show a new window, so no dialog is made for it.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return null;
        }
        // Closes the screen's previous dialog, so each context maps to at most one dialog.
        dismissProgressDialog(context);
        // Drops entries for activities that are finishing without dismissing their dialogs; the
        // weak keys already drop contexts that have been collected.
        Iterator<Map.Entry<Context, ProgressDialog>> it = DIALOGS.entrySet().iterator();
        while (it.hasNext()) {
            Context key = it.next().getKey();
            if (key instanceof Activity && ((Activity) key).isFinishing()) {
                it.remove();
            }
        }
        final Context owner = context;
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        // Together with setCancelable, this means only Back can cancel the dialog, and only when
        // cancelable is true.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The listener of a replaced dialog can run after its successor has been stored,
                // and this identity check keeps it from removing that successor.
                if (DIALOGS.get(owner) == dialog) {
                    DIALOGS.remove(owner);
                }
            }
        });
        // The entry is stored before show, so dismissProgressDialog finds the dialog as soon as
        // this method returns.
        DIALOGS.put(context, dialog);
        dialog.show();
        return dialog;
    }
}
