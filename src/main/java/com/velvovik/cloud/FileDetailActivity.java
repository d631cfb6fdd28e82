/*
 * Shows the details of one file or folder that arrives in the launch intent as "filedata", with
 * the permissions in "mount_property_data" deciding which of the share, delete, history and view
 * buttons appear. onCreate fills the views and gives the main button one of four roles: open a
 * local copy, start a download, show the progress of a transfer already recorded in TransferDb, or
 * stay hidden behind a no-network tip. Server replies come back through onReceivedData and are
 * handled by message type: 15 clears local compare records under the path and closes the screen,
 * and 118 sends out a share link according to its link type. A RESULT_OK for request 1012 reloads
 * the file data, and onDestroy cancels the path's transfer and any background tasks.
 */
package com.velvovik.cloud;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovik.cloud.data.ShareLinkData;
import com.velvovik.library.ActionReceiver;
import com.velvovik.library.BaseActionBarActivity;
import com.velvovik.library.DownloadManager;
import com.velvovik.library.HttpCallback;
import com.velvovik.library.NetworkUtils;
import com.velvovik.library.data.ChatMetaData;
import com.velvovik.library.data.FileData;
import com.velvovik.library.data.FileOperationData;
import com.velvovik.library.data.MountPropertyData;
import com.velvovik.library.db.DatabaseHelper;
import com.velvovik.library.net.ContactManager;
import com.velvovik.library.net.DownloadBroadcast;
import com.velvovik.library.net.DownloadListener;
import com.velvovik.library.net.FileDataManager;
import com.velvovik.library.net.TransferDb;
import com.velvovik.library.util.DbUtils;
import com.velvovik.library.util.FileIconUtils;
import com.velvovik.library.util.NetUtils;
import com.velvovik.library.util.ToastUtils;

public class FileDetailActivity extends BaseActionBarActivity implements HttpCallback {
    /**
     * Compared with 1 throughout to choose between the folder layout (ic_dir icon, no size, no
     * progress bar) and the file layout.
     */
    int fileType;

    ProgressBar progressBar;
    Button viewButton;
    Button cancelButton;
    String filePath;
    String fileName;
    String ownerName;

    int mountId;
    long fileSize;

    FileData fileData;

    /**
     * onDestroy cancels each task that is non-null, interrupting it if it is running, then clears
     * the field.
     */
    AsyncTask loadTask;
    AsyncTask syncTask;
    AsyncTask shareTask;
    private AsyncTask deleteTask;

    boolean isInitialized;
    boolean isDirty;

    private ActionReceiver receiver;

    /**
     * A single instance is reused by onCreate for folders and for files that already have a local
     * copy.
     */
    View.OnClickListener openClickListener = new OpenFileClickListener(this);

    /**
     * onDestroy sets this to null after the receiver is removed.
     */
    DownloadListener downloadListener = new FileDetailDownloadListener(this);

    /**
     * Asks TransferDb to cancel the transfer for path, using the same 0 that onCreate passes to
     * queryByPath; only when isFinished is false are the views reset to the idle state: progress
     * hidden, view button shown, cancel button gone.
     */
    private void cancelDownload(String path, boolean isFinished) {
        TransferDb.cancelTransfer(this, path, 0);
        if (!isFinished) {
            progressBar.setVisibility(View.INVISIBLE);
            viewButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
        }
    }

    /**
     * Registers a FileDetailReceiver for DownloadBroadcast.ACTION and keeps it in receiver, so
     * removeReceiver, which onDestroy calls, can unregister it.
     */
    final void setupReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadBroadcast.ACTION);
        receiver = new FileDetailReceiver(this);
        registerReceiver(receiver, filter);
        bindTitleView(f().a().findViewById(R.id.title_bar_title_tv));
    }

    private void removeReceiver() {

        // The null check lets this run even when setupReceiver was never called, and clearing the
        // field makes a second call do nothing.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }

    }

    @Override
    public void onReceivedData(int messageType, Object object, int what) {
        // The ToastUtils dialog is dismissed for every reply, including those that are then
        // ignored because what is 1.
        ToastUtils.dismissDialog(this);

        if (what == 1) {
            return;
        }


        switch (messageType) {
            case 15:
                // A null reply object shows the connection-failed tip and skips all handling.
                if (object == null) {
                    ToastUtils.showToast(R.string.tip_connect_server_failed);
                    break;
                }
                FileOperationData rm = (FileOperationData) object;
                if (rm.getCode() == 200) {
                    // The per-mount database is opened with the mount id carried by the reply, not
                    // with this activity's mountId field.
                    DatabaseHelper helper = DatabaseHelper.getInstance(GKApplication.getInstance(), rm.getMountId());
                    SQLiteDatabase db = helper.getWritableDatabase();
                    // Single quotes are doubled so the path can sit inside a quoted SQL literal;
                    // the trailing % makes LIKE match the path itself and everything beneath it,
                    // e.g. /docs/a matches /docs/a and /docs/a/b.txt.
                    String path = rm.getFullpath().replace("'", "''");
                    DbUtils.getInstance().delete("compare_sync", "path LIKE '" + path + "%'", (String[]) null, db);
                    // compare_version rows are deleted only when the query finds at least one of
                    // them; the cursor is closed either way.
                    Cursor cursor = DbUtils.getInstance().query("compare_version", null, "path LIKE '" + path + "%'", null, db, null, null);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            DbUtils.getInstance().delete("compare_version", "path LIKE '" + path + "%'", (String[]) null, db);
                        }
                        cursor.close();
                    }

                    // The main list is refreshed before this screen finishes; with a non-200 code
                    // the reply's error message is shown and the screen stays open.
                    BaseMainActivity.refreshList();
                    finish();
                } else {
                    ToastUtils.showToast(rm.getErrorMsg());
                }

                break;

            case 118:
                if (object == null) {
                    ToastUtils.showToast(R.string.tip_connect_server_failed);
                    break;
                }
                ShareLinkData result = (ShareLinkData) object;
                if (result.getCode() == 200) {
                    String link = result.getLink();
                    // Types 1 and 2 share one branch and differ only in the final boolean passed
                    // to the NetUtils share call (true for 1); 3 uses the generic link share, 4 an
                    // email, 5 the clipboard, and any other type does nothing.
                    switch (result.getLinkType()) {
                        case 1:
                        case 2: {
                            Bitmap bitmap;
                            String title;
                            String description;
                            // Folders get the folder title, description and ic_dir bitmap; files
                            // get an icon chosen from the file name and a description that
                            // includes the formatted size.
                            if (fileType == 1) {
                                title = getString(R.string.share_a_folder_with_wx);

                                description = String.format(getString(R.string.format_share_a_folder_description), fileName);

                                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_dir);
                            } else {
                                int iconId = FileIconUtils.getIconRes(this, fileName);
                                title = getString(R.string.share_a_file_to_wx);
                                description = String.format(getString(R.string.format_share_a_file_description), fileName, NetUtils.formatFileSize(this, fileSize));
                                bitmap = BitmapFactory.decodeResource(getResources(), iconId);
                            }
                            NetUtils.shareToWeChat(this, title, description, bitmap, link, result.getLinkType() == 1);
                        }
                        break;

                        case 3:
                            NetUtils.shareLink(this, link);
                            break;

                        case 4:
                            String extraName = DownloadManager.getInstance().getAccountInfo().getMemberName();
                            // The member id is turned into a string, and extraName serves both as
                            // the lookup's second argument and as the fallback when the lookup
                            // returns an empty name.
                            String nickname = ContactManager.getInstance().getName("" + NetworkUtils.getMemberId(this), extraName);
                            if (TextUtils.isEmpty(nickname)) {
                                nickname = extraName;
                            }

                            String subject = String.format(getString(R.string.format_link_email_subject), nickname, fileName);
                            String content = link;
                            // The recipient is left empty; only the subject, built from the
                            // nickname and file name, and the link as body are filled in.
                            NetUtils.sendEmail(this, "", subject, content);
                            break;

                        case 5:

                            NetUtils.copyToClipboard(this, link);
                            ToastUtils.showToast(R.string.tip_link_copyed);
                            break;
                    }
                } else {
                    ToastUtils.showToast(result.getErrorMsg());
                }
                break;
        }
    }

    @Override
    public void onNetUnable(int messageType) {

    }

    @Override
    public void onTokenExpired(int messageType) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // On RESULT_OK for request 1012 the file data is reloaded by path and mount, and the size
        // and last-changed views are redrawn; any other result leaves the screen as it is.
        if (requestCode == 1012) {
            if (resultCode == Activity.RESULT_OK) {
                fileData = FileDataManager.getFileData(filePath, mountId);
                ownerName = fileData.getOwnerName();
                fileSize = fileData.getFilesize();
                String commiter = fileData.getLastMemberName();
                // The dateline is multiplied by 1000 before formatting, so it is treated as
                // seconds and formatTime receives milliseconds.
                long fixedTime = fileData.getDateline();
                ((TextView) (findViewById(R.id.file_detail_filesize_decs_tv))).setText(NetUtils.formatFileSize(this, fileSize));
                ((TextView) (findViewById(R.id.file_detail_dateline_decs_tv))).setText(String.format(getString(R.string.format_the_lasttime_fixed_desc), commiter, NetUtils.formatTime(fixedTime * 1000, "yyyy-MM-dd", this)));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setThemeStyle(R.style.Theme_AppCompat_Light_DarkActionBar);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_detail);
        f().c();
        Intent intent = getIntent();
        // Both "filedata" and "mount_property_data" must be present, since each is dereferenced
        // without a null check.
        fileData = intent.getParcelableExtra("filedata");
        fileName = fileData.getFilename();
        filePath = fileData.getFullpath();
        ownerName = fileData.getOwnerName();
        fileType = fileData.getFileType();
        long fixedTime = fileData.getDateline();
        mountId = fileData.getMountId();
        fileSize = fileData.getFilesize();
        String commiter = fileData.getLastMemberName();
        String lastUid = fileData.getLastUid();
        final String lastFullpath = fileData.getLastFullpath();

        MountPropertyData dpd = intent.getParcelableExtra("mount_property_data");

        setTitle(fileName);

        ImageView iconImageView = (ImageView) findViewById(R.id.file_detail_icon_iv);
        TextView nameTextView = (TextView) findViewById(R.id.file_detail_name_tv);
        TextView dateTextView = (TextView) findViewById(R.id.file_detail_dateline_decs_tv);
        TextView sizeTextView = (TextView) findViewById(R.id.file_detail_filesize_decs_tv);
        TextView messageTextView = (TextView) findViewById(R.id.file_detail_tip_tv);
        Button buttonShare = (Button) findViewById(R.id.file_detail_tab_btn_share);
        Button buttonRemark = (Button) findViewById(R.id.file_detail_tab_btn_remark);
        Button buttonDelete = (Button) findViewById(R.id.file_detail_tab_btn_delete);
        Button buttonHistory = (Button) findViewById(R.id.file_detail_tab_btn_history);

        ChatMetaData cmd = new ChatMetaData(mountId, mountId, filePath, ownerName, lastUid, fileSize, lastFullpath, fileType);
        addActionBarButton(R.drawable.actionbar_discussbtn, new DiscussClickListener(this, cmd));

        // A missing last committer or a zero dateline hides the date line, the delete button and
        // the history button whatever the permissions allow.
        final boolean nativeMode = TextUtils.isEmpty(commiter) || fixedTime == 0;

        dateTextView.setVisibility(nativeMode ? View.GONE : View.VISIBLE);
        // Delete needs both a recorded commit and dpd.canDelete(); history likewise needs a commit
        // and dpd.canViewHistory().
        buttonDelete.setVisibility(nativeMode || !dpd.canDelete() ? View.GONE : View.VISIBLE);
        buttonShare.setOnClickListener(new ShareClickListener(this));

        buttonShare.setVisibility(dpd.canRead() && fileType != 1 ? View.VISIBLE : View.GONE);//1为目录类型


        buttonRemark.setOnClickListener(new RemarkClickListener(this));

        buttonDelete.setOnClickListener(new DeleteClickListener(this, lastUid, fixedTime, commiter, lastFullpath));

        buttonHistory.setVisibility(nativeMode || !dpd.canViewHistory() ? View.GONE : View.VISIBLE);

        buttonHistory.setOnClickListener(new HistoryClickListener(this, cmd, dpd));

        progressBar = (ProgressBar) findViewById(R.id.file_detail_download_progressbar);
        // Folders never show progress; for files the bar starts visible, and the branches below
        // hide it unless a transfer is already recorded.
        progressBar.setVisibility(fileType == 1 ? View.GONE : View.VISIBLE);

        viewButton = (Button) findViewById(R.id.file_detail_view_btn);

        if (fileType == 1) {
            viewButton.setText(R.string.redirect_to_folder);
        } else {
            // For files the view button depends on read permission; the folder button keeps its
            // default visibility.
            viewButton.setVisibility(dpd.canRead() ? View.VISIBLE : View.GONE);
            viewButton.setText(R.string.open_file);
        }

        cancelButton = (Button) findViewById(R.id.file_detail_cancel_download_btn);
        cancelButton.setOnClickListener(new CancelDownloadClickListener(this));

        nameTextView.setText(fileName);
        dateTextView.setText(String.format(getString(R.string.format_the_lasttime_fixed_desc), commiter, NetUtils.formatTime(fixedTime * 1000, "yyyy-MM-dd", this)));

        if (fileType == 1) {
            sizeTextView.setVisibility(View.GONE);
            iconImageView.setImageResource(R.drawable.ic_dir);
            messageTextView.setVisibility(View.INVISIBLE);
            viewButton.setOnClickListener(openClickListener);
        } else {
            iconImageView.setImageResource(FileIconUtils.getIconRes(this, fileName));
            sizeTextView.setText(NetUtils.formatFileSize(this, fileSize));

            // A local copy found for ownerName and fileSize takes priority; otherwise a network is
            // needed to offer a download, and without one the button is hidden and the no-network
            // tip is shown.
            if (NetUtils.isLocalFileExist(ownerName, fileSize)) {
                messageTextView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                viewButton.setOnClickListener(openClickListener);
            } else if (NetUtils.isNetworkAvailable()) {
                // The tip stays visible when the network is not Wi-Fi and is hidden on Wi-Fi.
                if (NetUtils.isWifiConnected(this)) {
                    messageTextView.setVisibility(View.INVISIBLE);
                }

                // A recorded transfer for this path puts the screen into progress mode: columns 8
                // and 9 are read as finished and total, so 30 and 120 give 30 * 100 / 120 = 25
                // percent with integer division.
                Cursor cursor = TransferDb.queryByPath(this, filePath, 0);

                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setIndeterminate(false);

                        progressBar.setMax(100);

                        int finished = cursor.getInt(8);
                        int total = cursor.getInt(9);
                        progressBar.setProgress(finished * 100 / total);

                        viewButton.setVisibility(View.GONE);
                        cancelButton.setVisibility(View.VISIBLE);

                    }

                    cursor.close();
                    return;
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    progressBar.setVisibility(View.INVISIBLE);
                    // With no transfer record, the view button becomes a download button that
                    // carries lastFullpath.
                    viewButton.setOnClickListener(new DownloadClickListener(this, lastFullpath));
                    viewButton.setText(R.string.download);
                }
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                viewButton.setVisibility(View.GONE);
                messageTextView.setText(R.string.tip_net_is_not_available);
            }
        }

    }//onCreate end

    @Override
    protected void onDestroy() {
        // isFinished true cancels the path's transfer without touching any views, and this happens
        // every time the activity is destroyed.
        cancelDownload(filePath, true);

        removeReceiver();
        downloadListener = null;

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (deleteTask != null) {
            deleteTask.cancel(true);
            deleteTask = null;
        }
        if (shareTask != null) {
            shareTask.cancel(true);
            shareTask = null;
        }
        super.onDestroy();
    }
}
