/*
 * Shows the attributes of one file or folder passed in the intent under "filedata": icon, name,
 * size, location within its library, and the creator and last modifier with their times. The
 * passed item is bound at once; a background request then fetches fresh info from CloudApi, and on
 * a 200 reply replaces fileInfo and binds again. For folders a second request fills in the amount
 * line. Both tasks and the thumbnail loader are released in onDestroy.
 */
package com.velvovik.cloud.activitys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.data.Permissions;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.image.ImageLoader;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

public class FileAttributeActivity extends ToolbarActivity {

    private TextView nameView;
    private TextView sizeView;
    private TextView positionView;
    private TextView createTimeView;
    private TextView modifyTimeView;
    private TextView amountView;
    private ImageView iconView;
    private LinearLayout amountLayout;
    private LinearLayout sizeLayout;

    /**
     * Starts as the parcel from the intent and is swapped for the fetched item once loadFileInfo
     * succeeds; all binding reads from it.
     */
    private FileItem2 fileInfo;
    private ImageLoader thumbnailLoader;

    private AsyncTask loadTask;
    private AsyncTask amountTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The progress spinner is requested before super.onCreate and setContentView, and
        // enableProgress shows it later during the info fetch.
        requestProgressSpinner();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_attribute);
        setTitle(R.string.attribute_setting);

        fileInfo = getIntent().getParcelableExtra("filedata");

        // initViews assigns the loader and the view fields that bindFileInfo and
        // setupAmountRow use, so it must run before both.
        initViews();
        bindFileInfo();
        loadFileInfo();
        setupAmountRow();

    }

    private void setupAmountRow() {

        // only folders show the amount of contained items
        if (fileInfo.getDirFlag() == 1) {
            amountLayout.setVisibility(View.VISIBLE);
            loadFolderAmount();
        } else {
            amountLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Creates the thumbnail loader and looks up every view by id; no other method may use these
     * fields before this runs.
     */
    private void initViews() {

        thumbnailLoader = new ImageLoader(this, getResources().getDimensionPixelSize(R.dimen.list_item_image_size));
        thumbnailLoader.setupDiskCache(this, ".thumbnail/");
        thumbnailLoader.setPlaceholderImages(R.drawable.ic_ai, R.drawable.ic_psd, R.drawable.ic_image);

        nameView = (TextView) findViewById(R.id.file_attr_name);
        sizeView = (TextView) findViewById(R.id.file_attr_size_content);
        positionView = (TextView) findViewById(R.id.file_attr_position_content);
        createTimeView = (TextView) findViewById(R.id.file_attr_create_desc);
        modifyTimeView = (TextView) findViewById(R.id.file_attr_modify_desc);
        iconView = (ImageView) findViewById(R.id.file_attr_pic);
        amountLayout = (LinearLayout) findViewById(R.id.ll_file_attr_amount);
        amountView = (TextView) findViewById(R.id.file_attr_amount);
        sizeLayout = (LinearLayout) findViewById(R.id.ll_file_attr_size);
    }

    private void bindFileInfo() {

        // Folders get one of two folder icons and hide the size row; only a "private" collection
        // type selects the collection icon.
        if (fileInfo.getDirFlag() == 1) {
            Permissions permissions = fileInfo.getPermission();
            if (permissions !=null && permissions.getCollectionType().equals("private")){
                iconView.setImageResource(R.drawable.yk_ic_collection_folder);
            }else {
                iconView.setImageResource(R.drawable.yk_ic_dir);
            }
            sizeLayout.setVisibility(View.GONE);
        } else {
            iconView.setImageResource(fileInfo.getIconRes(this));
            // For design files the icon tag records the extension, 2 for ai, 1 for psd and 0 for
            // anything else. The loader then fetches a thumbnail from the download url into the
            // same view that already shows the type icon.
            if (FileTypeUtils.isDesignFile(fileInfo.getFileName())) {
                if (FileTypeUtils.getExtension(fileInfo.getFileName()).equals("ai")) {
                    iconView.setTag(2);
                } else if (FileTypeUtils.getExtension(fileInfo.getFileName()).equals("psd")) {
                    iconView.setTag(1);
                } else {
                    iconView.setTag(0);
                }
                thumbnailLoader.loadImage(fileInfo.getDownloadUrl(), iconView, false);
            }
            sizeLayout.setVisibility(View.VISIBLE);
            sizeView.setText(TextFormatter.formatFileSize(this, fileInfo.getFileSize()));
        }
        // The permissions used below belong to the file's library, not the file itself, and decide
        // whether member names are hidden.
        LibraryMember mountInfo = fileInfo.getMountInfo();
        Permissions permissions = mountInfo.getProperties();
        nameView.setText(fileInfo.getFileName());
        // Joins the library name and the full path, so library "Docs" with path "a/b.txt" shows
        // "Docs/a/b.txt".
        String path = mountInfo.getLibraryName() + "/" + fileInfo.getFullPath();
        positionView.setText(path);

        // A name and a nonzero time are both required. Otherwise the row shows the loading tip
        // until the fetched item is bound, and keeps it if the fetched item also lacks them.
        if (fileInfo.getCreateMemberName() != null && fileInfo.getCreateDateline() != 0) {
            if (permissions != null && permissions.getHideMember()){
                // The 1000L factor makes the product a long, so a dateline of 1,700,000,000
                // becomes 1,700,000,000,000 without wrapping.
                String createTime = TextFormatter.formatDate(fileInfo.getCreateDateline() * 1000L, "yyyy-MM-dd HH:mm", this);
                createTimeView.setText(createTime);
            }else {
                // When members are shown, the name and the time are joined by two spaces, and
                // buildColoredText colours the name part apart from the rest using color_9 and
                // color_2.
                SpannableStringBuilder createStyledText = TextFormatter.buildColoredText(this, fileInfo.getCreateMemberName() + "  " + TextFormatter.formatDate(fileInfo.getCreateDateline() * 1000L, "yyyy-MM-dd HH:mm", this), fileInfo.getCreateMemberName(), R.color.color_9, R.color.color_2);
                createTimeView.setText(createStyledText);
            }
        } else {
            createTimeView.setText(R.string.tip_is_loading);
        }

        if (fileInfo.getLastMemberName() != null && fileInfo.getLastDateline() != 0) {
            if (permissions != null && permissions.getHideMember()){
                String modifyTime = TextFormatter.formatDate(fileInfo.getLastDateline() * 1000L, "yyyy-MM-dd HH:mm", this);
                modifyTimeView.setText(modifyTime);
            }else {
                SpannableStringBuilder modifyStyledText = TextFormatter.buildColoredText(this, fileInfo.getLastMemberName() + "  " + TextFormatter.formatDate(fileInfo.getLastDateline() * 1000L, "yyyy-MM-dd HH:mm", this), fileInfo.getLastMemberName(), R.color.color_9, R.color.color_2);
                modifyTimeView.setText(modifyStyledText);
            }
        } else {
            modifyTimeView.setText(R.string.tip_is_loading);
        }
    }

    private void loadFileInfo() {
        // The spinner is turned off in onPostExecute before the result is checked, so it also
        // clears on failure.
        enableProgress(true);

        loadTask = new AsyncTask<Void, Void, Object>() {

            @Override
            protected Object doInBackground(Void... params) {
                return fetchFileInfo(params);
            }

            protected Object fetchFileInfo(Void... params) {
                return CloudApi.getInstance().getFileInfo(fileInfo.getFullPath(), fileInfo.getMountId(), "");
            }

            @Override
            protected void onPostExecute(Object result) {

                super.onPostExecute(result);
                enableProgress(false);

                if (result == null) {
                    ToastUtils.showToast(R.string.tip_connect_server_failed);
                    return;
                }

                FileItem2 fileItem2 = (FileItem2) result;
                if (fileItem2.getCode() == 200) {
                    // The fetched item replaces fileInfo entirely, and bindFileInfo redraws every
                    // field from it.
                    fileInfo = fileItem2;
                    bindFileInfo();
                } else {
                    ToastUtils.showText(fileItem2.getErrorMsg());
                }
            }
        }.execute();
    }

    private void loadFolderAmount() {
        amountTask = new AsyncTask<Void, Void, Object>() {

            @Override
            protected Object doInBackground(Void... params) {
                return fetchFolderAmount(params);
            }

            protected Object fetchFolderAmount(Void... params) {
                // The mount id, path and hash are read from fileInfo on the background thread when
                // the task runs.
                return CloudApi.getInstance().getFileAttribute(fileInfo.getMountId(), fileInfo.getFullPath(), fileInfo.getHash());
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);

                if (result == null) {
                    ToastUtils.showToast(R.string.tip_connect_server_failed);
                    return;
                }

                FileItem2 fileItem2 = (FileItem2) result;
                if (fileItem2.getCode() == 200) {
                    // Fills the two placeholders of yk_folder_attribute with the reply's
                    // getSortOrder and then its getViewType.
                    amountView.setText(String.format(getResources().getString(R.string.yk_folder_attribute), fileItem2.getSortOrder(), fileItem2.getViewType()));
                } else {
                    ToastUtils.showText(fileItem2.getErrorMsg());
                }
            }
        }.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (thumbnailLoader != null) {
            // Pause sets early exit on the loader and resume clears it; unlike the select screen,
            // this one does not flush the cache on pause.
            thumbnailLoader.setExitTasksEarly(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (thumbnailLoader != null) {
            thumbnailLoader.setExitTasksEarly(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (thumbnailLoader != null) {
            thumbnailLoader.closeCache();
            thumbnailLoader = null;
        }

        // cancel(true) keeps either task's onPostExecute from running against this destroyed
        // screen.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (amountTask != null){
            amountTask.cancel(true);
        }
    }
}
