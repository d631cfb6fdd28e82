/*
 * Shows one or more images in a swipeable pager inside a preview screen, choosing its items from
 * the hosting activity's intent according to an integer gallery mode. onActivityCreated calls
 * loadGalleryItems, which fills the shared items list and currentIndex, builds the pager through
 * setupPager when there are items, and for file-backed modes works out read permission and the
 * watermark notice. Page changes reported by the adapter update currentIndex and the action bar's
 * indexer and title through showPageInfo. Taps toggle a full-screen state, and sliding panel
 * callbacks record the panel state and rebuild the options menu, which acts on the item at the
 * adapter's current position.
 */
package com.velvovik.cloud.fragmentitem;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.helper.SourceConfig;
import com.velvovik.cloud.data.ClientSettingData;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.Label;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.data.LocalFile;
import com.velvovik.cloud.data.Permissions;
import com.velvovik.cloud.manager.FileDataBaseManager;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.gallery.touchview.UrlTouchImageView;
import com.velvovik.library.gallery.touchwedgit.GalleryPagerAdapter;
import com.velvovik.library.gallery.touchwedgit.GalleryViewPager;
import com.velvovik.cloud.listener.OnPreviewListener;
import com.velvovik.cloud.util.CacheStorage;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.exception.DownloadException;
import com.velvovik.library.util.Sha1Hasher;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * Fields such as isDetailMode, previewType, canRead, fileData, previewActivity and
 * progressContentView are used here but declared in PreviewFragment; this class fills or reads
 * them as the pager moves.
 */
public class GalleryFragment extends PreviewFragment implements View.OnClickListener, OnPreviewListener {

    /**
     * Holds mixed types whose positions match the pager pages: LocalFile in mode 2, FileItem2 in
     * modes 0, 1, 3 and 5, and a plain String in mode 4, so every reader checks the type with
     * instanceof before casting.
     */
    private ArrayList<Object> items = new ArrayList<>();

    private GalleryPagerAdapter pagerAdapter;
    /**
     * Set only by onPanelStateChanged to COLLAPSED or EXPANDED; it stays null until the first
     * callback, so the EXPANDED check in onClick is false before then.
     */
    private SlidingUpPanelLayout.PanelState panelState;

    private View bottomLayout;
    private View backgroundLayout;
    private TextView lastTimeText;

    private GalleryViewPager viewPager;

    /**
     * -1 means no page is selected, which also happens when indexOf cannot find the opened path;
     * the permission step and the last menu branch are skipped in that case.
     */
    private int currentIndex = -1;
    private int galleryMode;

    /**
     * Defaults to true; mode 0 and 3 recompute it from the file's last-change data and mode 4 sets
     * it to false.
     */
    private boolean showLastTime = true;
    /**
     * Starts true, so in detail mode the function menu item stays hidden until the sliding panel
     * is first expanded.
     */
    private boolean panelCollapsed = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so the framework calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.yk_fragment_gallery_view, null);
        bindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here rather than in onCreateView because it reads the activity's intent, and it
        // relies on bindViews having already set the views it touches.
        loadGalleryItems();

        // Detail mode keeps the bottom action layout and drops the last-change line; other modes
        // do the reverse.
        if (isDetailMode) {
            lastTimeText.setVisibility(View.GONE);
        } else {
            bottomLayout.setVisibility(View.GONE);
        }

        if (progressContentView != null) {
            progressContentView.setVisibility(View.GONE);
        }

        // The menu depends on galleryMode and currentIndex, which are only known after
        // loadGalleryItems, so it is rebuilt here.
        getActivity().supportInvalidateOptionsMenu();
    }

    private void bindViews(View view) {
        bottomLayout = view.findViewById(R.id.file_detail_action_bottom_ll);
        backgroundLayout = view.findViewById(R.id.gallery_view_bg_fl);
        lastTimeText = (TextView) view.findViewById(R.id.gallery_lasttime_desc_tv);
        viewPager = (GalleryViewPager) view.findViewById(R.id.viewer);
    }

    /**
     * Builds the adapter over items starting at currentIndex; its change listener keeps
     * currentIndex in step with the visible page so later menu and title code see the right item.
     */
    private void setupPager() {
        if (getActivity() instanceof ToolbarActivity) {
            ((ToolbarActivity) getActivity()).setShadowVisible(false);
        }

        // showLastTime has already been decided by loadGalleryItems, which calls this method only
        // after its mode branch has run.
        lastTimeText.setVisibility(showLastTime ? View.VISIBLE : View.GONE);

        pagerAdapter = new GalleryPagerAdapter<>(getActivity(), items, currentIndex, galleryMode, this);
        pagerAdapter.setOnItemChangeListener(new GalleryPagerAdapter.OnItemChangeListener() {

            @Override
            public void onItemChange(int pageIndex) {
                currentIndex = pageIndex;

                showPageInfo(pageIndex);
            }
        });

        viewPager.setAdapter(pagerAdapter);
        // Keeps three pages on each side of the current one alive, so nearby images need not be
        // rebuilt while swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.view_pager_margin));
        viewPager.setCurrentItem(currentIndex, false);
    }

    /**
     * Mode 2 lists local picture paths, modes 0 and 3 carry a single parcelled FileItem2, mode 4 a
     * single string, mode 1 reads the opened file's folder from the database and mode 5 reads a
     * cached list tied to a label; any other mode leaves items empty.
     */
    private void loadGalleryItems() {
        Intent intent = getActivity().getIntent();
        galleryMode = intent.getIntExtra("gallery_mode", 0);

        // Filled in step with filesData in modes 1 and 5, so indexOf on a full path gives the
        // matching position in items.
        ArrayList<String> pathList = new ArrayList<>();

        if (galleryMode == 2) {
            // a list of picture paths, opened at the given one
            String paths = intent.getStringExtra("localFilePath");

            ArrayList<String> picPathList = intent.getStringArrayListExtra("pic_array_list");
            // For example a list of a, b, c opened at b gives index 1; a path not in the list
            // gives -1.
            currentIndex = picPathList.indexOf(paths);
            // Replaces the list rather than appending, so only the intent's paths are shown.
            items = new ArrayList<>();

            for (int i = 0; i < picPathList.size(); i++) {
                LocalFile localFile = new LocalFile();
                localFile.setFilePath(picPathList.get(i));

                items.add(localFile);
            }
        } else if (galleryMode == 0 || galleryMode == 3) {
            // Only one item is shown in these modes, so the "n of total" indexer in the custom
            // action bar is hidden.
            if (getActivity() instanceof AppCompatActivity
                    && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.gallery_indexer_tv)
                        .setVisibility(View.INVISIBLE);
            }

            FileItem2 fileItem2 = intent.getParcelableExtra("filedata");
            if (fileItem2 != null) {
                // Both a positive time and a non-empty member name are required; a time of 0 hides
                // the line even when a name is present.
                showLastTime = fileItem2.getLastDateline() > 0 && !TextUtils.isEmpty(fileItem2.getLastMemberName());
                items.add(fileItem2);
                // When the parcel is missing, items stays empty and currentIndex stays -1, so only
                // the empty-list toast follows.
                currentIndex = 0;
            }
        } else if (galleryMode == 4) {
            if (getActivity() instanceof AppCompatActivity
                    && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.gallery_indexer_tv)
                        .setVisibility(View.INVISIBLE);
            }

            currentIndex = 0;
            String uri = intent.getStringExtra("localFilePath");

            // Stored as a String; onOptionsItemSelected later parses it as a URI to find a cached
            // file.
            items.add(uri);

            showLastTime = false;
        } else if (galleryMode == 1) {//文件库浏览
            String localFilePath = intent.getStringExtra("localFilePath");
            int mountId = intent.getIntExtra("mount_id", -1);

            ArrayList<FileItem2> filesData = new ArrayList<>();

            // A non-empty parent gets a trailing slash before the database query by parent; an
            // empty parent is passed on unchanged.
            String parentPath = TextFormatter.getParentPath(localFilePath);
            if (!parentPath.equals("")) {
                if (!parentPath.endsWith("/")) {
                    parentPath = parentPath + "/";
                }
            }

            ArrayList<FileItem2> fileItems = FileDataBaseManager.getInstance().getFilesByParent(parentPath, mountId, false);
            // An empty folder result closes the activity and returns early, so neither the pager
            // nor the permission step runs.
            if (fileItems.size() == 0) {
                ToastUtils.show(R.string.tip_file_not_exist);
                getActivity().finish();
                return;
            } else {
                for (FileItem2 fileItem : fileItems) {
                    // Keeps only entries whose dirFlag is not 1 and whose name isDesignFile
                    // accepts, so folders and other files get no page.
                    if (fileItem.getDirFlag() != 1 && FileTypeUtils.isDesignFile(fileItem.getFileName())) {
                        pathList.add(fileItem.getFullPath());
                        filesData.add(fileItem);
                    }
                }
            }

            // Index within the filtered list; it is -1 if the opened file was filtered out or is
            // not in the folder.
            currentIndex = pathList.indexOf(localFilePath);
            items.addAll(filesData);
        } else if (galleryMode == 5) {
            String localPath = intent.getStringExtra("localFilePath");

            Label favoriteItem  = intent.getParcelableExtra("favorites_item");
            if (favoriteItem == null) {
                ToastUtils.show(R.string.tip_file_not_exist);
                getActivity().finish();
                return;
            }

            ArrayList<FileItem2> filesData = new ArrayList<>();
            // The cached list is looked up by the label's id.
            ArrayList<FileItem2> fileItems = CacheStorage.loadRecentModified(favoriteItem.getId()).getItems();

            // A null or empty cached list closes the activity, as in mode 1.
            if (fileItems == null || fileItems.size() <= 0) {
                ToastUtils.show(R.string.tip_file_not_exist);
                getActivity().finish();
                return;
            } else {
                for (FileItem2 fileItem : fileItems) {
                    if (fileItem.getDirFlag() != 1 && FileTypeUtils.isDesignFile(fileItem.getFileName())) {
                        pathList.add(fileItem.getFullPath());
                        filesData.add(fileItem);
                    }
                }
            }

            currentIndex = pathList.indexOf(localPath);
            items.addAll(filesData);
        }

        // The adapter is created only when there are items. With none, only a toast appears and
        // pagerAdapter stays null, so handlers that use it must allow for that.
        if (items.size() > 0) {
            setupPager();
        } else {
            ToastUtils.show(R.string.tip_file_not_exist);
        }

        // Only modes 0, 1 and 5 with a found index reach this step, and in each of them items
        // holds FileItem2 objects, so the cast holds.
        if (galleryMode != 3 && galleryMode != 2
                && galleryMode != 4 && currentIndex != -1) {
            FileItem2 itemData = (FileItem2) items.get(currentIndex);
            boolean hasReadAuthority = false;

            // Preview type 1 reads the item's own permission; other types go through the mount's
            // member record.
            if (previewType == 1) {
                hasReadAuthority = itemData.getPermission().getFileRead();
            } else {
                LibraryMember member = MountDataBaseManager.getInstance().getMountById(itemData.getMountId());
                Permissions permission = member.getProperties();

                int memberType = member.getMemberType();

                // If the member has no properties, hasReadAuthority stays false.
                if (permission != null) {
                    // Looks up the record of the item's parent folder by its slash-ended path in
                    // the same mount.
                    FileItem2 fileItem2DB = FileDataBaseManager.getInstance().getFileByPath(itemData.getParentPathWithSlash(), itemData.getMountId());

                    // a member type above zero takes the permissions stored with the folder
                    if (fileItem2DB != null) {
                        Permissions permissionDB = fileItem2DB.getPermission();

                        // When the folder record has no permission, the member's own permission is
                        // used even for a member type above zero.
                        if (memberType > 0 && permissionDB != null) {
                            hasReadAuthority = permissionDB.getFileRead();
                        } else {
                            hasReadAuthority = permission.getFileRead();
                        }
                    } else {
                        hasReadAuthority = permission.getFileRead();
                    }
                }

                ClientSettingData clientSettingData = SourceConfig.getInstance().readConfig();
                // When the client setting turns watermarks on, the watermark text is shown even if
                // read access is granted. Otherwise it is shown only when read access is denied.
                if (clientSettingData != null && clientSettingData.isWatermark()) {
                    showErrorCode(itemData.getMountId());
                } else if (!hasReadAuthority) {
                    showErrorCode(itemData.getMountId());
                }
            }

            // The same flag drives both canRead and the activity's edit permission; preview type 1
            // sets them without showing any watermark or error text.
            canRead = hasReadAuthority;
            previewActivity.setCanEdit(canRead);
        }
    }

    /**
     * The indexer is 1-based: page index 2 in a list of 5 items shows "3 of 5". String items leave
     * the title empty.
     */
    private void showPageInfo(int pageIndex) {
        if (getActivity() instanceof AppCompatActivity
                && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            View actionBarView = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();

            String indexerString = ((pageIndex + 1) + " of " + items.size());
            String fileTitle = "";

            Object object = items.get(pageIndex);

            if (object instanceof FileItem2) {
                FileItem2 fileItem = (FileItem2) items.get(pageIndex);
                fileTitle = fileItem.getFileName();

                // The stored time is in seconds and is multiplied by 1000 to milliseconds before
                // formatting as yyyy-MM-dd; for example 1500 becomes 1500000.
                lastTimeText.setText(String.format(getString(R.string.format_the_lasttime_fixed_desc)
                        , fileItem.getLastMemberName(), TextFormatter.formatTime(fileItem.getLastDateline() * 1000L, "yyyy-MM-dd", getActivity())));

                // In detail mode each page change also pushes that file's details to the preview
                // activity.
                if (isDetailMode && previewActivity != null) {
                    previewActivity.showFileInfo(fileItem);
                }
            } else if (object instanceof LocalFile) {
                fileTitle = ((LocalFile)  items.get(pageIndex)).getFileName();
            }

            ((TextView) actionBarView.findViewById(R.id.gallery_indexer_tv)).setText(indexerString);
            ((TextView) actionBarView.findViewById(R.id.gallery_title_tv)).setText(fileTitle);
        }
    }

    /**
     * The last-change line shows only when both the caller asks for it and showLastTime allows it;
     * the null check covers calls made before the views are bound.
     */
    public void setContentVisible(boolean visible) {
        if (lastTimeText != null) {
            lastTimeText.setVisibility((visible && showLastTime) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Detail mode is checked first, so its panel-based rules override the per-mode rules below;
     * after that modes 2 and 3 hide the function item and mode 4 keeps only the function item
     * among save, share, send and use.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.yk_menu_gallery_preview, menu);
        if (isDetailMode) {
            if (panelCollapsed) {
                menu.findItem(R.id.menu_btn_function).setVisible(false);
            } else {
                menu.findItem(R.id.menu_btn_function).setVisible(true);
                menu.findItem(R.id.menu_btn_save_to_library).setVisible(false);
            }
        } else if (galleryMode == 3 || galleryMode == 2) {
            menu.findItem(R.id.menu_btn_function).setVisible(false);
        } else if (galleryMode == 4) {
            menu.findItem(R.id.menu_btn_function).setVisible(true);
            menu.findItem(R.id.menu_btn_save_to_library).setVisible(false);
            menu.findItem(R.id.menu_btn_share).setVisible(false);
            menu.findItem(R.id.menu_btn_send_another).setVisible(false);
            menu.findItem(R.id.menu_btn_use_another).setVisible(false);
        } else if (currentIndex != -1) {
            if (previewType == 2) {
                menu.findItem(R.id.menu_btn_function).setVisible(false);
            } else if (previewType == 1) {
                menu.findItem(R.id.menu_btn_share).setVisible(false);
            } else {
                menu.findItem(R.id.menu_btn_save_to_library).setVisible(false);
            }
        }

        // Called last, so the superclass sees the visibility already set here.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Uses the adapter's position rather than currentIndex; with no adapter (no items) nothing
        // is handled here and the item still goes to the superclass.
        Object object = pagerAdapter == null ? null : items.get(pagerAdapter.getCurrentPosition());
        if (object != null) {
            if (object instanceof FileItem2) {
                // fileData must be set first so the inherited menu handling acts on the page now
                // shown.
                fileData = (FileItem2) object;
                handleMenuItem(item);
            } else if (object instanceof String) {
                switch (item.getItemId()) {
                    case R.id.menu_btn_add_cellphone_photo:
                        String imageUri = (String) object;
                        String temp = null;

                        try {
                            URI uri = new URI(imageUri);
                            temp = uri.getQuery();
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                        String filehash = null;

                        if (!TextUtils.isEmpty(temp)) {
                            // A filehash query parameter names the cached file directly, for
                            // example a URI ending in "?filehash=abc" gives the name "abc".
                            filehash = TextFormatter.parseQuery(temp).get("filehash");
                        }

                        // Without a filehash, the cache name is the SHA-1 of the whole URI with
                        // "_url" appended.
                        String nameDownloadFile = TextUtils.isEmpty(filehash) ? Sha1Hasher.hash(imageUri) + "_url" : filehash;
                        String sourceFile = VelvovikConfig.getCacheSubdir(nameDownloadFile);
                        try {
                            CloudUtils.saveToCamera(sourceFile, CloudUtils.createImageFileName());
                            DialogHelper.showToast(R.string.toast_add_cellphone_photo_success);
                        } catch (DownloadException e) {
                            // A DownloadException during the copy is shown to the user as an error
                            // message instead of the success toast.
                            DialogHelper.showError(e.getMessage());
                        }
                        break;
                }

            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Every view id falls to the default branch; only a FileItem2 page is passed to the
        // superclass, with fileData set to it first.
        if (isDetailMode) {
            switch (v.getId()) {
                default:
                    Object object = pagerAdapter == null ? null : items.get(pagerAdapter.getCurrentPosition());
                    if (object instanceof FileItem2) {
                        fileData = (FileItem2) object;
                        super.onClick(v);
                    }
                    break;
            }

            // In detail mode a tap toggles full screen only while the panel is expanded; outside
            // detail mode every tap toggles it.
            if (panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                toggleFullScreen();
            }
        } else {
            toggleFullScreen();
        }
    }

    /**
     * Uses whether the action bar is showing as the full-screen state; without an
     * AppCompatActivity action bar nothing changes.
     */
    private void toggleFullScreen() {
        if (getActivity() instanceof AppCompatActivity && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            if (((AppCompatActivity) getActivity()).getSupportActionBar().isShowing()) {
                // Entering full screen dims the system bars, hides the action bar and the
                // last-change line outside detail mode, and switches the background to color_0.
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

                if (!isDetailMode) {
                    setContentVisible(false);
                }

                backgroundLayout.setBackgroundColor(getResources().getColor(R.color.color_0));
            } else {
                // Leaving full screen restores the system bars, action bar and last-change line,
                // and switches the background back to color_f.
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                if (!isDetailMode) {
                    setContentVisible(true);
                }

                backgroundLayout.setBackgroundColor(getResources().getColor(R.color.color_f));
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only portrait and landscape are handled; any other orientation value leaves the pager as
        // it is.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
                || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (viewPager != null && pagerAdapter != null) {
                pagerAdapter.refreshCurrentItem();
                // The page view is found by the tag "iv" plus its position, so position 2 is
                // looked up as "iv2", then given its item again for the new layout.
                UrlTouchImageView touchImageView = (UrlTouchImageView)
                        viewPager.findViewWithTag("iv" + pagerAdapter.getCurrentPosition());

                int position = pagerAdapter.getCurrentPosition();

                touchImageView.setSource(items.get(position), galleryMode);
            }
        }
    }

    @Override
    public void onPanelStateChanged(SlidingUpPanelLayout.PanelState newState) {
        // Collapsing fades the bottom actions back in, brings back a hidden action bar and
        // rebuilds the menu so the function item hides again.
        if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            panelState = newState;
            bottomLayout.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
            bottomLayout.setVisibility(View.VISIBLE);

            if (!((AppCompatActivity) getActivity()).getSupportActionBar().isShowing()) {
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

                ((AppCompatActivity) getActivity()).getSupportActionBar().show();

                backgroundLayout.setBackgroundColor(getResources().getColor(R.color.color_f));
            }

            panelCollapsed = true;

            getActivity().supportInvalidateOptionsMenu();
        } else if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            bottomLayout.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
            bottomLayout.setVisibility(View.INVISIBLE);

            panelState = newState;
            panelCollapsed = false;

            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Left empty; in this fragment pages are shown through setupPager and the adapter instead.
     */
    @Override
    protected void showPreview() {
    }

    @Override
    protected long getSizeLimit() {
        // 104857600 bytes is 100 × 1024 × 1024, that is 100 MiB, returned to PreviewFragment as
        // this preview's size limit.
        return 104857600L;
    }
}
