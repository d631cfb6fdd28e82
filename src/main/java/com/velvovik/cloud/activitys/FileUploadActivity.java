/*
 * Lets the user pick local files, then either uploads them to a mount or hands their paths to a
 * dialog message screen. After read permission for storage is granted, the upload type from the
 * intent picks the source. The source is either the MediaStore audio table, a CursorLoader query
 * for document files, or a folder tree the user can browse. Every source fills fileList, which the
 * adapter shows, and the selected flags on its LocalFile items drive the option menu and the
 * upload. Folder browsing keeps a stack of entered folders whose last entry becomes the first row.
 * When a dialogId is present, selections are counted against a limit of nine.
 */
package com.velvovik.cloud.activitys;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.LocalFileAdapter;
import com.velvovik.cloud.data.LocalFile;
import com.velvovik.cloud.manager.FileDataBaseManager;
import com.velvovik.cloud.manager.FileUploader;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.callback.ActionCallback;
import com.velvovik.library.exception.ServerException;
import com.velvovik.library.image.ImageLoader;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileUploadActivity extends ToolbarActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private ListView listView;
    private TextView emptyView;
    private ArrayList<LocalFile> fileList;
    /**
     * Folders entered by tapping, most recent last. The last entry is put back as the first row
     * after each reload so the user can step back up.
     */
    private ArrayList<LocalFile> pathStack = new ArrayList<>();
    private LocalFileAdapter adapter;
    private Menu optionsMenu;
    private ImageLoader thumbnailLoader;
    /**
     * Read with getInt, so it is 0 when the extra is absent, and 0 sends uploads to the dialog
     * branch instead of the FileUploader.
     */
    private int mountId;
    private String path;
    private String sdcardPath;
    private CheckBox includeOriginalCheck;
    private LinearLayout includeOriginalLayout;
    private FileUploader uploader;
    private String dialogId;
    private String[] fileTypes;

    /**
     * Filled row by row in onLoadFinished and shared with fileList in the document case, so the
     * progress text can count it while the loader still runs.
     */
    private ArrayList<LocalFile> searchResults;
    private Uri contentUri;
    private String selection;
    private String[] selectionArgs;
    private AsyncTask loadTask;
    private int uploadType;
    /**
     * Counts selected files only while dialogId is non-empty; checkImageLimit keeps it at nine or
     * fewer.
     */
    private int selectedImageCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentExtras();
        // The check uses request code 1218. When it fails, setup waits for
        // onRequestPermissionsResult with the same code, and stays undone if the user refuses.
        if (!CloudUtils.checkPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1218)) {
            return;
        }
        loadSource();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is inspected, matching the single permission asked for in
        // onCreate.
        if (requestCode == 1218 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadSource();
        }
    }

    private void loadSource() {
        thumbnailLoader = getThumbnailLoader();
        // uploadType picks the source: 1 is audio from MediaStore, 2 is a document search, 3 is
        // folder browsing. Any other value leaves the screen without content.
        switch (uploadType) {
            case 1:
                fileList = queryAudioFiles();
                // fileTypes is indexed from zero, so uploadType 1 reads the first title and 2 the
                // second.
                setTitle(fileTypes[uploadType - 1]);
                initViews();
                emptyView.setText(R.string.tip_audio_empty);
                break;
            case 2:
                searchResults = new ArrayList<>();
                // The list layout is only set once the loader delivers. Until then the loading
                // layout shows, and progressHandler updates its progress text.
                setContentView(R.layout.loading_view);
                startDocumentQuery();
                fileList = searchResults;
                setTitle(fileTypes[uploadType - 1]);
                break;
            case 3:
                // An sdcardPath extra overrides the starting folder, while the title always shows
                // the root path.
                fileList = listDirectory(TextUtils.isEmpty(sdcardPath) ? VelvovikConfig.EXTERNAL_DIR : sdcardPath);
                setTitle(VelvovikConfig.EXTERNAL_DIR);
                initViews();
                emptyView.setText(R.string.tip_is_loading);
                break;
        }
    }

    private void startDocumentQuery() {
        // Builds a query over the external files table that matches doc, pdf, xls or txt by MIME
        // type, or docx, xlsx and rtf by path suffix. It excludes anything whose path contains the
        // app's own storage folder.
        contentUri = MediaStore.Files.getContentUri("external");
        selection = " ( " +
                MediaStore.Files.FileColumns.MIME_TYPE + "=?" +
                " OR " + MediaStore.Files.FileColumns.MIME_TYPE + "=?" +
                " OR " + MediaStore.Files.FileColumns.MIME_TYPE + "=?" +
                " OR " + MediaStore.Files.FileColumns.MIME_TYPE + "=?" +
                " OR " + MediaStore.Files.FileColumns.DATA + " LIKE ?" +
                " OR " + MediaStore.Files.FileColumns.DATA + " LIKE ?" +
                " OR " + MediaStore.Files.FileColumns.DATA + " LIKE ?" +
                " )  " +
                " AND  " + MediaStore.Files.FileColumns.DATA + " NOT LIKE ";
        selection += "'%" + VelvovikConfig.getRootPath() + "%'";
        // The seven arguments line up in order with the seven question marks: four MIME types,
        // then three LIKE patterns.
        selectionArgs = new String[]{
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc"),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf"),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls"),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt"),
                "%." + "docx", "%." + "xlsx", "%." + "rtf"
        };
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // contentUri, selection and selectionArgs must already be set by startDocumentQuery before the
        // loader is started.
        return new CursorLoader(this, contentUri, null, selection, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
        if (data != null) {
            searchResults.clear();
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                // Size comes from the MediaStore row, while the name, the folder flag and the
                // modification time are read from the file on disk.
                String path = data.getString(data.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                long size = data.getLong(data.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE));
                File file = new File(path);
                String fileName = file.getName();
                boolean isDirectory = file.isDirectory();
                LocalFile localFile = new LocalFile(fileName, size, path, isDirectory, file.lastModified());
                searchResults.add(localFile);

                // Removing the pending message first keeps at most one update queued, so a large
                // result set repaints the counter once per handler turn instead of once per row.
                progressHandler.removeMessages(1);
                progressHandler.sendEmptyMessage(1);
            }
        }
        // Skips building the list views when the activity is already finishing, since the loader
        // may deliver after the user has left.
        if (!isFinishing()) {
            initViews();
            emptyView.setText(R.string.tip_doc_empty);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                TextView tv = (TextView) findViewById(R.id.loading_view_progress_tv);
                // The text view belongs to the loading layout; after initViews replaces the
                // content it is gone and the update is skipped.
                if (tv != null) {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(String.format(getResources().getString(R.string.format_find_many_in_total), searchResults.size()));
                }
            }
        }
    };

    private void readIntentExtras() {
        fileTypes = getResources().getStringArray(R.array.upload_file_type);
        Bundle bundle = getIntent().getExtras();
        mountId = bundle.getInt("mount_id");
        path = bundle.getString("path");
        sdcardPath = bundle.getString("sdcardPath");
        uploadType = bundle.getInt("uploadType");
        dialogId = bundle.getString("dialogId");
    }

    private void initViews() {
        setContentView(R.layout.yk_activity_file_upload);

        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LocalFile localFile = (LocalFile) parent.getItemAtPosition(position);
                // The first row may be the entry that leads back to the parent folder
                if (position == 0 && localFile.isParentFolder()) {
                    openFolder(localFile);
                } else {
                    onFileClicked(localFile);
                }
            }
        });
        listView.setEmptyView(findViewById(R.id.empty_ll));
        emptyView = (TextView) findViewById(R.id.empty);

        // fileList may be null here when the starting folder could not be listed.
        adapter = new LocalFileAdapter(this, fileList, listView, thumbnailLoader);
        adapter.setSelectMode(2);
        listView.setAdapter(adapter);
        includeOriginalCheck = (CheckBox) findViewById(R.id.include_original_check_cb);
        includeOriginalLayout = (LinearLayout) findViewById(R.id.include_original_check_ll);
        // The checkbox starts from the stored preference, and its state decides at upload time
        // whether files are compressed.
        includeOriginalCheck.setChecked(VelvovikConfig.isOriginalUpload(this));
        supportInvalidateOptionsMenu();
    }

    /**
     * Reloads the adapter with the folder's entries. When folders have been entered, the last one
     * is put back as the first row so the back row survives the refresh.
     */
    public void loadDirectory(String path) {
        fileList = listDirectory(path);
        selectedImageCount = 0;
        if (adapter == null) {
            adapter = new LocalFileAdapter(this, fileList, listView, thumbnailLoader);
            adapter.setSelectMode(2);
            listView.setAdapter(adapter);
        } else {
            adapter.setData(fileList, listView);
            if (!pathStack.isEmpty()) {
                adapter.addFirst(pathStack.get(pathStack.size() - 1));
            }
            listView.setAdapter(adapter);
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        AppLog.logDebug("FileUploadActivity", "onKeyUp(): keyCode = " + keyCode + ", event = " + event.toString());
        // The back key closes the screen outright; moving back up the folder stack happens only
        // through the back row.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Handles the back row, whose path is the folder now shown: the parent of that path is loaded
     * and the stack is popped. For example, after entering b from /sdcard/a the row holds
     * /sdcard/a/b, so /sdcard/a is listed. If the stack is still not empty, its new last entry
     * becomes the first row.
     */
    private void openFolder(LocalFile file) {
        // Menu items are addressed by position, so this relies on the item order in
        // menu_file_upload. Here the first item is shown and the second hidden.
        if (optionsMenu != null) {
            optionsMenu.getItem(0).setVisible(true);
            optionsMenu.getItem(1).setVisible(false);
        }
        String folderPath = TextFormatter.getParentPath(file.getPath());
        if (!pathStack.isEmpty()) {
            pathStack.remove(pathStack.size() - 1);
        }
        if (folderPath.equals(VelvovikConfig.EXTERNAL_DIR)) {
            setTitle(folderPath);
        } else {
            setTitle(TextFormatter.getFolderName(folderPath).substring(1));
        }
        loadDirectory(folderPath);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_file_upload, menu);
        optionsMenu = menu;
        // Enabled only when there is a real entry to act on. A list holding just the back row
        // disables the items, while one normal file or any two rows enable them.
        boolean hasEntries = fileList != null && fileList.size() > 0 && ((fileList.size() == 1 && !fileList.get(0).isParentFolder()) || fileList.size() > 1);
        menu.getItem(0).setEnabled(hasEntries);
        menu.getItem(1).setEnabled(hasEntries);
        menu.getItem(2).setEnabled(hasEntries);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.btn_menu_all:
                // Swaps the two position-addressed items so only the one that undoes the current
                // state is visible.
                if (optionsMenu != null) {
                    optionsMenu.getItem(0).setVisible(false);
                    optionsMenu.getItem(1).setVisible(true);
                }
                selectAll(true);
                break;

            case R.id.btn_menu_cancel:
                if (optionsMenu != null) {
                    optionsMenu.getItem(0).setVisible(true);
                    optionsMenu.getItem(1).setVisible(false);
                }
                selectAll(false);
                break;

            case R.id.btn_menu_ok:
                if (fileList == null) {
                    ToastUtils.showToast(R.string.tip_upload_selected_file_list_error);
                    return false;
                } else {
                    boolean isUpload = false;
                    for (LocalFile localFile : fileList) {
                        if (localFile.isSelected()) {
                            isUpload = true;
                            break;
                        }
                    }
                    if (!isUpload) {
                        ToastUtils.showToast(R.string.tip_upload_selected_file_list_error);
                        return false;
                    }
                }
                // Stops at the first selected file whose target path (the upload folder plus its
                // name) is already recorded for this mount, and asks once whether to replace.
                // Confirming uploads the whole selection.
                for (LocalFile file : fileList) {
                    if (file.isSelected() && FileDataBaseManager.getInstance().isPathExists(path + file.getName(), mountId)) {
                        DialogHelper.showReplaceConfirm(this, new ActionCallback() {
                            @Override
                            public void onAction() {
                                uploadSelected();
                            }
                        }, false);
                        return false;
                    }
                }
                uploadSelected();
                break;
            case android.R.id.home:
                finish();
                break;

        }
        return false;
    }

    private void onFileClicked(LocalFile file) {
        // Any manual toggle means the list may no longer be fully selected, so the select-all item
        // is shown again.
        if (optionsMenu != null) {
            optionsMenu.getItem(0).setVisible(true);
            optionsMenu.getItem(1).setVisible(false);
        }

        if (file.isDirectory()) {
            // Pushing the folder before loading makes loadDirectory place it as the back row of
            // the new listing.
            pathStack.add(file);
            setTitle(file.getName());
            loadDirectory(file.getPath());
        } else {
            if (adapter != null) {
                boolean selected = !file.isSelected();
                // When the selection limit is hit, updateSelectedCount throws before setSelected
                // runs. The file stays unselected and the exception is swallowed after the toast.
                try {
                    updateSelectedCount(selected);
                    file.setSelected(selected);
                    adapter.refresh();
                } catch (ServerException e) {

                }

            }
        }
    }

    /**
     * Keeps selectedImageCount in step with selection changes, only when dialogId is set. Callers
     * must call it only on a real change of state, or the count no longer matches the selection.
     */
    private void updateSelectedCount(boolean selected) throws ServerException {
        if (!TextUtils.isEmpty(dialogId)) {
            if (selected) {
                checkImageLimit();
                selectedImageCount++;
            } else {
                selectedImageCount--;
            }
        }
    }

    private void checkImageLimit() throws ServerException {
        // Checks the count the new selection would reach. With eight selected, 8+1 passes and the
        // count becomes nine; with nine selected, 9+1 exceeds nine and it throws.
        if (!TextUtils.isEmpty(dialogId) && selectedImageCount + 1 > 9) {
            ToastUtils.showText(getString(R.string.yk_tip_dialog_message_image_limit, 9));
            throw new ServerException("out of limit");
        }
    }

    /**
     * Returns null when the path cannot be listed, such as a path that is not a folder. Otherwise
     * the entries are sorted by FileSortComparator.
     */
    private ArrayList<LocalFile> listDirectory(String directory) {
        File file = new File(directory);
        if (file.list() == null) {
            return null;
        }
        ArrayList<LocalFile> files = new ArrayList<>();
        int length = file.list().length;
        for (int i = 0; i < length; i++) {
            File f = new File(directory, file.list()[i]);
            files.add(new LocalFile(f.getName(), f.length(), f.getPath(), f.isDirectory(), f.lastModified()));
        }
        Collections.sort(files, new FileSortComparator());
        return files;
    }

    private ArrayList<LocalFile> queryAudioFiles() {
        String[] projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA};
        // Rows come back ordered by MediaStore ID, not by name, and the cursor is closed once all
        // rows are read.
        Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Audio.Media._ID);
        ArrayList<LocalFile> list = new ArrayList<>();
        if (c != null) {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    String data = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
                    File file = new File(data);
                    // Size and time come from the file itself, so a row whose file no longer
                    // exists gets a length and modification time of 0.
                    LocalFile localFile = new LocalFile(file.getName(), file.length(), file.getPath(), file.isDirectory(), file.lastModified());
                    list.add(localFile);
                    c.moveToNext();
                }
            }
            c.close();
        }
        return list;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the work this screen started so it does not outlive the activity.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (uploader != null) {
            uploader.cancel();
        }
    }

    /**
     * Folders are never selected. Selecting adds to the count only for unselected files, and
     * clearing subtracts only for selected ones. If the limit throws, the loop stops and later
     * files keep their state: with a dialogId and twelve unselected files, nine become selected
     * and the tenth ends the loop.
     */
    private void selectAll(boolean isSelect) {
        if (adapter != null) {
            boolean flag;
            for (LocalFile file : fileList) {
                if (!file.isDirectory()) {
                    flag = !file.isSelected();
                    try {
                        if (isSelect) {
                            if (flag) {
                                updateSelectedCount(true);
                            }
                        } else {
                            if (!flag) {
                                updateSelectedCount(false);
                            }
                        }
                        file.setSelected(isSelect);
                    } catch (ServerException e) {
                        break;
                    }
                }
            }
            adapter.refresh();
        }
    }

    private void uploadSelected() {
        // A non-zero mountId uploads through FileUploader, passing compression as the inverse of
        // the include-original checkbox. The uploader is kept so onDestroy can cancel it.
        if (mountId != 0) {
            ArrayList<LocalFile> selected = new ArrayList<>();
            for (LocalFile localFile : fileList) {
                if (localFile.isSelected()) {
                    selected.add(localFile);
                }
            }
            uploader = new FileUploader<>(selected, this);
            uploader.upload(!includeOriginalCheck.isChecked(), path, mountId);
        } else if (!TextUtils.isEmpty(dialogId)) {
            // Without a mount, only the selected paths are handed to DialogMessageActivity, along
            // with the compression flag.
            ArrayList<String> paths = new ArrayList<>();
            for (LocalFile localFile : fileList) {
                if (localFile.isSelected()) {
                    paths.add(localFile.getPath());
                }
            }
            Intent intent = new Intent(this, DialogMessageActivity.class);
            intent.putExtra("is_compress_upload", !includeOriginalCheck.isChecked());
            intent.putExtra("dialog_message_upload_localpaths", paths);
            startActivity(intent);
        }
    }

    /**
     * Sorts folders before files, then by name with String.compareTo, which is case-sensitive, so
     * "B.txt" comes before "a.txt".
     */
    public static class FileSortComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            LocalFile a = (LocalFile) o1;
            LocalFile b = (LocalFile) o2;
            return a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareTo(b.getName());
        }
    }
}
