package com.velvovik.library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velvovik.library.R;

/**
 * Builds the app's dialogs (material dialogs): title, message, a custom view, an edit box or a
 * list of items, and up to three buttons (positive, negative, neutral) that call back.
 */
public class DialogBuilder {
    private final Context context;
    private final MaterialDialog.Builder builder;
    private ButtonCallback positiveCallback;
    private ButtonCallback negativeCallback;
    private ButtonCallback neutralCallback;
    private boolean positiveButton;
    private boolean negativeButton;
    private boolean neutralButton;
    private CharSequence positiveText;
    private CharSequence negativeText;
    private CharSequence neutralText;
    private ButtonCallback cancelCallback;
    private OnItemClickListener itemClickListener;
    private boolean hasItems;
    private RecyclerView.Adapter<?> adapter;
    private View dialogView;
    private MaterialDialog dialog;

    /**
     * Told when a button of the dialog is pressed.
     */
    public abstract static class ButtonCallback {
        public abstract void onClick(DialogInterface dialog);
    }

    /**
     * A ButtonCallback meant for the negative button.
     */
    public abstract static class NegativeCallback extends ButtonCallback {
    }

    /**
     * A ButtonCallback meant for the confirming (positive) button.
     */
    public abstract static class OnDialogClickListener extends ButtonCallback {
    }

    /**
     * Told which item of the dialog's list was picked; the dialog then closes.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private DialogBuilder(Context context) {
        this.context = context;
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

    public static DialogBuilder newBuilder(Context context) {
        return with(context);
    }

    // ---- title, message, content ----

    public DialogBuilder setTitle(CharSequence title) {
        builder.title(title);
        return this;
    }

    public DialogBuilder setTitle(int titleRes) {
        builder.title(titleRes);
        return this;
    }

    public DialogBuilder setTitleRes(int titleRes) {
        return setTitle(titleRes);
    }

    public DialogBuilder title(CharSequence title) {
        return setTitle(title);
    }

    public DialogBuilder setMessage(CharSequence message) {
        builder.content(message);
        return this;
    }

    public DialogBuilder setMessage(int messageRes) {
        builder.content(messageRes);
        return this;
    }

    public DialogBuilder setMessageRes(int messageRes) {
        return setMessage(messageRes);
    }

    public DialogBuilder content(CharSequence message) {
        return setMessage(message);
    }

    public DialogBuilder content(int messageRes) {
        return setMessage(messageRes);
    }

    public DialogBuilder contentRes(int messageRes) {
        return setMessage(messageRes);
    }

    public DialogBuilder setView(View view) {
        dialogView = view;
        builder.customView(view, false);
        return this;
    }

    public DialogBuilder setContentView(View view) {
        return setView(view);
    }

    public DialogBuilder customView(View view) {
        return setView(view);
    }

    /**
     * The custom view of the dialog: the one set with setView, or the edit box of setEditText
     * (whose EditText has the id dialog_edit).
     */
    public View getDialogView() {
        return dialogView;
    }

    /**
     * Makes the dialog an edit box: text is prefilled, hint shown while it is empty, and at most
     * maxLength characters may be typed (0: no limit). With cursorAtEnd the cursor starts after the
     * prefilled text, else the text starts selected.
     */
    public DialogBuilder setEditText(int maxLength, CharSequence text, CharSequence hint, boolean cursorAtEnd) {
        View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog_edit_with_check, null, false);
        EditText edit = (EditText) view.findViewById(R.id.dialog_edit);
        View check = view.findViewById(R.id.dialog_check);
        if (check != null) {
            check.setVisibility(View.GONE);
        }
        if (maxLength > 0) {
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        edit.setHint(hint);
        if (!TextUtils.isEmpty(text)) {
            edit.setText(text);
            if (cursorAtEnd) {
                edit.setSelection(edit.getText().length());
            } else {
                edit.selectAll();
            }
        }
        return setView(view);
    }

    // ---- items ----

    public DialogBuilder setItems(CharSequence[] items) {
        builder.items(items);
        hasItems = true;
        return this;
    }

    public DialogBuilder setItems(int arrayRes) {
        builder.items(arrayRes);
        hasItems = true;
        return this;
    }

    public DialogBuilder items(CharSequence[] items) {
        return setItems(items);
    }

    public DialogBuilder items(int arrayRes) {
        return setItems(arrayRes);
    }

    /**
     * Shows the rows of a RecyclerView adapter as the dialog's list; a tap on a row goes to the
     * item click listener.
     */
    public DialogBuilder setAdapter(RecyclerView.Adapter<?> adapter) {
        this.adapter = adapter;
        builder.adapter(adapter, null);
        return this;
    }

    public DialogBuilder setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
        return this;
    }

    public DialogBuilder itemsCallback(OnItemClickListener listener) {
        return setOnItemClickListener(listener);
    }

    // ---- behaviour ----

    /**
     * With false, pressing a button leaves the dialog open for the callback to dismiss.
     */
    public DialogBuilder setAutoDismiss(boolean autoDismiss) {
        builder.autoDismiss(autoDismiss);
        return this;
    }

    public DialogBuilder autoDismiss(boolean autoDismiss) {
        return setAutoDismiss(autoDismiss);
    }

    public DialogBuilder setCancelable(boolean cancelable) {
        builder.cancelable(cancelable);
        return this;
    }

    public DialogBuilder setOnShowListener(DialogInterface.OnShowListener listener) {
        builder.showListener(listener);
        return this;
    }

    public DialogBuilder showListener(DialogInterface.OnShowListener listener) {
        return setOnShowListener(listener);
    }

    public DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
        builder.dismissListener(listener);
        return this;
    }

    public DialogBuilder setOnKeyListener(DialogInterface.OnKeyListener listener) {
        builder.keyListener(listener);
        return this;
    }

    /**
     * Called when the dialog is cancelled with Back or a tap outside it (not by its buttons).
     */
    public DialogBuilder setOnCancelListener(ButtonCallback callback) {
        cancelCallback = callback;
        return this;
    }

    // ---- buttons ----

    /**
     * Gives the dialog a positive button (OK unless its text is set) that calls callback, which
     * may be null for a button that only closes the dialog.
     */
    public DialogBuilder setPositiveCallback(ButtonCallback callback) {
        positiveCallback = callback;
        positiveButton = true;
        return this;
    }

    public DialogBuilder setPositiveListener(ButtonCallback callback) {
        return setPositiveCallback(callback);
    }

    public DialogBuilder setPositiveButton(ButtonCallback callback) {
        return setPositiveCallback(callback);
    }

    public DialogBuilder setOnPositive(ButtonCallback callback) {
        return setPositiveCallback(callback);
    }

    public DialogBuilder setOnPositiveListener(ButtonCallback callback) {
        return setPositiveCallback(callback);
    }

    public DialogBuilder onPositive(ButtonCallback callback) {
        return setPositiveCallback(callback);
    }

    public DialogBuilder setButtonCallback(ButtonCallback callback) {
        return setPositiveCallback(callback);
    }

    public DialogBuilder setConfirmListener(ButtonCallback callback) {
        return setPositiveCallback(callback);
    }

    public DialogBuilder setOnConfirmListener(ButtonCallback callback) {
        return setPositiveCallback(callback);
    }

    /**
     * The text of the positive button; the button is shown.
     */
    public DialogBuilder setPositiveText(CharSequence text) {
        positiveText = text;
        positiveButton = true;
        return this;
    }

    public DialogBuilder setPositiveTextRes(int textRes) {
        return setPositiveText(context.getText(textRes));
    }

    public DialogBuilder setPositiveButtonText(CharSequence text) {
        return setPositiveText(text);
    }

    /**
     * Gives the dialog a negative button (Cancel unless its text is set) that calls callback, which
     * may be null for a button that only closes the dialog.
     */
    public DialogBuilder setNegativeCallback(ButtonCallback callback) {
        negativeCallback = callback;
        negativeButton = true;
        return this;
    }

    public DialogBuilder setNegativeListener(ButtonCallback callback) {
        return setNegativeCallback(callback);
    }

    public DialogBuilder setNegativeButton(ButtonCallback callback) {
        return setNegativeCallback(callback);
    }

    public DialogBuilder setOnNegative(ButtonCallback callback) {
        return setNegativeCallback(callback);
    }

    public DialogBuilder setOnNegativeListener(ButtonCallback callback) {
        return setNegativeCallback(callback);
    }

    public DialogBuilder onNegative(ButtonCallback callback) {
        return setNegativeCallback(callback);
    }

    public DialogBuilder setCancelCallback(ButtonCallback callback) {
        return setNegativeCallback(callback);
    }

    public DialogBuilder setNegativeText(CharSequence text) {
        negativeText = text;
        negativeButton = true;
        return this;
    }

    public DialogBuilder setNegativeTextRes(int textRes) {
        return setNegativeText(context.getText(textRes));
    }

    /**
     * Gives the dialog a neutral button that calls callback (null: it only closes the dialog); its
     * text is set with setNeutralText.
     */
    public DialogBuilder setNeutralCallback(ButtonCallback callback) {
        neutralCallback = callback;
        neutralButton = true;
        return this;
    }

    public DialogBuilder setNeutralText(CharSequence text) {
        neutralText = text;
        neutralButton = true;
        return this;
    }

    public DialogBuilder setNeutralText(int textRes) {
        return setNeutralText(context.getText(textRes));
    }

    // ---- the dialog ----

    /**
     * Builds the dialog (a MaterialDialog) with the buttons asked for.
     */
    public Dialog create() {
        if (positiveButton) {
            builder.positiveText(positiveText != null ? positiveText : context.getText(android.R.string.ok));
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    if (positiveCallback != null) {
                        positiveCallback.onClick(dialog);
                    }
                }
            });
        }
        if (negativeButton) {
            builder.negativeText(negativeText != null ? negativeText : context.getText(android.R.string.cancel));
            builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    if (negativeCallback != null) {
                        negativeCallback.onClick(dialog);
                    }
                }
            });
        }
        if (neutralButton && neutralText != null) {
            builder.neutralText(neutralText);
            builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    if (neutralCallback != null) {
                        neutralCallback.onClick(dialog);
                    }
                }
            });
        }
        if (cancelCallback != null) {
            builder.cancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    cancelCallback.onClick(dialogInterface);
                }
            });
        }
        if (hasItems && itemClickListener != null) {
            builder.itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                    itemClickListener.onItemClick(position);
                }
            });
        }
        dialog = builder.build();
        if (adapter != null && itemClickListener != null && dialog.getRecyclerView() != null) {
            final RecyclerView list = dialog.getRecyclerView();
            list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(final View view) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = list.getChildAdapterPosition(v);
                            if (position != RecyclerView.NO_POSITION) {
                                dialog.dismiss();
                                itemClickListener.onItemClick(position);
                            }
                        }
                    });
                }

                @Override
                public void onChildViewDetachedFromWindow(View view) {
                    view.setOnClickListener(null);
                }
            });
        }
        return dialog;
    }

    public Dialog build() {
        return create();
    }

    /**
     * Builds the dialog and shows it.
     */
    public Dialog show() {
        Dialog built = create();
        built.show();
        return built;
    }

    /**
     * The dialog made by create, build or show (made now when none is yet).
     */
    public Dialog getDialog() {
        return dialog != null ? dialog : create();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * After create: a Button standing for the dialog's positive button, through which it can be
     * enabled, disabled, hidden or clicked; null before create or without a positive button.
     */
    public Button getPositiveButton() {
        if (dialog == null || !positiveButton) {
            return null;
        }
        final View target = dialog.getActionButton(DialogAction.POSITIVE);
        return new Button(context) {
            @Override
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                target.setEnabled(enabled);
            }

            @Override
            public boolean isEnabled() {
                return target.isEnabled();
            }

            @Override
            public void setVisibility(int visibility) {
                super.setVisibility(visibility);
                target.setVisibility(visibility);
            }

            @Override
            public void setOnClickListener(OnClickListener listener) {
                super.setOnClickListener(listener);
                target.setOnClickListener(listener);
            }

            @Override
            public boolean performClick() {
                return target.performClick();
            }
        };
    }
}
