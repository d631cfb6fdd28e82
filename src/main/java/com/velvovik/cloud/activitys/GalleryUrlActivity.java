/*
 * Shows a swipeable image gallery whose pages come from one of several sources, chosen by the
 * "gallery_mode" extra: a list of local paths (mode 2), a single file described by intent extras
 * (mode 0), a passed-in recent file list (mode 3), or the image files in the local listing of the
 * folder holding the requested path (any other mode). Setup runs from onCreateOptionsMenu, which
 * builds the views, fills fileList and currentIndex, then sizes the menu from galleryMode,
 * timeVisible and mountData. setupViewPager hands fileList and currentIndex to a
 * GalleryPagerAdapter and schedules a delayed message that hides the bars. Touches go to
 * touchHandler as messages; a tap shows or hides the bars. A delete result arrives in onResult,
 * which drops the file and rebuilds the pager, so currentIndex must stay inside fileList there.
 */
package com.velvovik.cloud.activitys;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.Permissions;
import com.velvovik.cloud.gallery.touchview.UrlTouchImageView;
import com.velvovik.cloud.manager.BroadcastActions;
import com.velvovik.cloud.manager.FileDataBaseManager;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.gallery.touchwedgit.GalleryPagerAdapter;
import com.velvovik.library.gallery.touchwedgit.GalleryViewPager;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GalleryUrlActivity extends ToolbarActivity implements BaseHttpEngine.ResponseCallback {
    private static final int MENU_SEND = Menu.FIRST;
    private static final int MENU_DELETE = Menu.FIRST + 1;
    private static final int MENU_HISTORY = Menu.FIRST + 2;
    private static final int MENU_TALK = Menu.FIRST + 3;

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
    /**
     * The file whose delete request is in flight; set by the delete dialog's confirm button.
     */
    FileItem2 deletingFile;
    private TextView lastTimeView;
    Handler autoPlayHandler;
    private GalleryPagerAdapter vpadapter;
    /**
     * Stays -1 until loadFileList sets it; List.indexOf also yields -1 when the requested path is
     * not in the list.
     */
    int currentIndex = -1;
    ArrayList<FileItem2> fileList;
    int loadedCount = 0;
    private BroadcastReceiver fileReceiver;
    private Permissions mountData;
    /**
     * Read from the "gallery_mode" extra; 2 means local paths, which changes the menu, the option
     * handling and how images are reloaded on rotation.
     */
    private int galleryMode;
    /**
     * Becomes false in mode 2, and in mode 0 when the file has no positive dateline or no last
     * member name.
     * It hides the time label and the delete and history menu items.
     */
    private boolean timeVisible = true;
    /**
     * Whether the action bar and the time label are shown; a tap toggles them.
     */
    private boolean barsVisible = true;

    public GalleryUrlActivity() {
        touchHandler = new TouchEventHandler(this);
    }

    /**
     * An errorId of 1 is dropped after telling the user; only task 34 is handled, as the result of
     * a delete.
     */
    @Override
    public void onResult(int taskId, Object object, int errorId) {
        enableProgress(false);
        if (errorId == 1) {
            ToastUtils.show(R.string.tip_net_is_not_available);
            return;
        }
        switch (taskId) {
            case 34:
                if (object != null) {
                    ResponseData result = (ResponseData) object;
                    if (result.getCode() == 200) {
                        FileItem2 deleted = deletingFile;
                        int deletedIndex = indexOfFile(deleted.getFullPath());
                        if (deletedIndex >= 0) {
                            fileList.remove(deletedIndex);
                        }
                        // The file lists of this library show the change.
                        FileListActivity.sendMountBroadcast(this, deleted.getMountId());

                        // With no files left there is nothing to page through, so the activity
                        // closes.
                        if (fileList.size() == 0) {
                            finish();
                        } else {
                            // Keeps the page index valid: with 3 files and currentIndex 3, it
                            // drops to 2, the last page, before the pager is rebuilt.
                            currentIndex = vpadapter.getCurrentPosition();
                            if (deletedIndex >= 0 && deletedIndex < currentIndex) {
                                currentIndex--;
                            }
                            if (currentIndex >= fileList.size()) {
                                currentIndex = fileList.size() - 1;
                            }

                            setupViewPager();
                        }
                    } else {
                        ToastUtils.show(result.getErrorMsg());
                    }
                } else {
                    ToastUtils.show(R.string.tip_connect_server_failed);
                }
                break;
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
     * Shows or hides the action bar and the time label together.
     */
    final void setBarsVisible(boolean visible) {
        barsVisible = visible;
        if (getSupportActionBar() != null) {
            if (visible) {
                getSupportActionBar().show();
            } else {
                getSupportActionBar().hide();
            }
        }
        setTimeVisible(visible);
    }

    /**
     * Registered from onCreateOptionsMenu and removed in onDestroy.
     */
    private void registerFileReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.ACTION_REFRESH_LIBRARY_BY_MOUNT_ID);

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
        setContentView(R.layout.activity_gallery_url);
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

        if (galleryMode == 2) {
            ArrayList<String> _filePathList = intent.getStringArrayListExtra("pic_array_list");
            // The index of the tapped path among the given paths, or -1 when it is not among them.
            currentIndex = _filePathList.indexOf(fullPath);
            // Local files carry no member name or dateline to show.
            timeVisible = false;
            fileList = new ArrayList<>();

            for (int i = 0; i < _filePathList.size(); i++) {
                FileItem2 fileData = new FileItem2();
                fileData.setFullPath(_filePathList.get(i));
                fileData.setFileName(new File(_filePathList.get(i)).getName());
                fileList.add(fileData);
            }
        } else if (galleryMode == 0) {
            FileItem2 fileData = new FileItem2();
            fileData.setFullPath(intent.getStringExtra("fullpath"));
            fileData.setFileHash(intent.getStringExtra("filehash"));
            fileData.setFileName(intent.getStringExtra("filename"));
            fileData.setHash(intent.getStringExtra("uuidhash"));
            fileData.setFileSize(intent.getLongExtra("filesize", 0));
            fileData.setMountId(intent.getIntExtra("mount_id", 0));
            fileData.setLastDateline(intent.getLongExtra("dateline", 0));
            fileData.setLastMemberName(intent.getStringExtra("last_member_name"));

            // The time label and the delete and history items need both a dateline and a member
            // name to be meaningful.
            timeVisible = fileData.getLastDateline() > 0 && !TextUtils.isEmpty(fileData.getLastMemberName());
            currentIndex = 0;
            ArrayList<FileItem2> _fileList = new ArrayList<>();
            _fileList.add(fileData);
            fileList = _fileList;
        } else if (galleryMode == 3) {
            ArrayList<FileItem2> recentFileList = intent.getParcelableArrayListExtra("file_array_list");
            // Only the images of the recent list are paged; the index is the requested path's
            // position among them.
            fileList = imagesOf(recentFileList);
            currentIndex = indexOfFile(fullPath);
        } else {
            // The parent folder path gets a trailing slash unless it is empty; for example
            // "docs/a.jpg" gives "docs/", and a file at the root gives "".
            String currentPath = parentOf(fullPath);

            ArrayList<FileItem2> folderFiles = FileDataBaseManager.getInstance().getFilesFromPath(currentPath, mountId, true);

            // An empty listing means the folder is gone: the user is told, the activity
            // finishes, and setupViewPager is never reached.
            if (folderFiles == null || folderFiles.size() == 0) {
                ToastUtils.show(R.string.tip_file_not_exist);
                finish();
                return;
            }

            fileList = imagesOf(folderFiles);
            currentIndex = indexOfFile(fullPath);
        }

        if (currentIndex < 0) {
            currentIndex = 0;
        }
        if (fileList.size() > 0) {
            setupViewPager();
        } else {
            ToastUtils.show(R.string.tip_file_not_exist);
        }
    }

    /**
     * The image files of a listing, folders left out, in listing order.
     */
    private static ArrayList<FileItem2> imagesOf(ArrayList<FileItem2> files) {
        ArrayList<FileItem2> images = new ArrayList<>();
        if (files != null) {
            for (FileItem2 file : files) {
                if (file.getDirFlag() != 1 && "image".equals(FileTypeUtils.getFileType(file.getFileName(), 0))) {
                    images.add(file);
                }
            }
        }
        return images;
    }

    /**
     * The folder holding a path, with a trailing "/", or "" for the root.
     */
    private static String parentOf(String path) {
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/', path.endsWith("/") ? path.length() - 2 : path.length() - 1);
        return slash < 0 ? "" : path.substring(0, slash + 1);
    }

    /**
     * Called once after loading and again after each delete or reload, so it creates a fresh
     * adapter over the current fileList and currentIndex each time.
     */
    private void setupViewPager() {
        lastTimeView.setVisibility(timeVisible ? View.VISIBLE : View.GONE);
        vpadapter = new GalleryPagerAdapter(this, fileList, this.currentIndex, galleryMode, null);
        vpadapter.setOnPageChangeListener(new GalleryPageListener(this));
        vp = (GalleryViewPager) findViewById(R.id.viewer);
        vp.setAdapter(vpadapter);
        // Keeps up to three pages on each side of the current one alive.
        vp.setOffscreenPageLimit(3);
        vp.setPageMargin(getResources().getDimensionPixelSize(R.dimen.margin_16dp));
        vp.setCurrentItem(this.currentIndex, false);
        updatePageInfo(this.currentIndex);

        // The system UI visibility listener is attached only above API 14 (ICE_CREAM_SANDWICH).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setupSystemUiListener();
        }

        if (autoPlayHandler == null) {
            autoPlayHandler = new AutoPlayHandler(this);
        }

        // Queues the hiding of the bars (what 0) 4000 ms from now; onDestroy removes pending
        // messages with what 0 and 1.
        autoPlayHandler.removeMessages(0);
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

    /**
     * index must lie within fileList, or get throws. The indexer is 1-based: index 0 of 5 files
     * reads "1 of 5".
     */
    final void updatePageInfo(int index) {
        if (index < 0 || index >= fileList.size()) {
            return;
        }
        String indexer = (index + 1) + " of " + fileList.size();
        FileItem2 fileData = fileList.get(index);
        setTitle(fileData.getFileName());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(fileList.size() > 1 ? indexer : null);
        }
        // The dateline is multiplied by 1000 before being formatted as yyyy-MM-dd, together with
        // the last member's name.
        lastTimeView.setText(String.format(getString(R.string.format_the_lasttime_fixed_desc),
                fileData.getLastMemberName(),
                TextFormatter.formatDate(fileData.getLastDateline() * 1000L, "yyyy-MM-dd", this)));
    }

    /**
     * Reloads the folder's images off the main thread; used when the library changed. Returns the
     * number of reloads started so far.
     */
    final int startLoading() {
        loadedCount++;
        LoadFilesThread thread = new LoadFilesThread(this);
        thread.start();
        return loadedCount;
    }

    /**
     * Matches by equality of the full path. Returns the first matching entry, or -1.
     */
    private int indexOfFile(String filePath) {
        if (filePath == null) {
            return -1;
        }
        for (int i = 0; i < fileList.size(); i++) {
            if (filePath.equals(fileList.get(i).getFullPath())) {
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
            vpadapter.refreshCurrentItem();

            int currentIndex = vpadapter.getCurrentPosition();
            // Pages are found by the tag "iv" plus their position.
            UrlTouchImageView galleryView = (UrlTouchImageView) vp.findViewWithTag("iv" + currentIndex);
            if (galleryView != null) {
                galleryView.setSource(fileList.get(currentIndex), galleryMode);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate so the overlay feature is set before any content view.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
    }

    /**
     * Views and the file list are built here, not in onCreate, so they exist only once the options
     * menu is created. Without mountData from the intent the delete and history items stay
     * hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (fileList == null) {
            initViews();
            loadFileList();
            registerFileReceiver();
        }
        menu.add(Menu.NONE, MENU_SEND, 0, R.string.title_open_file);
        boolean remote = galleryMode != 2;
        // The talk item is shown only for library files.
        if (remote) {
            menu.add(Menu.NONE, MENU_TALK, 1, R.string.yk_activity_title_file_remark);
        }
        if (remote && timeVisible && mountData != null && mountData.getFileDelete()) {
            menu.add(Menu.NONE, MENU_DELETE, 2, R.string.delete);
        }
        if (remote && timeVisible && mountData != null && mountData.getFileHistory()) {
            menu.add(Menu.NONE, MENU_HISTORY, 3, R.string.view_history);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Removing the queued messages keeps them from reaching the handlers after the activity is
        // gone.
        if (autoPlayHandler != null) {
            autoPlayHandler.removeMessages(0);
            autoPlayHandler.removeMessages(1);
        }
        touchHandler.removeMessages(0);
        touchHandler.removeMessages(1);

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        unregisterFileReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (fileList == null || vpadapter == null || fileList.isEmpty()) {
            return super.onOptionsItemSelected(menuItem);
        }
        // Uses the adapter's current position, not currentIndex, so the action applies to the
        // page on screen.
        final FileItem2 fileData = fileList.get(vpadapter.getCurrentPosition());

        switch (menuItem.getItemId()) {
            case MENU_SEND:
                // Local-path galleries send the file itself; library files need their cached copy.
                String path = galleryMode == 2 ? fileData.getFullPath()
                        : CloudUtils.getFilePath(fileData.getFileHash(), fileData.getFullPath());
                if (path != null && new File(path).exists()) {
                    TextFormatter.sendFile(this, path);
                } else if (galleryMode == 2) {
                    ToastUtils.show(R.string.tip_file_not_exist);
                } else {
                    // Shown when the file is not yet cached.
                    ToastUtils.show(R.string.tip_is_downloading);
                }
                return true;

            case MENU_DELETE:
                DialogBuilder.create(this)
                        .setTitle(getString(R.string.app_name))
                        .setMessage(getString(R.string.tip_confirm_to_delete))
                        .setPositiveCallback(new DeleteCallback(this, fileData))
                        .setNegativeCallback(new DialogBuilder.ButtonCallback() {
                            @Override
                            public void onClick(DialogInterface dialog) {
                            }
                        })
                        .build().show();
                return true;

            case MENU_HISTORY:
                Intent historyIntent = new Intent(this, HistoryActivity.class);
                historyIntent.putExtra("filedata", (android.os.Parcelable) fileData);
                startActivity(historyIntent);
                return true;

            case MENU_TALK:
                Intent remarkIntent = new Intent(this, FileRemarkActivity.class);
                remarkIntent.putExtra("filedata", (android.os.Parcelable) fileData);
                startActivity(remarkIntent);
                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Turns the taps forwarded by dispatchTouchEvent into showing or hiding the bars. A press and
     * a release closer than the touch slop count as a tap; a swipe does not.
     */
    private static class TouchEventHandler extends Handler {
        private final WeakReference<GalleryUrlActivity> activityRef;
        private int downX;
        private int downY;

        TouchEventHandler(GalleryUrlActivity activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GalleryUrlActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (msg.what == 0) {
                downX = msg.arg1;
                downY = msg.arg2;
            } else if (msg.what == 1) {
                int slop = (int) (16 * activity.getResources().getDisplayMetrics().density);
                if (Math.abs(msg.arg1 - downX) < slop && Math.abs(msg.arg2 - downY) < slop) {
                    activity.setBarsVisible(!activity.barsVisible);
                    if (activity.autoPlayHandler != null) {
                        activity.autoPlayHandler.removeMessages(0);
                    }
                }
            }
        }
    }

    /**
     * what 0 hides the bars, what 1 shows them; the first is sent 4 s after the gallery opens.
     */
    private static class AutoPlayHandler extends Handler {
        private final WeakReference<GalleryUrlActivity> activityRef;

        AutoPlayHandler(GalleryUrlActivity activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GalleryUrlActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.setBarsVisible(msg.what == 1);
        }
    }

    /**
     * Keeps currentIndex and the titles in step with swipes.
     */
    private static class GalleryPageListener implements GalleryPagerAdapter.OnPageChangeListener {
        private final WeakReference<GalleryUrlActivity> activityRef;

        GalleryPageListener(GalleryUrlActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPageChanged(int position) {
            GalleryUrlActivity activity = activityRef.get();
            if (activity != null) {
                activity.currentIndex = position;
                activity.updatePageInfo(position);
            }
        }
    }

    /**
     * Brings the bars back when the system bars reappear, for example after a swipe from the edge.
     */
    private static class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
        private final WeakReference<GalleryUrlActivity> activityRef;

        SystemUiVisibilityListener(GalleryUrlActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            GalleryUrlActivity activity = activityRef.get();
            if (activity != null && (visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0) {
                activity.setBarsVisible(true);
            }
        }
    }

    /**
     * The confirm button of the delete dialog: deletes the file shown when the dialog opened.
     */
    private static class DeleteCallback extends DialogBuilder.ButtonCallback {
        private final WeakReference<GalleryUrlActivity> activityRef;
        private final FileItem2 fileData;

        DeleteCallback(GalleryUrlActivity activity, FileItem2 fileData) {
            activityRef = new WeakReference<>(activity);
            this.fileData = fileData;
        }

        @Override
        public void onClick(DialogInterface dialog) {
            GalleryUrlActivity activity = activityRef.get();
            if (activity != null) {
                activity.enableProgress(true);
                activity.deletingFile = fileData;
                activity.loadTask = CloudApi.getInstance().deleteFiles(fileData.getMountId(), fileData.getFullPath(), activity);
            }
        }
    }

    /**
     * Reloads the images of the shown folder when its library changed.
     */
    private static class FileChangeReceiver extends BroadcastReceiver {
        private final WeakReference<GalleryUrlActivity> activityRef;

        FileChangeReceiver(GalleryUrlActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            GalleryUrlActivity activity = activityRef.get();
            if (activity == null || activity.fileList == null || activity.fileList.isEmpty()) {
                return;
            }
            // Local galleries, single files and recent lists do not follow a folder.
            if (activity.galleryMode == 2 || activity.galleryMode == 0 || activity.galleryMode == 3) {
                return;
            }
            if (intent.getIntExtra("mount_id", 0) == activity.fileList.get(0).getMountId()) {
                activity.startLoading();
            }
        }
    }

    /**
     * Reads the images of the shown folder from the local file store, then rebuilds the pager on
     * the main thread, keeping the current file when it is still there.
     */
    private static class LoadFilesThread extends Thread {
        private final WeakReference<GalleryUrlActivity> activityRef;

        LoadFilesThread(GalleryUrlActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            final GalleryUrlActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            final FileItem2 shown = activity.fileList.get(Math.max(0, Math.min(activity.currentIndex, activity.fileList.size() - 1)));
            final ArrayList<FileItem2> images = imagesOf(FileDataBaseManager.getInstance()
                    .getFilesFromPath(parentOf(shown.getFullPath()), shown.getMountId(), true));
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (activity.isFinishing() || images.isEmpty()) {
                        return;
                    }
                    activity.fileList = images;
                    int index = activity.indexOfFile(shown.getFullPath());
                    activity.currentIndex = index < 0 ? 0 : index;
                    activity.setupViewPager();
                }
            });
        }
    }
}
