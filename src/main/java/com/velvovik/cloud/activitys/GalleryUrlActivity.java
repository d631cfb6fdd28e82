/*
 * Shows a swipeable image gallery whose pages come from one of several sources, chosen by the
 * "gallery_mode" extra: a list of local paths (mode 2), a single file described by intent extras
 * (mode 0), a passed-in recent file list (mode 3), or the image files in the remote folder holding
 * the requested path (any other mode). Setup runs from onCreateOptionsMenu, which builds the
 * views, fills fileList and currentIndex, then sizes the menu from galleryMode, timeVisible and
 * mountData. setupViewPager hands fileList and currentIndex to a GalleryPagerAdapter and schedules
 * a delayed auto-play message. Touches go to touchHandler as messages. A delete result arrives in
 * onTaskResult, which clears local sync rows and rebuilds the pager, so currentIndex must stay
 * inside fileList there.
 */
package com.velvovik.cloud;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.velvovik.library.BaseActivity;
import com.velvovik.library.BaseReceiver;
import com.velvovik.library.DeleteConfirmDialog;
import com.velvovik.library.DialogListener;
import com.velvovik.library.TaskListener;
import com.velvovik.library.data.ChatMetaData;
import com.velvovik.library.data.FileData;
import com.velvovik.library.data.FileOperationData;
import com.velvovik.library.data.MountPropertyData;
import com.velvovik.library.db.DatabaseHelper;
import com.velvovik.library.exception.LibraryException;
import com.velvovik.library.gallery.touchwedgit.GalleryPagerAdapter;
import com.velvovik.library.gallery.touchwedgit.GalleryViewPager;
import com.velvovik.library.gallery.view.GalleryImageView;
import com.velvovik.library.net.BroadcastConstants;
import com.velvovik.library.net.FileListManager;
import com.velvovik.library.util.DbUtils;
import com.velvovik.library.util.FileTypeUtils;
import com.velvovik.library.util.NetUtils;
import com.velvovik.library.util.PathUtils;
import com.velvovik.library.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;

public class GalleryUrlActivity extends BaseActivity implements TaskListener {
    /**
     * Built in the constructor so it exists before any touch is dispatched; receives what 0 for
     * ACTION_DOWN and what 1 for ACTION_UP, with the x and y position in arg1 and arg2.
     */
    private Handler touchHandler;
    GalleryViewPager vp;
    /**
     * Cancelled in onDestroy when non-null.
     */
    AsyncTask loadTask;
    private TextView lastTimeView;
    Point screenPoint;
    Handler autoPlayHandler;
    private GalleryPagerAdapter vpadapter;
    /**
     * Stays -1 until loadFileList sets it; List.indexOf also yields -1 when the requested path is
     * not in the list.
     */
    int currentIndex = -1;
    ArrayList<FileData> fileList;
    boolean pendingFlag = false;
    int loadedCount = 0;
    private BaseReceiver fileReceiver;
    private MountPropertyData mountData;
    /**
     * Read from the "gallery_mode" extra; 2 means local paths, which changes the menu, the option
     * handling and how images are reloaded on rotation.
     */
    private int galleryMode;
    /**
     * Becomes false only in mode 0, when the file has no positive dateline or no last member name.
     * It hides the time label and the delete and history menu items.
     */
    private boolean timeVisible = true;

    public GalleryUrlActivity() {
        touchHandler = new TouchEventHandler(this);
    }

    /**
     * An errorId of 1 is dropped after hiding the loading indicator; only task 15 is handled, as
     * the result of a delete.
     */
    @Override
    public void onTaskResult(int taskId, Object object, int errorId) {
        ToastUtils.hideLoading(this);
        if (errorId != 1) {
            switch (taskId) {
                case 15:
                    if (object != null) {
                        FileOperationData result = (FileOperationData) object;
                        if (result.getCode() == 200) {
                            SQLiteDatabase db = DatabaseHelper.getInstance(GKApplication.getInstance(),
                                    result.getMountId()).getWritableDatabase();
                            // Doubles single quotes so the path can sit inside a SQL string
                            // literal; for example a'b becomes a''b.
                            String folderName = result.getFullpath().replace("'", "''");
                            // The trailing % makes this a prefix match, so every compare_sync row
                            // at or under the deleted path is removed.
                            DbUtils.getInstance().delete("compare_sync", "path LIKE '" + folderName + "%'",
                                    (String[]) null, db);
                            // The query only checks whether any compare_version row starts with
                            // the path; when at least one does, the row whose path equals it is
                            // deleted, and the cursor is closed either way.
                            Cursor c = DbUtils.getInstance().query("compare_version", null,
                                    "path LIKE '" + folderName + "%'", null, db, null, null);
                            if (c != null) {
                                if (c.getCount() > 0) {
                                    DbUtils.getInstance().delete("compare_version", "path='" + folderName + "'",
                                            (String[]) null, db);
                                }
                                c.close();
                            }

                            // With no files left there is nothing to page through, so the activity
                            // closes.
                            if (fileList.size() == 0) {
                                finish();
                            } else {
                                // Keeps the page index valid: with 3 files and currentIndex 3, it
                                // drops to 2, the last page, before the pager is rebuilt.
                                if (currentIndex >= fileList.size()) {
                                    currentIndex--;
                                }

                                setupViewPager();
                            }

                            BaseMainActivity.refreshFileList();
                        } else {
                            ToastUtils.show(result.getErrorMsg());
                        }
                    } else {
                        ToastUtils.show(R.string.tip_connect_server_failed);
                    }
                    break;
            }
        }
    }

    /**
     * The label is shown only when both the caller's flag and timeVisible are true. The null check
     * covers calls made before initViews has run from onCreateOptionsMenu.
     */
    public void setTimeVisible(boolean visible) {
        if (lastTimeView != null) {
            lastTimeView.setVisibility(visible && timeVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Registered from onCreateOptionsMenu and removed in onDestroy.
     */
    private void registerFileReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastConstants.ACTION_FILE_CHANGED);

        fileReceiver = new FileChangeReceiver(this);

        registerReceiver(fileReceiver, intentFilter);
    }

    private void unregisterFileReceiver() {
        if (fileReceiver != null) {
            unregisterReceiver(fileReceiver);
            // Clearing the field makes a second unregister call do nothing.
            fileReceiver = null;
        }
    }

    /**
     * lastTimeView must be found here before setupViewPager runs, because that method sets its
     * visibility without a null check.
     */
    private void initViews() {
        setContentView(R.layout.gallery_view);
        setTitleBarMode(2);
        setTitleBarLayout(R.layout.gallery_title_view);
        getTitleBar().showBackButton();
        getTitleBar().setStackedBackground(new ColorDrawable(getResources().getColor(R.color.color_f)));
        getTitleBar().setBackground(new ColorDrawable(getResources().getColor(R.color.color_f)));
        lastTimeView = (TextView) findViewById(R.id.gallery_lasttime_desc_tv);
    }

    /**
     * Fills fileList and currentIndex from the intent according to galleryMode. Each branch ends
     * by building the pager when there is at least one file; an empty folder listing instead
     * closes the activity.
     */
    private void loadFileList() {
        Intent intent = getIntent();
        String fullPath = intent.getStringExtra("localFilePath");
        int mountId = intent.getIntExtra("mount_id", -1);
        galleryMode = intent.getIntExtra("gallery_mode", 0);

        mountData = intent.getParcelableExtra("mount_property_data");
        ArrayList<String> pathList = new ArrayList<>();

        if (galleryMode == 2) {
            ArrayList<String> _filePathList = intent.getStringArrayListExtra("pic_array_list");
            // The index of the tapped path among the given paths, or -1 when it is not among them.
            currentIndex = _filePathList.indexOf(fullPath);
            fileList = new ArrayList<>();

            for (int i = 0; i < _filePathList.size(); i++) {
                FileData fileData = new FileData();
                fileData.setFullpath(_filePathList.get(i));
                fileList.add(fileData);
            }
        } else if (galleryMode == 0) {
            // A single file needs no "n of m" indexer, so it is hidden.
            getTitleBar().getCustomView().findViewById(R.id.gallery_indexer_tv).setVisibility(View.INVISIBLE);

            FileData fileData = new FileData();
            fileData.setFullpath(intent.getStringExtra("fullpath"));
            fileData.setFilehash(intent.getStringExtra("filehash"));
            fileData.setFilename(intent.getStringExtra("filename"));
            fileData.setUuidhash(intent.getStringExtra("uuidhash"));
            fileData.setFilesize(intent.getLongExtra("filesize", 0));
            fileData.setMountId(intent.getIntExtra("mount_id", 0));
            fileData.setDateline(intent.getLongExtra("dateline", 0));
            fileData.setLastMemberName(intent.getStringExtra("last_member_name"));

            // The time label and the delete and history items need both a dateline and a member
            // name to be meaningful.
            timeVisible = fileData.getDateline() > 0 && !TextUtils.isEmpty(fileData.getLastMemberName());
            currentIndex = 0;
            ArrayList<FileData> _fileList = new ArrayList<>();
            _fileList.add(fileData);
            fileList = _fileList;
        } else {
            if (galleryMode == 3) {
                ArrayList<FileData> recentFileList = intent.getParcelableArrayListExtra("file_array_list");

                // Directories are skipped. A file counts as an image when its extension equals an
                // entry of FileTypeUtils.GALLERY_TYPES.
                for (FileData fileData : recentFileList) {
                    if (fileData.getDir() != 1) {
                        for (String filetype : FileTypeUtils.GALLERY_TYPES) {
                            String fileTypeCheck = FileTypeUtils.getExtension(fileData.getFilename());

                            if (fileTypeCheck.equals(filetype)) {
                                pathList.add(fileData.getFullpath());
                            }
                        }
                    }
                }

                // currentIndex is the position of fullPath among the image paths collected above,
                // while fileList is set to the whole recent list.
                currentIndex = pathList.indexOf(fullPath);
                fileList = recentFileList;
            } else {
                ArrayList<FileData> remoteList = new ArrayList<>();

                // The parent folder path gets a trailing slash unless it is empty; for example
                // "docs" becomes "docs/", and the root stays "".
                String currentPath = NetUtils.getParentPath(fullPath);

                if (!currentPath.equals("") && !currentPath.endsWith("/")) {
                    currentPath += "/";
                }

                // This local list shadows the field, so the field is assigned through
                // this.fileList further down.
                ArrayList<FileData> fileList = FileListManager.getFileList(currentPath, mountId);

                // An empty listing means the folder is gone: the user is told, the activity
                // finishes, and setupViewPager is never reached.
                if (fileList.size() == 0) {
                    ToastUtils.show(R.string.tip_file_not_exist);
                    finish();
                    return;
                }

                // pathList and remoteList get an entry at the same time, so the index found in
                // pathList is also the page index in remoteList.
                for (FileData fileData : fileList) {
                    if (fileData.getDir() != 1) {
                        for (String filetype : FileTypeUtils.GALLERY_TYPES) {
                            String fileTypeCheck = FileTypeUtils.getExtension(fileData.getFilename());

                            if (fileTypeCheck.equals(filetype)) {
                                pathList.add(fileData.getFullpath());
                                remoteList.add(fileData);
                            }
                        }
                    }
                }

                currentIndex = pathList.indexOf(fullPath);
                this.fileList = remoteList;
            }
        }

        // Here fileList is the field again, because the local list is out of scope.
        if (fileList.size() > 0) {
            setupViewPager();
        } else {
            ToastUtils.show(R.string.tip_file_not_exist);
        }
    }

    /**
     * Called once after loading and again after each delete, so it creates a fresh adapter over
     * the current fileList and currentIndex each time.
     */
    private void setupViewPager() {
        lastTimeView.setVisibility(timeVisible ? View.VISIBLE : View.GONE);
        vpadapter = new GalleryPagerAdapter(this, fileList, this.currentIndex, galleryMode);
        vpadapter.setPageListener(new GalleryPageListener(this));
        vp = (GalleryViewPager) findViewById(R.id.viewer);
        vp.setAdapter(vpadapter);
        // Keeps up to three pages on each side of the current one alive.
        vp.setOffscreenPageLimit(3);
        vp.setPageMargin(getResources().getDimensionPixelSize(R.dimen.view_pager_margin));
        vp.setCurrentPage(this.currentIndex, false);

        // The system UI visibility listener is attached only above API 14 (ICE_CREAM_SANDWICH).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setupSystemUiListener();
        }

        autoPlayHandler = new AutoPlayHandler(this);

        // Queues the first auto-play message (what 0) 4000 ms from now; onDestroy removes pending
        // messages with what 0 and 1.
        autoPlayHandler.sendEmptyMessageDelayed(0, 4000);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupSystemUiListener() {
        vp.setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this));
    }

    /**
     * Only press and release positions are forwarded, cut to int; other actions such as moves are
     * not. Every event still goes through normal dispatch, so the pager keeps receiving touches.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Message message = new Message();
            message.arg1 = (int) event.getX();
            message.arg2 = (int) event.getY();
            message.what = 0;

            touchHandler.sendMessage(message);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            Message message = new Message();
            message.arg1 = (int) event.getX();
            message.arg2 = (int) event.getY();
            message.what = 1;

            touchHandler.sendMessage(message);
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onPageScrolled(int arg0) {
    }

    @Override
    public void onPageSelected(int index) {
    }

    /**
     * index must lie within fileList, or get throws. The indexer is 1-based: index 0 of 5 files
     * reads "1 of 5".
     */
    final void updatePageInfo(int index) {
        View view = getTitleBar().getCustomView();
        String indexer = (index + 1) + " of " + fileList.size();
        String lastTimeDesc = fileList.get(index).getFilename();
        FileData fileData = fileList.get(index);
        ((TextView) view.findViewById(R.id.gallery_indexer_tv)).setText(indexer);
        ((TextView) view.findViewById(R.id.gallery_title_tv)).setText(lastTimeDesc);
        // The dateline is multiplied by 1000 before being formatted as yyyy-MM-dd, together with
        // the last member's name.
        lastTimeView.setText(String.format(getString(R.string.format_the_lasttime_fixed_desc),
                fileData.getLastMemberName(),
                NetUtils.formatDate(fileData.getDateline() * 1000L, "yyyy-MM-dd", this)));
    }

    /**
     * Returns loadedCount as read right after the thread starts, which may be before the thread
     * has changed it.
     */
    final int startLoading() {
        LoadFilesThread thread = new LoadFilesThread(this);
        thread.start();
        return loadedCount;
    }

    /**
     * Matches by substring, not equality: "a/b" matches "a/b.jpg". Returns the first matching
     * entry, or -1.
     */
    private int indexOfFile(String filePath) {
        for (int i = 0; i < fileList.size(); i++) {
            if (fileList.get(i).getFullpath().contains(filePath)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Acts only on portrait or landscape changes, and only once the pager exists.
        if ((config.orientation == Configuration.ORIENTATION_PORTRAIT
                || config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                && vp != null) {
            vpadapter.refresh();

            int currentIndex = vpadapter.getCurrentPosition();
            // Pages are found by the tag "iv" plus their position. Mode 2 reloads from the local
            // path; other modes reload from the FileData.
            GalleryImageView galleryView = (GalleryImageView) vp.findViewWithTag(
                    "iv" + vpadapter.getCurrentPosition());
            if (galleryMode == 2) {
                galleryView.setLocalUrl(fileList.get(currentIndex).getFullpath());
            } else {
                galleryView.setUrl(fileList.get(currentIndex));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate so the overlay feature is set before any content view.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
    }

    /**
     * Views and the file list are built here, not in onCreate, so they exist only once the options
     * menu is created. mountData from the intent must be non-null for the delete and history
     * items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gallery, menu);
        initViews();
        loadFileList();
        // The talk item is shown only for local-path galleries.
        menu.findItem(R.id.btn_talk).setVisible(galleryMode == 2 ? true : false);
        menu.findItem(R.id.btn_delete).setVisible(timeVisible && mountData.getCanDelete());
        menu.findItem(R.id.btn_history).setVisible(timeVisible && mountData.getCanViewHistory());
        registerFileReceiver();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Removing the queued auto-play messages keeps them from reaching the handler after the
        // activity is gone.
        if (autoPlayHandler != null) {
            autoPlayHandler.removeMessages(0);
            autoPlayHandler.removeMessages(0);
            autoPlayHandler.removeMessages(1);
        }

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        unregisterFileReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Local-path galleries support only sending the current file to another app, and only if
        // it still exists on disk.
        if (galleryMode == 2) {
            String path = fileList.get(vpadapter.getCurrentPosition()).getFullpath();

            switch (menuItem.getItemId()) {
                case R.id.btn_send_another_app:
                    File file = new File(path);
                    if (file.exists()) {
                        NetUtils.sendToOtherApp(this, path);
                    } else {
                        ToastUtils.show(R.string.tip_file_not_exist);
                    }
                    break;
            }
        } else {
            // Uses the adapter's current position, not currentIndex, so the action applies to the
            // page on screen. The mount id fills both of the first two ChatMetaData arguments.
            FileData fileData = fileList.get(vpadapter.getCurrentPosition());
            Intent intent = new Intent();
            ChatMetaData chatMetaData = new ChatMetaData(fileData.getMountId(), fileData.getMountId(),
                    fileData.getFullpath(), fileData.getFilehash(), fileData.getFilesize(), fileData.getUuidhash(),
                    fileData.getVersion(), fileData.getDir());

            switch (menuItem.getItemId()) {
                case R.id.btn_send_another_app:
                    // Sharing needs the file in the cache. It is copied under the cache path as
                    // filehash/filename and that path is sent; a copy failure shows the library
                    // error text.
                    if (NetUtils.isFileCached(fileData.getFilehash(), fileData.getUuidhash())) {
                        String localFilePath = PathUtils.getCachePath() + fileData.getFilehash() + "/"
                                + fileData.getFilename();

                        try {
                            NetUtils.copyCachedFile(localFilePath, fileData.getFilehash(), fileData.getUuidhash());
                        } catch (LibraryException e) {
                            ToastUtils.show(e.getErrorMessage());
                        }

                        NetUtils.sendToOtherApp(this, localFilePath);
                    } else {
                        // Shown when the file is not yet cached.
                        ToastUtils.show(R.string.tip_is_downloading);
                    }

                    break;

                case R.id.btn_delete:
                    DeleteConfirmDialog deleteConfirmDialog = DeleteConfirmDialog.create(this);
                    deleteConfirmDialog.setTitle(getString(R.string.app_name)).setMessage(
                            getString(R.string.tip_confirm_to_delete)).setListener(new DeleteConfirmListener(this))
                            .setCancelListener((DialogListener) null).setListener(
                            new DeleteCallback(this, fileData));
                    deleteConfirmDialog.build().show();
                    break;

                case R.id.btn_history:
                    Intent historyIntent = new Intent(this, HistoryActivity.class);
                    // HistoryActivity reads these three extras under the same keys.
                    historyIntent.putExtra("filedata", fileData);
                    historyIntent.putExtra("chat_meta_data", chatMetaData);
                    historyIntent.putExtra("mount_property_data", mountData);
                    startActivity(historyIntent);
                    break;

                case R.id.btn_talk:
                    intent.setClass(this, RemarkActivity.class);
                    intent.putExtra("chat_meta_data", chatMetaData);
                    startActivity(intent);
                    break;
            }
        }

        // Always returns false, whichever item was chosen.
        return false;
    }
}
