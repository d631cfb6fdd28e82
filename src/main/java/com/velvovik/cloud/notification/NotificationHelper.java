/*
 * Builds and posts the app's status-bar notifications for chat messages, app update downloads and
 * a network-change cache prompt, all through one lazily created singleton. Each kind uses a fixed
 * negative notification id, so posting the same kind again replaces the earlier one: -3, -4 and -5
 * for reminder, system and chat messages, -8 for the network prompt, -9 shared by the update
 * offer, download failure and install prompt, and -10 for download progress. Chat messages take
 * two steps: addPendingNotification records the latest item and its id under the lock, and
 * showPendingNotifications later posts it and clears it. Every post goes through postNotification,
 * which on Android O and later creates the channel and attaches its id before notifying.
 */
package com.velvovik.cloud.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.ApkUpdateDialogActivity;
import com.velvovik.cloud.activitys.FileDownloadNetworkChangeDialogActivity;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.broadcast.ApkUpdateCancelReceiver;
import com.velvovik.cloud.broadcast.ApkUpdateFailedReceiver;
import com.velvovik.cloud.broadcast.ApkUpdateInstallLaterReceiver;
import com.velvovik.cloud.broadcast.ApkUpdateInstallNowReceiver;
import com.velvovik.cloud.data.NotificationItem;
import com.velvovik.cloud.data.ParcelableItem;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.library.AppController;
import com.velvovik.library.util.TextFormatter;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationHelper {
    private final static String packageName = AppController.getContext().getPackageName();
    /**
     * Both channel ids are prefixed with the package name and computed once, when the class loads,
     * so AppController must already have a context by then.
     */
    private final static String highChannelId = packageName + ".high_notification";
    private final static String defaultChannelId = packageName + ".default_notification";
    /**
     * Set only by getInstance; the static cancel methods check it for null so that they do nothing
     * if no notification was ever shown.
     */
    static NotificationHelper instance;
    /**
     * An empty array used only as a monitor for the pending-message state below.
     */
    final byte[] lock = new byte[0];
    /**
     * Keyed by the id from getNotificationId; the values are fresh empty Notification objects, so
     * an entry only records that a message of that kind was queued.
     */
    HashMap<Long, Notification> notifications;
    ArrayList<Long> notificationIds;
    Context context;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder primaryBuilder;
    private NotificationCompat.Builder secondaryBuilder;
    /**
     * The newest queued chat item; a later addPendingNotification overwrites it, so only the last
     * message is shown.
     */
    private NotificationItem pendingMessage;
    /**
     * Id of the last queued item (-3, -4 or -5), used both as the notify id and as the
     * PendingIntent request code after casting to int.
     */
    private long notificationId;
    /**
     * Kept across calls so that successive progress updates modify one notification instead of
     * rebuilding it.
     */
    private NotificationCompat.Builder downloadBuilder;

    private NotificationHelper(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = new HashMap<>();
        notificationIds = new ArrayList<>();

        primaryBuilder = new NotificationCompat.Builder(context, highChannelId);
        secondaryBuilder = new NotificationCompat.Builder(context, highChannelId);
    }

    /**
     * The first call creates the instance with GKApplication's instance as its context; later
     * calls return that same object.
     */
    public static NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper(GKApplication.getInstance());
        }
        return instance;
    }

    /**
     * Posts nothing unless addPendingNotification ran since the last post, because
     * showChatNotification clears the pending item.
     */
    public void showPendingNotifications() {
        showChatNotification();
    }

    private void showChatNotification() {
        if (pendingMessage == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(context, MainViewActivity.class);//设置跳转的activity
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("has_notify", true);
        // MainViewActivity reads has_notify and dialogId to know it was opened from this
        // notification and which dialog to show.
        intent.putExtra("dialogId", pendingMessage.getDialogKey());

        // A dialog with no entry in the unread map counts as 0, so it gets the plain content text
        // below.
        HashMap<String, Integer> dialogCounts = ChatDataBaseManager.getInstance().getUnreadCounts(false);
        int count;
        if (dialogCounts.get(pendingMessage.getDialogKey()) != null) {
            count = dialogCounts.get(pendingMessage.getDialogKey());
        } else {
            count = 0;
        }

        String title;
        String detail;

        // With 3 unread, for example, the detail is the count-format string filled with 3 and the
        // content; with 0 or 1 it is the content alone.
        if (count > 1) {
            title = pendingMessage.getTitle();
            detail = String.format(context.getString(R.string.yk_notify_content_count), count, pendingMessage.getContent());
        } else {
            title = pendingMessage.getTitle();
            detail = pendingMessage.getContent();
        }

        // Built fresh each time; the id from the pending item decides which earlier notification
        // this one replaces.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, highChannelId);
        builder.setContentTitle(title) //设置通知栏标题
                .setSmallIcon(R.drawable.ic_notification_logo) //设置通知栏小图标
                .setContentText(detail) //内容
                .setLights(0xFF1F5EA1, 400, 1200)
                .setContentIntent(PendingIntent.getActivity(context, (int) notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)) //设置通知栏点击意图
                .setTicker(title) //通知首次出现在通知栏，带上升动画效果的
                .setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);
        postNotification(notificationManager, (int) notificationId, builder, GKApplication.getInstance().getString(R.string.notification_channel_chat));
        // Cleared after posting so that a repeated showPendingNotifications call does not post the
        // same message again.
        pendingMessage = null;

    }

    /**
     * 显示apk更新提示通知栏
     */
    public void showApkUpdateNotification(ParcelableItem item) {
        // The version data travels in the intent so that ApkUpdateDialogActivity can present this
        // update when the notification is tapped.
        Intent intent = new Intent(context, ApkUpdateDialogActivity.class);
        intent.putExtra("extra_apk_update_version_data", item);
        // Request codes come from uptime in milliseconds, truncated to int, so successive calls
        // normally create separate PendingIntents.
        int requestCode = (int) SystemClock.uptimeMillis();
        // FLAG_CANCEL_CURRENT cancels any matching earlier PendingIntent before creating this one,
        // so an earlier copy of it stops working.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, highChannelId);

        String title = context.getResources().getString(R.string.app_name);
        String detail = context.getResources().getString(R.string.notification_new_version_text);

        builder.setContentTitle(title)
                .setContentText(detail)
                .setTicker(title)
                .setSmallIcon(R.drawable.ic_notification_logo)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // The full-screen intent is set only on API 21 and later; passing false means it is not a
        // high-priority alert.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setFullScreenIntent(pendingIntent, false);
        }

        // Id -9 is shared with the download-failed and install prompts, so whichever of the three
        // is posted last is the one shown.
        postNotification(notificationManager, -9, builder, GKApplication.getInstance().getString(R.string.notification_channel_update));
    }

    // The download progress notification (id -10) uses a low-importance channel, all others the high one
    private void postNotification(NotificationManager manager, final int id, NotificationCompat.Builder builder, String channelName) {
        // Before Android O there are no channels, and the builder's channel id from its
        // constructor is used as given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = id == -10 ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_HIGH;
            String channelId = id == -10 ? defaultChannelId : highChannelId;
            // The channel is created on every post; the platform accepts creating a channel whose
            // id already exists.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            manager.createNotificationChannel(channel);

            builder.setChannelId(channelId);
        }
        // Posting with an id already on screen updates that notification in place.
        notificationManager.notify(id, builder.build());
    }

    /**
     * 显示切换网络进行缓存
     */
    public void showNetworkChangeNotification(long cacheSize) {
        // The cache size goes to the dialog activity, which gets it under the key file_cache_size.
        Intent intent = new Intent(context, FileDownloadNetworkChangeDialogActivity.class);
        intent.putExtra("file_cache_size", cacheSize);
        int requestCode = (int) SystemClock.uptimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, highChannelId);

        String title = context.getResources().getString(R.string.app_name);
        // The size is turned into readable text by TextFormatter and inserted into the tip string.
        String detail = context.getResources().getString(R.string.yk_library_file_multi_cache_network_tip, TextFormatter.formatSize(context, cacheSize));

        builder.setContentTitle(title)
                .setContentText(detail)
                .setTicker(title)
                .setSmallIcon(R.drawable.ic_notification_logo)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setFullScreenIntent(pendingIntent, false);
        }

        postNotification(notificationManager, -8, builder, GKApplication.getInstance().getString(R.string.notification_channel_network_change));
    }

    /**
     * Static so that callers can remove the -8 prompt without creating the singleton.
     */
    public static void cancelNetworkChangeNotification() {
        if (instance != null) {
            instance.notificationManager.cancel(-8);
        }
    }

    /**
     * Holding the lock keeps pendingMessage, notificationId and the map consistent with one
     * another for cancelNoticeNotification.
     */
    public void addPendingNotification(NotificationItem item) {
        synchronized (lock) {
            pendingMessage = item;
            Notification notification = new Notification();
            notificationId = getNotificationId(item);
            notifications.put(notificationId, notification);
        }
    }

    private long getNotificationId(NotificationItem item) {
        long uid;
        // The dialog key prefix picks the id: "remind:" gives -3, "sys:" gives -4 and any other
        // key gives -5, so all ordinary chats share one notification.
        if (item.getDialogKey().startsWith("remind:")) { //提醒消息
            uid = -3;

        } else if (item.getDialogKey().startsWith("sys:")) { //系统消息
            uid = -4;
        } else {//聊天
            uid = -5;
        }
        return uid;
    }

    /**
     * Takes down the notification of system notices ("sys:" dialogs, id -4) once they were seen.
     */
    public void cancelNoticeNotification() {
        synchronized (lock) {
            notifications.remove(-4L);
            // A queued system message is dropped too, so a later showPendingNotifications does not
            // re-post what was just taken down.
            if (pendingMessage != null && getNotificationId(pendingMessage) == -4) {
                pendingMessage = null;
            }
        }
        notificationManager.cancel(-4);
    }

    /**
     * Removes every notification this app has posted, including update progress and prompts, not
     * only chat ones.
     */
    public void clearNotifications() {
        pendingMessage = null;
        synchronized (lock) {
            notifications.clear();
        }
        notificationManager.cancelAll();
    }

    public void showDownloadProgress(String fileName, int progress) {
        // The first call builds the title, cancel action and text; later calls only update the
        // title, progress bar and percentage.
        if (downloadBuilder == null) {
            downloadBuilder = new NotificationCompat.Builder(context, highChannelId);

            String title = String.format(context.getString(R.string.notification_title_format_download), fileName);
            // The cancel button fires a broadcast to ApkUpdateCancelReceiver instead of opening an
            // activity.
            Intent intent = new Intent(context, ApkUpdateCancelReceiver.class);
            int requestCode = (int) SystemClock.uptimeMillis();
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Action action =
                    new NotificationCompat.Action.Builder(R.drawable.ic_download_action_cancel, context.getString(R.string.cancel), pendingIntent)
                            .build();

            // setOnlyAlertOnce keeps the frequent progress updates from sounding or vibrating
            // again after the first post.
            downloadBuilder.setContentTitle(title)
                    .setContentText(progress + "%")
                    .setSmallIcon(R.drawable.ic_notification_logo)
                    .setOnlyAlertOnce(true)
                    .setTicker(title)
                    .addAction(action);
        } else {
            downloadBuilder.setContentTitle(String.format(context.getString(R.string.notification_title_format_download), fileName));
            // The maximum is 100, so progress is read as a percentage, for example 42 shows a bar
            // 42% full and the text "42%".
            downloadBuilder.setProgress(100, progress, false);
            downloadBuilder.setContentText(progress + "%");
        }
        // Id -10 sends this through the low-importance channel in postNotification.
        postNotification(notificationManager, -10, downloadBuilder, GKApplication.getInstance().getString(R.string.notification_channel_update));
    }

    /**
     * Removes both the progress notification (-10) and whichever update prompt (-9) is showing.
     */
    public static void cancelUpdateNotifications() {
        if (instance != null) {
            instance.notificationManager.cancel(-10);
            instance.notificationManager.cancel(-9);
        }
    }

    /**
     * 显示下载失败通知
     */
    public void showDownloadFailedNotification(ParcelableItem item) {
        // A new builder is built and posted on every call, so the redownload intent carries the
        // item given to this call.
        NotificationCompat.Builder failedBuilder = new NotificationCompat.Builder(context, highChannelId);
        String title = context.getString(R.string.tip_downloading_new_apk_error);

        Intent intent = new Intent(context, ApkUpdateFailedReceiver.class);
        intent.putExtra("extra_apk_update_version_data", item);
        int requestCode = (int) SystemClock.uptimeMillis();
        // The broadcast carries the same version data key as the update dialog intent, so
        // ApkUpdateFailedReceiver gets the item again.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Action redownloadAction =
                new NotificationCompat.Action.Builder(R.drawable.ic_download_action_redownload, context.getString(R.string.notification_download_failed), pendingIntent)
                        .build();

        // Auto-cancel is off, so tapping does not dismiss this notification; it stays until
        // replaced on -9 or cancelled.
        failedBuilder.setContentTitle(title)
                .setSmallIcon(R.drawable.ic_notification_logo)
                .setTicker(title)
                .addAction(redownloadAction)
                .setAutoCancel(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            failedBuilder.setFullScreenIntent(pendingIntent, false);
        }

        postNotification(notificationManager, -9, failedBuilder, GKApplication.getInstance().getString(R.string.notification_channel_update));
    }

    /**
     * 显示下载完成的安装进度通知栏
     */
    public void showInstallNotification(ParcelableItem item) {
        // A null item posts nothing and leaves any current -9 notification as it was.
        if(item != null) {
            Intent installNowIntent = new Intent(context, ApkUpdateInstallNowReceiver.class);
            // Only the local file path is passed, under the key for the downloaded file name, for
            // the install-now receiver to use.
            installNowIntent.putExtra("extra_apk_update_success_file_name", item.getLocalPath());
            int requestCode = (int) SystemClock.uptimeMillis();
            PendingIntent installPendingIntent = PendingIntent.getBroadcast(context, requestCode, installNowIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Action installAction =
                    new NotificationCompat.Action.Builder(R.drawable.ic_download_action_install, context.getString(R.string.notification_action_install), installPendingIntent)
                            .build();

            // The two uptime request codes may be equal, but the intents target different
            // receivers, so their PendingIntents stay distinct.
            requestCode = (int) SystemClock.uptimeMillis();
            Intent installLaterIntent = new Intent(context, ApkUpdateInstallLaterReceiver.class);
            PendingIntent installLaterPendingIntent = PendingIntent.getBroadcast(context, requestCode, installLaterIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Action installLaterAction =
                    new NotificationCompat.Action.Builder(R.drawable.ic_download_action_install_later, context.getString(R.string.notification_action_install_later), installLaterPendingIntent)
                            .build();

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, highChannelId);
            String title = context.getString(R.string.notification_download_succeed);

            // Tapping the notification body sends the same install-now broadcast as the install
            // button.
            builder.setContentTitle(title)
                    .setContentText(context.getString(R.string.notification_download_succeed_text))
                    .setSmallIcon(R.drawable.ic_notification_logo)
                    .setTicker(title)
                    .addAction(installAction)
                    .addAction(installLaterAction)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(installPendingIntent)
                    .setAutoCancel(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setFullScreenIntent(installPendingIntent, false);
            }

            postNotification(notificationManager, -9, builder, GKApplication.getInstance().getString(R.string.notification_channel_update));
        }
    }
}
