/*
 * Shows the app's toasts and dialogs, built with either the platform AlertDialog or the library
 * DialogBuilder, with text from string resources. Several dialogs run side effects from their
 * buttons: deleting cache folders, deleting the whole root folder and logging out, finishing the
 * Activity or restarting the app. Methods whose buttons call ((Activity) context).finish() need an
 * Activity as context. Toasts go through the inherited ToastUtils methods, except in
 * showMessageResource, which posts a message to the application's handler.
 */
package com.velvovik.cloud.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.ParcelableItem;
import com.velvovik.library.AppController;
import com.velvovik.library.callback.ActionCallback;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.util.ToastUtils;

/**
 * Holds only static methods; showText, show and showTextRes come from ToastUtils.
 */
public class DialogHelper extends ToastUtils {

    /**
     * 当前用户无%s权限
     */
    public static void showNoPermission(String action) {
        showText(String.format(AppController.getAppContext().getString(R.string.format_no_right_to), action));
    }

    /**
     * 当前用户无权操作此文件夹
     */
    public static void showNoFolderPermission(String fail) {
        showText(String.format(AppController.getAppContext().getString(R.string.format_no_right_to_this_folder), fail));
    }

    /**
     * 显示"%s成功"文字toast
     */
    public static void showActionSuccess(String str) {
        showText(String.format(AppController.getAppContext().getString(R.string.action_succuss), str));
    }

    /**
     * 文件同名替换确认
     */
    public static void showReplaceConfirm(final Context context, final ActionCallback callback, boolean isUpdate) {
        // isUpdate chooses the platform AlertDialog, set not cancelable so only a button closes
        // it; otherwise DialogBuilder is used. In both cases only the replace button runs
        // callback.onAction().
        if (isUpdate) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.tip)
                    .setMessage(context.getString(R.string.tip_replace_for_same_file))
                    .setPositiveButton(R.string.replace, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.onAction();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .setCancelable(false)
                    .create()
                    .show();
        } else {
            DialogBuilder builder = DialogBuilder.from(context);
            builder.setTitle((CharSequence) context.getString(R.string.tip));
            builder.setMessage((CharSequence) context.getString(R.string.tip_replace_for_same_file));
            builder.setOnPositive(new DialogBuilder.ButtonCallback() {
                @Override
                public void onClick(DialogInterface dialog) {
                    callback.onAction();
                }
            });
            builder.setOnNegative(null);
            builder.setPositiveText(context.getString(R.string.replace));
            builder.build().show();
        }
    }


    /**
     * Shows the message in a dialog with one OK button, for notices the user has to read and
     * close (expired enterprise, a page's alert, a finished transfer).
     */
    public static void showAlertDialog(Context context, String message) {
        DialogBuilder builder = DialogBuilder.from(context);
        builder.setMessage((CharSequence) message);
        builder.setOnPositive(null);
        builder.build().show();
    }

    /**
     * 网络没开
     */
    /**
     * Shows why a server call's reply failed (no network, no answer, a code other than 200) and
     * returns true then; false for a reply of code 200.
     */
    public static boolean showReplyError(Object result, int errorType) {
        // errorType 1 is tested before result, so a missing reply with errorType 1 shows the
        // network tip, not the server tip.
        if (errorType == 1) {
            ToastUtils.show(R.string.tip_net_is_not_available);
            return true;
        }
        if (result == null) {
            ToastUtils.show(R.string.tip_connect_server_failed);
            return true;
        }
        // A non-null result must be a ResponseData, or the cast throws ClassCastException. For
        // example, code 403 shows getErrorMsg() and returns true.
        ResponseData response = (ResponseData) result;
        if (response.getCode() != 200) {
            ToastUtils.show(response.getErrorMsg());
            return true;
        }
        return false;
    }

    public static void showNetUnavailable() {
        showTextRes(R.string.tip_net_is_not_available);
    }

    /**
     * 通过GKApplication的Handler显示字符串资源
     */
    public static void showMessageResource(int messageResource) {
        // The text is resolved here and sent as MSG_SHOW_TEXT to the application's handler to be
        // shown. With no application instance, the message is dropped.
        Message msg = new Message();
        msg.what = GKApplication.MSG_SHOW_TEXT;
        if (GKApplication.getInstance() != null) {
            msg.obj = GKApplication.getInstance().getString(messageResource);
            GKApplication.getInstance().getHandler().sendMessage(msg);
        }
    }

    public static void resetApp(Context context) {
        // context is not used; the restart comes from GKApplication.restart().
        GKApplication.restart();
    }

    /**
     * 新版本有更新，弹出新版本明亮
     */
    public static void showNewVersionDialog(final Context context, DialogBuilder.ButtonCallback positiveCallback, ParcelableItem item) {
        // A null item shows nothing. The message combines the installed version name with the
        // item's name and hash.
        if (item == null) return;

        DialogBuilder builder = DialogBuilder.from(context);
        builder.setTitleRes(R.string.tip_find_new_version)
                .setMessage((CharSequence) context.getString(R.string.format_new_version_dialog_message, CloudUtils.getVersionName(context), item.getName(), item.getHash()))
                .setCancelable(false)
                .setPositiveTextRes(R.string.update_dialog_ok_btn_string_immediately);

        builder.setOnPositive(positiveCallback);
        // The negative button gets a callback, which finishes the Activity, only when
        // item.isSelected() is false. The dialog is not cancelable either way.
        if (!item.isSelected()) {
            builder.setOnNegative(new DialogBuilder.ButtonCallback() {
                @Override
                public void onClick(DialogInterface dialog) {
                    ((Activity) context).finish();
                }
            });
        }

        // Any exception from building or showing is ignored, so the dialog simply doesn't appear.
        try {
            builder.build().show();
        } catch (Exception ignored) {

        }
    }

    /**
     * 清空本地缓存
     */
    public static void showClearCacheDialog(final Context context, final ActionCallback callback) {
        // The paths are captured before the dialog opens. On confirm, the file cache dir, the
        // .thumbnail folder under the cache path, the temp folder and the open-temp folder are
        // deleted, and callback runs only after all four deletions.
        final String crFileCachePath = VelvovikConfig.getFileCacheDir();
        final String crThumbnailPath = CacheStorage.getCachePath() + ".thumbnail/";
        final String crTempPath = CacheStorage.getTempPath();
        final String crOpenTempPath = CacheStorage.getOpenTempPath();
        DialogBuilder builder = DialogBuilder.from(context);
        builder.setMessage((CharSequence) context.getString(R.string.tip_clear_local_cache)).setCancelable(false);
        builder.setOnPositive(new DialogBuilder.ButtonCallback() {
            @Override
            public void onClick(DialogInterface dialog) {
                TextFormatter.deletePath(crFileCachePath);
                TextFormatter.deletePath(crThumbnailPath);
                TextFormatter.deletePath(crTempPath);
                TextFormatter.deletePath(crOpenTempPath);
                callback.onAction();
            }
        });
        builder.setOnNegative(null);
        builder.build().show();
    }

    /**
     * 解除帐号绑定
     */
    public static void showUnbindDialog(final Context context) {
        DialogBuilder builder = DialogBuilder.from(context);
        builder.setMessage((CharSequence) context.getString(R.string.tip_release)).setTitle((CharSequence) context.getString(R.string.setting_unbind));
        builder.setOnPositive(new DialogBuilder.ButtonCallback() {
            @Override
            public void onClick(DialogInterface dialog) {
                // The whole root folder is deleted first, including the cache and the userinfo
                // file. Then logOutInner runs and the Activity finishes, so context must be an
                // Activity.
                TextFormatter.deletePath(VelvovikConfig.getRootPath());
                CloudUtils.logOutInner(context, true);
                ((Activity) context).finish();
            }
        });
        builder.setOnNegative(null);
        builder.build().show();
    }

    /**
     * 用户外置卡未插入
     */
    public static void showNoSdcardDialog(final Context context) {
        DialogBuilder builder = DialogBuilder.from(context);
        // Not cancelable, so the only way out is the button, which finishes the Activity and then
        // restarts the app through resetApp.
        builder.setMessage((CharSequence) context.getString(R.string.tip_start_no_sdcard)).setTitle((CharSequence) context.getString(R.string.app_name)).setCancelable(false);
        builder.setOnPositive(new DialogBuilder.ButtonCallback() {
            @Override
            public void onClick(DialogInterface dialog) {
                ((Activity) context).finish();
                resetApp(context);
            }
        });
        builder.build().show();
    }

}
