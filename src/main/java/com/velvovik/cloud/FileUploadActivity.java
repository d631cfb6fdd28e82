/*
 * Lets the user pick local files to upload from one of five sources chosen by the "uploadType"
 * extra: images, videos or audio from MediaStore, a background document scan, or a browsable
 * directory tree. The list is built when the options menu is created, not in onCreate, so
 * readIntentExtras and loadUploadList run at that point. From then on currentItems backs the
 * OfflineFileAdapter and holds each entry's checked flag. Tapping a directory pushes it on
 * folderStack and reloads currentItems through showDirectory and listDirectory, while tapping a
 * file toggles its flag. The OK menu entry starts the upload service if needed, shows a progress
 * dialog and runs FileUploadTask, and onDestroy cancels both background tasks.
 */
package com.velvovik.cloud;

import android.app.Dialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovik.cloud.adapter.OfflineFileAdapter;
import com.velvovik.library.BaseActionBarActivity;
import com.velvovik.library.DialogHelper;
import com.velvovik.library.NetworkUtils;
import com.velvovik.library.data.LocalFileData;
import com.velvovik.library.loader.LoadOptions;
import com.velvovik.library.util.LogUtils;
import com.velvovik.library.util.NetUtils;
import com.velvovik.library.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FileUploadActivity extends BaseActionBarActivity {

    private ListView listView;
    private ProgressBar progressBar;
    TextView emptyText;
    private View loadingView;
    TextView progressText;

    int mountId;
    int actionType;
    int localPageType;
    int orgId;
    private int uploadType;
    String path;
    private String sdcardPath;
    private String[] uploadFileTypes;

    private LoadOptions loadOptions;
    private OfflineFileAdapter listAdapter;
    private Menu optionsMenu;

    /**
     * Folders entered in the directory view, with the current one last: onItemSelected pushes,
     * navigateToItem pops one, and showDirectory hands the top entry to the adapter.
     */
    private ArrayList<LocalFileData> folderStack = new ArrayList<LocalFileData>();
    /**
     * Entries shown by the list; replaced on every directory change, and null when listDirectory
     * cannot read the folder.
     */
    ArrayList<LocalFileData> currentItems;
    /**
     * Filled by scanDocuments for upload type 4. The same object is assigned to currentItems, so
     * documents found later become part of the shown data.
     */
    ArrayList<LocalFileData> documentList;

    Dialog progressDialog;
    boolean selectAllPending;
    /**
     * Receives message 1 from scanDocuments, which runs off the main thread, so list refreshes are
     * posted back to the handler's thread.
     */
    private Handler uiHandler = new FileUploadHandler(this);

    private AsyncTask uploadTask;
    private AsyncTask loadTask;

    /**
     * getExtras() is dereferenced without a null check, so the starting intent must carry a
     * bundle. Missing ints read as 0, a value that matches no case in loadUploadList.
     */
    private void readIntentExtras() {
        uploadFileTypes = getResources().getStringArray(R.array.upload_file_type);
        Bundle bundle = this.getIntent().getExtras();
        this.mountId = bundle.getInt("mount_id");
        this.actionType = bundle.getInt("action_type");
        this.localPageType = bundle.getInt("local_page_type");
        this.path = bundle.getString("path");
        this.sdcardPath = bundle.getString("sdcardPath");
        this.uploadType = bundle.getInt("uploadType");
        this.orgId = bundle.getInt("org_id");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No layout is set here; loadUploadList chooses the content view once the options menu is
        // created.
        f().c();
        setPageMode(1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Loading happens during menu creation, so if the menu is created again the extras are
        // re-read and the list is rebuilt from scratch.
        readIntentExtras();
        this.loadUploadList();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_file, menu);
        // optionsMenu is the submenu of the first top-level item. Its entries 0 and 1 are always
        // toggled as a pair, so exactly one of them is visible.
        optionsMenu = menu.getItem(0).getSubMenu();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.btn_menu_ok:
                // The upload starts only when some entry is checked; otherwise the toast is shown.
                boolean hasCheckedItem = false;
                if (currentItems != null) {
                    for (LocalFileData fileData : currentItems) {
                        if (fileData.isChecked()) {
                            hasCheckedItem = true;
                            break;
                        }
                    }
                }
                if (!hasCheckedItem) {
                    ToastUtils.showToast(R.string.tip_upload_selected_file_list_error);
                } else {
                    startUpload();
                }
                break;
            case R.id.btn_menu_all:
                if (optionsMenu != null) {
                    // After select-all, entry 0 is hidden and entry 1 shown so the menu offers the
                    // reverse action; cancel below swaps them back.
                    optionsMenu.getItem(0).setVisible(false);
                    optionsMenu.getItem(1).setVisible(true);
                }
                setAllChecked(true);
                break;
            case R.id.btn_menu_cancel:
                if (optionsMenu != null) {
                    optionsMenu.getItem(0).setVisible(true);
                    optionsMenu.getItem(1).setVisible(false);
                }
                setAllChecked(false);
                break;
            case android.R.id.home:
                finish();
                break;
        }
        // Returning false lets the framework go on with its normal handling of the selected item.
        return false;
    }

    /**
     * Moves up one level: the top of folderStack is dropped (the emptiness check keeps remove from
     * failing at the root) and the parent of the item's path is listed with showDirectory. The
     * visible menu entries are reset, as on any navigation.
     */
    private void navigateToItem(LocalFileData item) {
        if (optionsMenu != null) {
            optionsMenu.getItem(0).setVisible(true);
            optionsMenu.getItem(1).setVisible(false);
        }
        String paths = NetUtils.getParentPath(item.getPath());
        if (!folderStack.isEmpty()) {
            folderStack.remove(folderStack.size() - 1);
        }
        if (paths.equals(NetworkUtils.SDCARD_ROOT)) {
            f().a(paths);
        } else {
            f().a(NetUtils.getNameFromPath(paths).substring(1));
        }
        showDirectory(paths);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtils.debug("FileUploadActivity", "onKeyUp(): keyCode = " + keyCode + ", event = " + event.toString());
        // Back is handled on key-up and always finishes the activity, so it never walks up
        // folderStack.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Cases 1–3 query MediaStore on the calling thread and build the list at once. Case 4 shows a
     * loading layout and lets DocumentScanTask fill documentList. Case 5 lists a folder, falling
     * back to NetworkUtils.SDCARD_ROOT when sdcardPath is empty. uploadFileTypes is indexed by
     * uploadType - 1, so type 3 reads entry 2, and the array needs at least four entries.
     */
    private void loadUploadList() {
        // loadOptions must be set before setupListView, which passes it to the adapter.
        loadOptions = getLoadOptions();
        switch (uploadType) {
            case 1:
                currentItems = queryImages();
                f().a(uploadFileTypes[uploadType - 1]);
                setupListView();
                // emptyText is bound only inside setupListView, so its text can be set only after
                // that call.
                emptyText.setText(R.string.tip_img_empty);
                break;
            case 2:
                currentItems = queryVideos();
                f().a(uploadFileTypes[uploadType - 1]);
                setupListView();
                emptyText.setText(R.string.tip_video_empty);
                break;
            case 3:
                currentItems = queryAudio();
                f().a(uploadFileTypes[uploadType - 1]);
                setupListView();
                emptyText.setText(R.string.tip_audio_empty);
                break;
            case 4:
                documentList = new ArrayList<LocalFileData>();
                // Only the loading layout is shown in this branch; listView, emptyText and
                // listAdapter are not bound here.
                setContentView(R.layout.loading_view);
                loadTask = new DocumentScanTask(this).execute();
                currentItems = documentList;
                f().a(uploadFileTypes[uploadType - 1]);
                break;
            case 5:
                // listDirectory returns null for an unreadable path, so currentItems can be null
                // in this case.
                currentItems = listDirectory(TextUtils.isEmpty(sdcardPath) ? NetworkUtils.SDCARD_ROOT : sdcardPath);
                f().a(NetworkUtils.SDCARD_ROOT);
                setupListView();
                emptyText.setText(R.string.tip_is_loading);
                break;
        }
    }

    /**
     * Replaces the whole content view, including a loading view. currentItems and loadOptions must
     * already be set, because the adapter is built from them.
     */
    final void setupListView() {
        this.setContentView(R.layout.listview_layout_commen);
        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(new FileItemClickListener(this));
        listView.setEmptyView(findViewById(R.id.empty_ll));
        emptyText = (TextView) findViewById(R.id.empty);
        listAdapter = new OfflineFileAdapter(this, currentItems, listView, loadOptions);
        listAdapter.setMode(2);
        listView.setAdapter(listAdapter);
    }

    /**
     * Asks the images provider for ID and file path, ordered by ID. It then builds each
     * LocalFileData through File, so size, directory flag and modification time come from the file
     * system, not the provider; a missing file gives length 0. A null cursor or no rows give an
     * empty list.
     */
    private ArrayList<LocalFileData> queryImages() {
        String[] columns = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        String imgOrderId = MediaStore.Images.Media._ID;
        Cursor imgCursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                null,
                null,
                imgOrderId);
        ArrayList<LocalFileData> vs = new ArrayList<LocalFileData>();
        if (imgCursor != null && imgCursor.moveToFirst()) {
            while (!imgCursor.isAfterLast()) {
                int photoPathIndex = imgCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                String path = imgCursor.getString(photoPathIndex);
                File file = new File(path);
                vs.add(new LocalFileData(file.getName(), file.length(), file.getPath(), file.isDirectory(), file.lastModified()));
                imgCursor.moveToNext();
            }
            imgCursor.close();
        }
        return vs;
    }

    /**
     * Same steps as queryImages, run against the video provider.
     */
    private ArrayList<LocalFileData> queryVideos() {
        String[] columns = new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA};
        String vidOrderId = MediaStore.Video.Media._ID;
        Cursor vidCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns,
                null,
                null,
                vidOrderId);
        ArrayList<LocalFileData> vs = new ArrayList<LocalFileData>();
        if (vidCursor != null && vidCursor.moveToFirst()) {
            while (!vidCursor.isAfterLast()) {
                int videoPathIndex = vidCursor
                        .getColumnIndex(MediaStore.Video.Media.DATA);
                String path = vidCursor.getString(videoPathIndex);
                File file = new File(path);
                vs.add(new LocalFileData(file.getName(), file.length(), file.getPath(), file.isDirectory(), file.lastModified()));
                vidCursor.moveToNext();
            }
            vidCursor.close();
        }
        return vs;
    }

    /**
     * Same steps as queryImages, run against the audio provider's external content.
     */
    private ArrayList<LocalFileData> queryAudio() {
        String[] columns = new String[]{MediaStore.Audio.Media._ID, MediaStore.Video.Media.DATA};
        String audOrderId = MediaStore.Audio.Media._ID;
        Cursor audCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                columns,
                null,
                null,
                audOrderId);
        ArrayList<LocalFileData> vs = new ArrayList<LocalFileData>();
        if (audCursor != null && audCursor.moveToFirst()) {
            while (!audCursor.isAfterLast()) {
                int audioPathIndex = audCursor
                        .getColumnIndex(MediaStore.Audio.Media.DATA);
                String path = audCursor.getString(audioPathIndex);
                File file = new File(path);
                vs.add(new LocalFileData(file.getName(), file.length(), file.getPath(), file.isDirectory(), file.lastModified()));
                audCursor.moveToNext();
            }
            audCursor.close();
        }
        return vs;
    }

    // Recursively collects document files below the given folder.
    private void scanDocuments(final File file) {
        // A non-folder ends this branch of the recursion. Matching uses case-sensitive endsWith on
        // the name, so the suffix must match exactly.
        if (!file.isDirectory()) {
            return;
        }

        // listFiles returns null for a folder that cannot be read. The loop then throws, and the
        // catch below ends the scan of that folder without reporting anything.
        final File[] listFiles = file.listFiles();
        try {
            for (File f : listFiles) {
                // The check runs for every entry, so a long scan stops soon after the activity
                // starts finishing.
                if (isFinishing()) {
                    return;
                }

                if (!f.isDirectory()) {
                    if (f.getName().endsWith(".doc")
                            || f.getName().endsWith(".txt")
                            || f.getName().endsWith(".docx")
                            || f.getName().endsWith(".rtf")
                            || f.getName().endsWith("xls")
                            || f.getName().endsWith("xlsx")) {
                        File s = new File(f.getAbsolutePath());
                        final LocalFileData document = new LocalFileData(s.getName(), s
                                .length(), s.getPath(), s.isDirectory(), s
                                .lastModified());
                        // The list is the adapter's, so it only changes on the UI thread.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                documentList.add(document);
                            }
                        });
                        // Ask the handler to refresh the list.
                        uiHandler.removeMessages(1);
                        // Dropping any queued message 1 first leaves at most one refresh pending,
                        // so a folder with many matches does not flood the queue.
                        uiHandler.sendEmptyMessage(1);
                    }
                } else {
                    // Subfolders are scanned depth-first on the same thread, so documentList fills
                    // in directory-walk order.
                    scanDocuments(f);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Makes sure the application's upload service is running, then builds a dialog around the
     * loading view with its progress text and bar made visible. The dialog and both views are
     * stored in fields before FileUploadTask is executed with this activity.
     */
    private void startUpload() {
        if (!GKApplication.getInstance().isUploadServiceRunning()) {
            GKApplication.getInstance().startUploadService();
        }
        loadingView = getLayoutInflater().inflate(R.layout.loading_view, null);
        DialogHelper builder = DialogHelper.create(this);
        builder.setTitle(getString(R.string.upload_handler)).setView(loadingView)
                .setOnCancelListener(new UploadCancelListener(this));
        progressText = (TextView) loadingView.findViewById(R.id.loading_view_progress_tv);
        progressText.setVisibility(View.VISIBLE);
        progressBar = (ProgressBar) loadingView.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        progressDialog = builder.build();
        progressDialog.show();

        uploadTask = new FileUploadTask(this).execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) also interrupts a running task; scanDocuments additionally checks
        // isFinishing so a deep scan stops.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
    }

    /**
     * A directory is pushed on folderStack and its contents listed. A file has its checked flag
     * flipped in currentItems and the adapter redrawn. Either way the menu goes back to showing
     * entry 0, ending any select-all state.
     */
    private void onItemSelected(LocalFileData item) {
        if (optionsMenu != null) {
            optionsMenu.getItem(0).setVisible(true);
            optionsMenu.getItem(1).setVisible(false);
        }
        boolean state = true;
        if (item.isDirectory()) {
            folderStack.add(item);
            f().a(item.getName());
            showDirectory(item.getPath());
        } else {
            if (listAdapter != null) {
                state = item.isChecked() ? false : true;
                currentItems.get(currentItems.indexOf(item)).setChecked(state);
                listAdapter.refresh();
            }
        }
    }

    /**
     * Directories are skipped, so select-all marks only files; nothing happens before the list
     * adapter exists or when the folder could not be listed.
     */
    private void setAllChecked(boolean isChecked) {
        if (listAdapter != null && currentItems != null) {
            for (LocalFileData fileData : currentItems) {
                if (!fileData.isDirectory()) {
                    currentItems.get(currentItems.indexOf(fileData)).setChecked(isChecked);
                }
            }
            listAdapter.refresh();
        }
    }

    /**
     * Returns null when File.list() gives null (missing path, not a folder, or unreadable); an
     * empty folder yields an empty list. Otherwise each child becomes a LocalFileData and the list
     * is sorted with LocalFileComparator.
     */
    private ArrayList<LocalFileData> listDirectory(String path) {
        File file = new File(path);
        ArrayList<LocalFileData> vs;
        if (file.list() == null)
            return null;
        vs = new ArrayList<LocalFileData>();
        int length = file.list().length;
        for (int i = 0; i < length; i++) {
            File f = new File(path, file.list()[i]);
            vs.add(new LocalFileData(f.getName(), f.length(), f.getPath(), f.isDirectory(), f.lastModified()));
        }
        Collections.sort(vs, new LocalFileComparator());
        return vs;
    }

    /**
     * listView must already be bound by setupListView, since both branches use it. An existing
     * adapter is reused with the new data and, when inside a folder, the top of folderStack as its
     * current folder.
     */
    public void showDirectory(String path) {
        currentItems = listDirectory(path);
        if (listAdapter == null) {
            listAdapter = new OfflineFileAdapter(this, currentItems, listView, loadOptions);
            listAdapter.setMode(2);
            listView.setAdapter(listAdapter);
        } else {
            listAdapter.setData(currentItems, listView);
            if (!folderStack.isEmpty()) {
                listAdapter.setCurrentFolder(folderStack.get(folderStack.size() - 1));
            }
            listView.setAdapter(listAdapter);
        }
    }
}
