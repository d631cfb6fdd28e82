package com.velvovik.library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Builds the app's dialogs: title, message or view, and an OK and a Cancel button that call back.
 */
public class DialogBuilder {
    private final MaterialDialog.Builder builder;
    private ButtonCallback positiveCallback;
    private ButtonCallback negativeCallback;

    /**
     * Told when a button of the dialog is pressed.
     */
    public abstract static class ButtonCallback {
        public abstract void onClick(DialogInterface dialog);
    }

    private DialogBuilder(Context context) {
        builder = new MaterialDialog.Builder(context);
    }

    public static DialogBuilder with(Context context) {
        return new DialogBuilder(context);
    }

    public static DialogBuilder from(Context context) {
        return with(context);
    }

    public static DialogBuilder create(Context context) {
        return with(context);
    }

    public static DialogBuilder newInstance(Context context) {
        return with(context);
    }

    public DialogBuilder setTitle(CharSequence title) {
        builder.title(title);
        return this;
    }

    public DialogBuilder setTitle(int titleRes) {
        builder.title(titleRes);
        return this;
    }

    public DialogBuilder setMessage(CharSequence message) {
        builder.content(message);
        return this;
    }

    public DialogBuilder setMessage(int messageRes) {
        builder.content(messageRes);
        return this;
    }

    public DialogBuilder setView(View view) {
        builder.customView(view, false);
        return this;
    }

    /**
     * With false, pressing a button leaves the dialog open for the callback to dismiss.
     */
    public DialogBuilder setAutoDismiss(boolean autoDismiss) {
        builder.autoDismiss(autoDismiss);
        return this;
    }

    public DialogBuilder setCancelable(boolean cancelable) {
        builder.cancelable(cancelable);
        return this;
    }

    public DialogBuilder setOnShowListener(DialogInterface.OnShowListener listener) {
        builder.showListener(listener);
        return this;
    }

    public DialogBuilder setPositiveCallback(ButtonCallback callback) {
        positiveCallback = callback;
        return this;
    }

    public DialogBuilder setPositiveListener(ButtonCallback callback) {
        return setPositiveCallback(callback);
    }

    public DialogBuilder setButtonCallback(ButtonCallback callback) {
        return setPositiveCallback(callback);
    }

    public DialogBuilder setNegativeCallback(ButtonCallback callback) {
        negativeCallback = callback;
        return this;
    }

    public DialogBuilder setNegativeListener(ButtonCallback callback) {
        return setNegativeCallback(callback);
    }

    /**
     * The dialog, with an OK button when a positive callback is set and a Cancel button when a
     * negative one is.
     */
    public Dialog create() {
        if (positiveCallback != null) {
            builder.positiveText(android.R.string.ok).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    positiveCallback.onClick(dialog);
                }
            });
        }
        if (negativeCallback != null) {
            builder.negativeText(android.R.string.cancel).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    negativeCallback.onClick(dialog);
                }
            });
        }
        return builder.build();
    }

    public Dialog build() {
        return create();
    }
}
