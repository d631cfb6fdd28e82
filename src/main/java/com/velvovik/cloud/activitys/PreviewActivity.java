/*
 * Shows one cloud file either as a full-screen preview or, on phones when the intent asks for
 * detail mode, as a detail page. The detail page has a sliding panel with the preview above the
 * file info and an offline-cache switch. onCreate reads the intent, settles the mode and picks one
 * of two layouts; in detail mode it looks up views, wires the panel, fills the info and attaches
 * the switch listener, then adds the fragment for the file type. That fragment becomes the
 * callback for panel state changes and can call back through setCanEdit, setOfflineChecked and
 * setPanelCollapsed. Cache changes set a flag that becomes RESULT_OK when the page is left by back
 * or home.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.data.Permissions;
import com.velvovik.cloud.database.DatabaseContract.FileState;
import com.velvovik.cloud.fragmentitem.GalleryFragment;
import com.velvovik.cloud.fragmentitem.Mp3PreviewFragment;
import com.velvovik.cloud.fragmentitem.NotePreviewFragment;
import com.velvovik.cloud.fragmentitem.NotePreviewFragment2;
import com.velvovik.cloud.fragmentitem.OtherFileDetailFragment;
import com.velvovik.cloud.fragmentitem.PdfPreviewFragment;
import com.velvovik.cloud.fragmentitem.PreviewFragment;
import com.velvovik.cloud.fragmentitem.VideoPreviewFragment;
import com.velvovik.cloud.listener.OnPreviewListener;
import com.velvovik.cloud.manager.FileDataBaseManager;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class PreviewActivity extends ToolbarActivity {

    private SlidingUpPanelLayout slidingLayout;
    private SwitchCompat offlineSwitch;
    private TextView nameView, pathView, createView, sizeView, lastModifyView;
    private FrameLayout fragmentContainer;
    private FrameLayout headerLayout;
    /**
     * Mirrors the last state the panel reported; back and home read it to decide between
     * collapsing the panel and leaving.
     */
    private SlidingUpPanelLayout.PanelState panelState = SlidingUpPanelLayout.PanelState.COLLAPSED;
    /**
     * Set only in detail mode to the fragment just added; stays null in preview mode, so panel
     * changes are then not forwarded.
     */
    private OnPreviewListener callback;
    private FileItem2 fileData;

    /**
     * Set when the switch starts caching or removes a cached copy; saveResult turns it into
     * RESULT_OK.
     */
    private boolean hasChanged;
    /**
     * Comes from the "file_read" extra for non-image types or from setCanEdit. It gates turning
     * the switch on and decides whether onDestroy deletes the cached copy.
     */
    private boolean canEdit;
    private boolean detailMode;

    private String previewFileType;
    private boolean isTablet;
    /**
     * Pixel heights measured by the layout listener; both stay 0 until the first layout pass, so a
     * slide before then computes from zero.
     */
    private int collapsedHeight;
    private int expandedHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first, because disableDetailModeOnTablet and both layout branches read detailMode and
        // previewFileType; a missing "preview_file_type" extra makes the switch statements throw
        // NullPointerException.
        readIntent();
        disableDetailModeOnTablet();
        if (detailMode) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_filedetail);
            // Steps run in order: the lookups fill fields the next calls dereference. showFileInfo
            // also runs before setupOfflineSwitch, so its initial setChecked fires no listener and
            // opening the page neither downloads nor deletes anything.
            bindViews();
            setupSlidingPanel();
            showFileInfo(fileData);
            setupOfflineSwitch();
            setupLayoutListener();
        } else {
            switch (previewFileType) {
                case "image":
                    supportRequestWindowFeature(android.view.Window.FEATURE_ACTION_BAR_OVERLAY);
                    break;
                case "video":
                    break;
            }

            // Preview mode skips the view lookups, so slidingLayout, headerLayout and the info
            // views stay null; every later use of them sits behind detailMode.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.yk_activity_preview);
        }
        setSwipeGestureEnabled(false);
        showPreviewFragment();
        // For images canEdit keeps its current value, which is false unless setCanEdit was already
        // called.
        if (!previewFileType.equals("image")) {
            canEdit = getIntent().getBooleanExtra("file_read", false);
        }
    }

    private void disableDetailModeOnTablet() {
        isTablet = VelvovikConfig.isTablet(this);
        // tablets never use the detail layout
        if (detailMode && isTablet) {
            detailMode = false;
        }
    }

    private void bindViews() {
        offlineSwitch = (SwitchCompat) findViewById(R.id.file_detail_offline_switch);
        nameView = (TextView) findViewById(R.id.file_detail_name_tv);
        pathView = (TextView) findViewById(R.id.file_detail_path_tv);
        createView = (TextView) findViewById(R.id.file_detail_create_tv);
        sizeView = (TextView) findViewById(R.id.file_detail_size_tv);
        lastModifyView = (TextView) findViewById(R.id.file_detail_last_modify_tv);
        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        fragmentContainer = (FrameLayout) findViewById(R.id.file_detail_fragment_container);
        headerLayout = (FrameLayout) findViewById(R.id.file_detail_header_fl);
    }

    /**
     * Only copies extras into fields; fileData is null if "filedata" is absent, which showFileInfo
     * tolerates.
     */
    private void readIntent() {
        Intent intent = getIntent();
        previewFileType = intent.getStringExtra("preview_file_type");
        detailMode = intent.getBooleanExtra("file_detail", false);
        fileData = (FileItem2) intent.getParcelableExtra("filedata");
    }

    /**
     * Chooses the fragment by type. In detail mode it becomes the callback, the header gets a
     * per-type colour (none for "other") and it goes into the panel container; otherwise it goes
     * into fragment_holder. An unknown type adds nothing.
     */
    private void showPreviewFragment() {
        switch (previewFileType) {
            case "doc":
                PdfPreviewFragment docFragment = new PdfPreviewFragment();
                if (detailMode) {
                    setCallback(docFragment);
                    headerLayout.setBackgroundResource(R.color.activity_base_color);
                    getSupportFragmentManager().beginTransaction().replace(R.id.file_detail_fragment_container, docFragment).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, docFragment).commit();
                }
                break;
            case "image":
                // Image and video hide the divider in both modes.
                setDivideLineVisible(false);
                getSupportActionBar().setDisplayShowCustomEnabled(true);
                getSupportActionBar().setCustomView(R.layout.yk_gallery_title_view);
                GalleryFragment galleryFragment = new GalleryFragment();
                if (detailMode) {
                    setCallback(galleryFragment);
                    headerLayout.setBackgroundResource(R.color.color_0);
                    getSupportFragmentManager().beginTransaction().replace(R.id.file_detail_fragment_container, galleryFragment).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, galleryFragment).commit();
                }
                break;
            case "video":
                setDivideLineVisible(false);
                VideoPreviewFragment videoFragment = new VideoPreviewFragment();
                if (detailMode) {
                    setCallback(videoFragment);
                    headerLayout.setBackgroundResource(R.color.color_0);
                    getSupportFragmentManager().beginTransaction().replace(R.id.file_detail_fragment_container, videoFragment).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, new VideoPreviewFragment()).commit();
                }
                break;
            case "music":
                Mp3PreviewFragment musicFragment = new Mp3PreviewFragment();
                if (detailMode) {
                    setCallback(musicFragment);
                    headerLayout.setBackgroundResource(R.color.color_f);
                    getSupportFragmentManager().beginTransaction().replace(R.id.file_detail_fragment_container, musicFragment).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, new Mp3PreviewFragment()).commit();
                }
                break;
            case "gknote":
                NotePreviewFragment noteFragment = new NotePreviewFragment();
                if (detailMode) {
                    setCallback(noteFragment);
                    headerLayout.setBackgroundResource(R.color.color_f);
                    getSupportFragmentManager().beginTransaction().replace(R.id.file_detail_fragment_container, noteFragment).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, noteFragment).commit();
                }
                break;
            case "txt":
                NotePreviewFragment2 txtFragment = new NotePreviewFragment2();
                if (detailMode) {
                    setCallback(txtFragment);
                    headerLayout.setBackgroundResource(R.color.color_f);
                    getSupportFragmentManager().beginTransaction().replace(R.id.file_detail_fragment_container, txtFragment).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, txtFragment).commit();
                }
                break;
            case "other":
                OtherFileDetailFragment otherFragment = new OtherFileDetailFragment();
                if (detailMode) {
                    setCallback(otherFragment);
                    getSupportFragmentManager().beginTransaction().replace(R.id.file_detail_fragment_container, otherFragment).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, otherFragment).commit();
                }
                break;
        }
    }

    public void setCallback(OnPreviewListener callback) {
        this.callback = callback;
    }

    private void setupSlidingPanel() {
        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.file_detail_fragment_container);

                // grow the preview area along with the panel
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fragmentContainer.getLayoutParams();
                // Grows the container in step with the slide, reaching only 80% of the gap at full
                // offset. Example: collapsed 400, expanded 1600, offset 0.5 gives 400 + 1200 × 0.5
                // × 0.8 = 880; offset 1 gives 1360, after which EXPANDED switches to MATCH_PARENT.
                params.height = (int) (collapsedHeight + (expandedHeight - collapsedHeight) * slideOffset * 0.8);
                fragmentContainer.setLayoutParams(params);

            }

            @Override
            public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                panelState = newState;
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    // Once expanded the panel cannot be dragged; only back, home or
                    // setPanelCollapsed collapse it, and each of those re-enables touch.
                    slidingLayout.setTouchEnabled(false);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fragmentContainer.getLayoutParams();
                    params.height = FrameLayout.LayoutParams.MATCH_PARENT;
                    fragmentContainer.setLayoutParams(params);
                } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    slidingLayout.setTouchEnabled(true);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fragmentContainer.getLayoutParams();
                    // Restores the measured height and pins it to the bottom, undoing both the
                    // slide resizing and MATCH_PARENT.
                    params.height = collapsedHeight;
                    params.gravity = Gravity.BOTTOM;
                    fragmentContainer.setLayoutParams(params);
                } else if (newState == SlidingUpPanelLayout.PanelState.DRAGGING) {

                }

                // Forwarded for every state, including DRAGGING, after the container has been
                // resized.
                if (callback != null) {
                    callback.onPanelStateChanged(newState);
                }
            }
        });
    }

    private void setupLayoutListener() {
        ViewTreeObserver observer = fragmentContainer.getViewTreeObserver();
        // A dead observer cannot take listeners, so the heights then stay 0.
        if (!observer.isAlive())
            return;
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is never removed, but the zero checks fix each height at its first
                // nonzero measurement, so later layouts leave them unchanged.
                if (collapsedHeight == 0) {
                    collapsedHeight = fragmentContainer.getHeight();
                }
                if (expandedHeight == 0) {
                    // Full window height minus the title bar. Example: decor 1920 and title bar
                    // 144 give 1776.
                    expandedHeight = getWindow().getDecorView().getHeight() - getResources().getDimensionPixelOffset(R.dimen.title_bar_height);
                }
            }
        });
    }

    /**
     * Public so a fragment can show another file. refreshOfflineSwitch updates the switch without
     * firing its listener.
     */
    public void showFileInfo(FileItem2 file) {
        this.fileData = file;
        if (this.fileData != null) {
            String name = this.fileData.getFileName();
            nameView.setText(name);
            LibraryMember mountInfo = file.getMountInfo();
            long size = fileData.getFileSize();
            sizeView.setText(TextFormatter.formatFileSize(this, size));
            // Joins library name and parent path, then drops one trailing slash. Example: "Docs"
            // and "a/b/" give "Docs/a/b"; an empty parent path gives "Docs".
            String path = mountInfo.getLibraryName() + "/" + fileData.getParentPathWithSlash();
            if (path.endsWith("/")) {
                pathView.setText(path.substring(0, path.length() - 1));
            } else {
                pathView.setText(path);
            }

            Permissions permissions = file.getMountInfo().getProperties();
            String create, lastModify;
            // When the library hides members, only the times are shown; otherwise each time is
            // prefixed by the member name and two spaces.
            if (permissions != null && permissions.getHideMember()) {
                // Datelines are in seconds; multiplying by 1000L converts to milliseconds in long
                // arithmetic, so large values do not overflow int.
                create = TextFormatter.formatTime(fileData.getCreateDateline() * 1000L,
                        "yyyy-MM-dd HH:mm", PreviewActivity.this);
                lastModify = TextFormatter.formatTime(fileData.getLastDateline() * 1000L,
                        "yyyy-MM-dd HH:mm", PreviewActivity.this);
            } else {
                create = fileData.getCreateMemberName() + "  "
                        + TextFormatter.formatTime(fileData.getCreateDateline() * 1000L,
                        "yyyy-MM-dd HH:mm", PreviewActivity.this);
                lastModify = fileData.getLastMemberName() + "  "
                        + TextFormatter.formatTime(fileData.getLastDateline() * 1000L,
                        "yyyy-MM-dd HH:mm", PreviewActivity.this);
            }
            createView.setText(create);
            lastModifyView.setText(lastModify);
            refreshOfflineSwitch();
        }
    }

    private void setupOfflineSwitch() {
        offlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    if (canEdit) {
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.file_detail_fragment_container);
                        // A PDF fragment saves itself. Other fragments download only when no
                        // complete local copy exists, and only if they are PreviewFragments.
                        // hasChanged is set either way.
                        if (fragment instanceof PdfPreviewFragment) {
                            ((PdfPreviewFragment) fragment).saveOffline(fileData);
                        } else {
                            boolean isFileComplete = CloudUtils.isFileComplete(fileData.getFileHash(),
                                    fileData.getFileSize(), fileData.getFileName());
                            if (!isFileComplete) {
                                if (fragment instanceof PreviewFragment) {
                                    ((PreviewFragment) fragment).downloadWithDialog(fileData);
                                }
                            }
                        }
                        hasChanged = true;
                    } else {
                        ToastUtils.showToast(R.string.yk_no_right_to_operate);
                        // Unchecking fires this listener again with false; that branch deletes
                        // only a complete cached copy, so an uncached file is left alone.
                        offlineSwitch.setChecked(false);
                    }

                } else {
                    // Turning the switch off removes the complete local copy and marks the
                    // database row SYNCED; with no complete copy nothing changes.
                    boolean isFileComplete = CloudUtils.isFileComplete(fileData.getFileHash(),
                            fileData.getFileSize(), fileData.getFileName());
                    if (isFileComplete) {
                        String filePath = CloudUtils.getFilePath(fileData.getFileHash(), fileData.getFileName());
                        TextFormatter.deleteFile(filePath);
                        ToastUtils.showToast(R.string.sheet_cache_cancel);
                        FileDataBaseManager.getInstance().setFileStatus(fileData, FileState.SYNCED);
                        hasChanged = true;
                    }
                }
            }

        });
    }

    /**
     * Reflects cache state: checked exactly when a complete local copy exists for this hash, size
     * and name.
     */
    private void refreshOfflineSwitch() {
        offlineSwitch.setOnCheckedChangeListener(null);
        if (CloudUtils.isFileComplete(fileData.getFileHash(), fileData.getFileSize(),
                fileData.getFileName())) {
            offlineSwitch.setChecked(true);
        } else {
            offlineSwitch.setChecked(false);
        }
        setupOfflineSwitch();
    }

    /**
     * A programmatic change runs the checked-change listener just like a tap, including its
     * download or delete.
     */
    public void setOfflineChecked(boolean isChecked) {
        offlineSwitch.setChecked(isChecked);
    }


    public void setCanEdit(boolean saveRight) {
        this.canEdit = saveRight;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home in detail mode works like back, except that leaving while collapsed requires a
        // fragment in the panel container; states other than EXPANDED and COLLAPSED fall through
        // to the default handling.
        if (item.getItemId() == android.R.id.home && detailMode) {
            if (panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                slidingLayout.setTouchEnabled(true);
                return true;
            } else if (panelState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.file_detail_fragment_container);
                if (fragment != null) {
                    saveResult();
                    finish();
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True collapses and re-enables touch; false expands, and the state listener
     * then disables touch.
     */
    public void setPanelCollapsed(boolean collapsed) {
        if (collapsed) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            slidingLayout.setTouchEnabled(true);
        } else {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    private void saveResult() {
        // Without a change the result is left untouched; with one it is RESULT_OK with an empty
        // intent.
        if (this.hasChanged) {
            Intent intent = new Intent();
            this.setResult(RESULT_OK, intent);
        }
    }

    @Override
    public void onBackPressed() {
        if (detailMode) {
            if (panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                slidingLayout.setTouchEnabled(true);
            } else if (panelState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                saveResult();
                super.onBackPressed();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // In detail mode without edit rights, any complete cached copy is deleted when the
        // activity is destroyed, so viewing leaves no local file.
        if (!canEdit && detailMode) {
            boolean hasCache = CloudUtils.isFileComplete(fileData.getFileHash(), fileData.getFileSize(), fileData.getFileName());
            if (hasCache) {
                String filePath = CloudUtils.getFilePath(fileData.getFileHash(), fileData.getFileName());
                TextFormatter.deleteFile(filePath);
            }
        }
    }
}
