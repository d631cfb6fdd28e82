/*
 * Previews a cloud PDF inside a fragment. PreviewHelper either finds a cached copy, which opens at
 * once, or hands back a URL for downloadByUrl, or reports that the file is encrypted so a password
 * is asked for. Both the cached and the downloaded file go through copyAndOpen, which copies the
 * file to the PDF path on an AsyncTask and then opens it with MuPDFCore. A second core,
 * pageRenderer, renders the bitmaps for the thumbnail strip and the draggable page indicator,
 * while `document` drives the reader view and the page counts. Download progress and errors are
 * routed through a main-looper handler, and onDetach cancels the tasks, drops pending messages and
 * destroys both cores.
 */
package com.velvovik.cloud.fragmentitem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.artifex.mupdfdemo.FilePicker;
import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.ClientSettingData;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.file.FileMover;
import com.velvovik.cloud.helper.SourceConfig;
import com.velvovik.cloud.listener.OnPreviewListener;
import com.velvovik.cloud.manager.PreviewHelper;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class PdfPreviewFragment extends PreviewFragment implements View.OnClickListener, FilePicker.FilePickerSupport, PreviewFragment.DownloadListener, OnPreviewListener {
    /**
     * Values for msg.what on handler; PedocHandler's switch acts on the idle, download-error and
     * download-progress codes, and onDetach removes all four.
     */
    private static final int HANDLER_IDLE_TIMEOUT = 0;
    private static final int HANDLER_SHOW_DOWNLOAD_ERROR = 4;
    private static final int HANDLER_SHOW_DOWNLOAD_PROGRESS = 5;
    private static final int HANDLER_PAUSE_TIMEOUT = 6;

    private PreviewHelper fileLoader;
    private AsyncTask convertTask;
    /**
     * Read by onCreateOptionsMenu in detail mode to choose the visible menu items;
     * onPanelStateChanged updates it and then invalidates the menu.
     */
    private boolean panelCollapsed = true;
    /**
     * In detail mode, taps and drags on the reader change the bars only while this is EXPANDED.
     */
    public SlidingUpPanelLayout.PanelState panelState = SlidingUpPanelLayout.PanelState.COLLAPSED;

    private FrameLayout convertListLayout;
    private View positiveButton;

    private ImageView pageIndicatorImage;
    private LinearLayout thumbnailContainer;
    /**
     * pageSize is the thumbnail width in pixels, set in setupPageIndicator; thumbGap is the right
     * margin after each thumbnail and is part of every slot step.
     */
    private float pageSize, thumbGap = 8;
    /**
     * startOffset is the x of the first thumbnail slot, chosen to center the strip; pageStep is
     * the x distance per page that the strip's touch handler uses to turn a touch x into a page
     * index.
     */
    private float startOffset, pageStep;
    /**
     * One indicator x position per page, indexed by page number, so its length equals pageCount.
     */
    private float[] pageOffsets;
    /**
     * Width used to render the indicator bitmap; computePageOffsets keeps it equal to pageSize.
     */
    private float renderWidth;

    /**
     * bottomBarVisible makes showBottomBar and hideBottomBar animate only on a real change;
     * systemUiVisible is set by toggleFullScreen and lets onDocMotion enter full screen only once.
     */
    private boolean bottomBarVisible = true, systemUiVisible = true;

    /**
     * Core behind the reader view and every page count; replaced in openDocument, dropped when it
     * has zero pages, destroyed in onDetach.
     */
    private MuPDFCore document;
    /**
     * Second core opened on the same file, used only to draw thumbnail and indicator bitmaps.
     */
    private PageRenderer pageRenderer;
    private MuPDFReaderView readerView;
    private Toast pageToast;
    MuPDFPageAdapter pageAdapter;

    /**
     * Extra pixels added around the indicator bitmap; half of pageMarginX, 14 / 2 = 7 in integer
     * division, is subtracted from each offset so the indicator frames its thumbnail.
     */
    private int pageMarginX = 14, pageMarginY = 20;
    /**
     * Set when the handler receives HANDLER_IDLE_TIMEOUT; onPause schedules the pause message only
     * once this is true.
     */
    private boolean idleExpired;
    private int pageCount;
    private int currentPage;
    /**
     * Bound to the main looper, so messages posted from download callbacks update views on the UI
     * thread.
     */
    private final Handler handler = new PedocHandler(this);
    private View bottomActionBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.yk_fragment_preview_view_holder, container, false);
        rootView.findViewById(R.id.preview_mask).setAlpha(0.7f);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Detail mode starts with the thumbnail strip hidden and the bottom action bar shown, the
        // same state onPanelStateChanged sets for a collapsed panel.
        if (isDetailMode) {
            convertListLayout.setVisibility(View.INVISIBLE);
            bottomActionBar.setVisibility(View.VISIBLE);
        }
    }

    private void bindViews(View view) {
        pageIndicatorImage = (ImageView) view.findViewById(R.id.preview_scrollable_view);
        thumbnailContainer = (LinearLayout) view.findViewById(R.id.preview_thumb_ll);
        convertListLayout = (FrameLayout) view.findViewById(R.id.preview_convert_list_fl);
        bottomActionBar = view.findViewById(R.id.file_detail_action_bottom_ll);
    }

    @Override
    protected void showPreview() {
        // Cleared so an error from an earlier attempt does not stop showDocument from showing the
        // watermark code.
        hasError = false;
        String fileHash = fileData.getFileHash();
        fileLoader = new PreviewHelper(fileData.getFullPath(), fileHash, fileData.getMountId());
        fileLoader.previewAsync(new PreviewHelper.PreviewCallback() {
            @Override
            public boolean canPreview() {
                // needsDownload opens a cached copy itself and then returns false; it returns true
                // only when nothing is cached.
                return needsDownload();
            }

            @Override
            public void onUrl(String url) {
                // The download goes to the same cache path that needsDownload checks, so a
                // finished download is found directly on the next preview.
                downloadByUrl(url, VelvovikConfig.getPdfCacheDir(fileData.getFileHash()));
            }

            @Override
            public void onError(String information) {
                showError(information);
            }

            @Override
            public void onEncrypted() {
                // An empty path sends the password to the server socket rather than to a local
                // document; see the positive button below.
                showPasswordDialog("");
            }
        });

    }

    /**
     * With an empty path the password goes, encoded, over fileLoader's socket; with a path it is
     * checked against the already opened `document`, which is then shown.
     */
    private void showPasswordDialog(final String path) {
        View textEntryView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_edit_with_check, null, false);
        final EditText editText = (EditText) textEntryView.findViewById(R.id.dialog_edit);
        editText.setHint(getResources().getString(R.string.yk_preview_file_psw_edit_hint));
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        DialogBuilder builder = DialogBuilder.create(getActivity())
                .setTitle(getResources().getString(R.string.link_password_dialog_title))

                .setView(textEntryView);
        // Auto-dismiss is turned off and each button callback calls dialog.dismiss() itself; the
        // dismiss listener does nothing.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        }).setAutoDismiss(false);
        // Not cancelable, so the dialog closes only through its buttons.
        builder.setCancelable(false);
        builder.setOnNegativeListener(new DialogBuilder.ButtonCallback() {
            @Override
            public void onClick(DialogInterface dialog) {
                // Cancelling ends the preview: the password tip is shown as the error and
                // fileLoader is released.
                showErrorRes(R.string.yk_preview_file_psw_tip);
                fileLoader.release();
                dialog.dismiss();
            }
        }).setAutoDismiss(false);
        builder.setOnPositiveListener(new DialogBuilder.ButtonCallback() {
            @Override
            public void onClick(DialogInterface dialog) {
                String passwordString = editText.getText().toString();
                if (!TextUtils.isEmpty(path)) {
                    // A wrong password shows the tip, and the dialog is still dismissed below,
                    // because dismiss runs on both branches.
                    if (document.authenticatePassword(passwordString)) {
                        showDocument(path);
                    } else {
                        showErrorRes(R.string.yk_preview_file_psw_tip);
                    }
                } else {
                    // The password is encoded together with the file's full path before it is
                    // sent.
                    fileLoader.getSocket().send("password", TextFormatter.encodePassword(passwordString, fileData.getFullPath()));
                }

                dialog.dismiss();
            }
        });

        builder.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The action button is looked up only once the dialog is showing; it starts
                // disabled until text is entered.
                positiveButton = ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE);
                positiveButton.setEnabled(false);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The text is trimmed, so a password of only spaces keeps the button
                        // disabled.
                        positiveButton.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }
        });
        builder.build().show();
        // Opens the soft keyboard on the password field right after the dialog is shown.
        TextFormatter.showSoftInput(getActivity(), editText);
    }


    @Override
    public void onComplete(String filePath) {
        // A finished download is opened the same way as a cached copy.
        copyAndOpen(filePath);
    }

    /**
     * Keeps the file for offline use: it is downloaded, with the progress dialog, unless a
     * complete copy is already on the device.
     */
    public void saveOffline(FileItem2 file) {
        // The check uses the hash, the size and the name; a complete local copy means nothing is
        // downloaded.
        if (!CloudUtils.isFileComplete(file.getFileHash(), file.getFileSize(), file.getFileName())) {
            downloadWithDialog(file);
        }
    }


    @Override
    protected void showDownloadError() {
        // Posted through handler, so the error is shown on the main thread whichever thread
        // reports it.
        handler.sendEmptyMessage(HANDLER_SHOW_DOWNLOAD_ERROR);
    }


    @Override
    public void onProgress(int progress) {
        Message msg = new Message();
        msg.what = HANDLER_SHOW_DOWNLOAD_PROGRESS;
        // Progress is offset by 100 before it reaches both progress bars, e.g. 40 becomes 140 in
        // setProgress.
        msg.arg1 = 100 + progress;
        handler.sendMessage(msg);
    }


    /**
     * 本地已有缓存文件时直接打开并返回false，否则返回true
     */
    private boolean needsDownload() {
        // The cache path depends only on the file hash, so the same content under another name
        // reuses it.
        String path = VelvovikConfig.getPdfCacheDir(fileData.getFileHash());
        if (new File(path).exists()) {
            copyAndOpen(path);
            return false;
        }
        return true;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.yk_menu_doc_preview, menu);
        // In detail mode a collapsed panel hides the function item, and an expanded one shows it
        // and hides save-to-library. Otherwise previewType 2 hides the function item, 1 hides
        // share, and any other value hides save-to-library.
        if (isDetailMode) {
            if (panelCollapsed) {
                menu.findItem(R.id.menu_btn_function).setVisible(false);
            } else {
                menu.findItem(R.id.menu_btn_function).setVisible(true);
                menu.findItem(R.id.menu_btn_save_to_library).setVisible(false);
            }
        } else {
            if (previewType == 2) {
                menu.findItem(R.id.menu_btn_function).setVisible(false);
            } else if (previewType == 1) {
                menu.findItem(R.id.menu_btn_share).setVisible(false);
            } else {
                menu.findItem(R.id.menu_btn_save_to_library).setVisible(false);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item is handled here first; the return value is whatever the superclass gives.
        handleMenuItem(item);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Switches on whether the action bar is showing. Hiding it sets low-profile system UI, a
     * color_0 reader background and hidden bottom tabs; showing it restores all three. Nothing
     * happens outside an AppCompatActivity or without a support action bar.
     */
    public void toggleFullScreen() {
        if (getActivity() instanceof AppCompatActivity) {
            if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar.isShowing()) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    systemUiVisible = false;
                    readerView.setBackgroundColor(getResources().getColor(R.color.color_0));
                    setActionBarVisible(false);
                } else {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    systemUiVisible = true;
                    readerView.setBackgroundColor(getResources().getColor(R.color.activity_base_color));
                    setActionBarVisible(true);
                }
            }
        }
    }


    /**
     * Shows or hides the bottom action tabs together with the action bar. In detail mode this is
     * only reached with the panel expanded, where the tabs stay hidden.
     */
    private void setActionBarVisible(boolean visible) {
        if (!isDetailMode) {
            bottomActionBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void copyAndOpen(final String path) {
        // Returns early when the fragment is not attached, since getActivity would give no
        // activity here.
        if (!isAdded()) return;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        AppLog.logWarn("PreviewFragment", "local path:" + path);

        // Without previewActivity nothing is copied or opened.
        if (previewActivity != null) {
            previewActivity.runOnUiThread(new Runnable() {
                @SuppressLint("StaticFieldLeak")
                @Override
                public void run() {
                    // Destination for the copy, also derived from the hash; this is the file MuPDF
                    // opens.
                    final String pdfPath = VelvovikConfig.getPdfPath(fileData.getFileHash());

                    // The bar is indeterminate while the copy runs, and onPostExecute turns it
                    // back to determinate.
                    convertProgress.setIndeterminate(true);
                    convertTask = new AsyncTask<Void, Void, Object>() {
                        @Override
                        protected Object doInBackground(java.lang.Void... voids) {
                            // When FileMover declines to copy, nothing is copied, and
                            // onPostExecute still opens pdfPath.
                            if (!FileMover.getInstance().shouldCopy(path)) return null;

                            try {
                                FileMover.getInstance().copy(new File(path), new File(pdfPath));
                            } catch (IOException e) {
                                // A copy failure is reported with showError, yet onPostExecute
                                // still runs and tries to open pdfPath.
                                showError(e.getMessage());
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            super.onPostExecute(o);
                            convertProgress.setIndeterminate(false);

                            // Runs on the UI thread after the copy, so the document is opened only
                            // once the file is in place.
                            openDocument(pdfPath);
                        }
                    }.execute();
                }
            });

        }
    }


    /**
     * A password-protected file goes through the dialog first. showDocument runs only after
     * authentication succeeds. Open failures are logged and shown as an error.
     */
    private void openDocument(String path) {
        try {
            // The earlier core is destroyed before a new one is opened, so reopening never keeps
            // two native documents.
            if (document != null) {
                document.onDestroy();
                document = null;
            }
            // The constructor can throw for an unreadable file; the catch below logs the exception
            // and shows its message as the error.
            document = new MuPDFCore(getActivity(), path);

            if (document.needsPassword()) {
                showPasswordDialog(path);
            } else {
                showDocument(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError(e.getMessage());
        }
    }

    private void showDocument(String path) {
        // Outside detail mode the thumbnail strip appears now; in detail mode onPanelStateChanged
        // decides its visibility.
        if (!isDetailMode) {
            convertListLayout.setVisibility(View.VISIBLE);
        }

        try {
            // A failure here is only printed, and pageRenderer is left null.
            if (pageRenderer != null) {
                pageRenderer.onDestroy();
                pageRenderer = null;
            }
            pageRenderer = new PageRenderer(getActivity(), path);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A document with zero pages is destroyed, so no reader view is built for it.
        if (document != null && document.countPages() == 0) {
            document.onDestroy();
            document = null;
        }

        if (document == null || document.countPages() == 0 || document.countPages() == -1) {
            AppLog.logWarn("PreviewFragment", "Document Not Opening");
        }

        if (document != null) {
            // The reader view is built with the application context and reader options from
            // VelvovikConfig.
            readerView = new MuPDFReaderView(GKApplication.getInstance(), VelvovikConfig.getReaderOption(GKApplication.getInstance())) {
                @Override
                protected void onMoveToChild(final int i) {
                    // `document` can be null after onDetach, and then a move is ignored.
                    if (document == null) {
                        return;
                    }
                    super.onMoveToChild(i);
                    // Tracks the page the reader moved to, re-renders the indicator bitmap at
                    // renderWidth and places it at pageOffsets[i]; the toast is one-based, e.g. i
                    // = 0 of 12 pages shows "1/12".
                    currentPage = i;
                    Bitmap bitmap = pageRenderer.renderPage(renderWidth, -1, i);
                    if (bitmap != null) {
                        pageIndicatorImage.setImageBitmap(bitmap);
                        pageIndicatorImage.setX(pageOffsets[i]);

                        if (pageToast == null) {
                            pageToast = Toast.makeText(getActivity(), i + 1 + "/" + document.countPages(), Toast.LENGTH_SHORT);
                        } else {
                            pageToast.setText(i + 1 + "/" + document.countPages());
                        }
                        pageToast.show();
                    }
                }

                @Override
                protected void onTapMainDocArea() {
                    // In detail mode a tap with the panel not expanded changes nothing.
                    if (isDetailMode) {
                        if (panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                            if (!bottomBarVisible) {
                                showBottomBar();
                            } else {
                                hideBottomBar();
                            }
                            toggleFullScreen();
                        }
                    } else {
                        if (!bottomBarVisible) {
                            showBottomBar();
                        } else {
                            hideBottomBar();
                        }
                        toggleFullScreen();
                    }
                }

                @Override
                protected void onDocMotion() {
                    // Any motion hides the bottom bar and enters full screen once, since
                    // systemUiVisible is false after the first toggle.
                    if (isDetailMode) {
                        if (panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                            hideBottomBar();
                            if (systemUiVisible) {
                                toggleFullScreen();
                            }
                        }
                    } else {
                        hideBottomBar();
                        if (systemUiVisible) {
                            toggleFullScreen();
                        }
                    }
                }
            };
            // The adapter gets a file picker whose performPickFor does nothing.
            pageAdapter = new MuPDFPageAdapter(getActivity(), new FilePicker.FilePickerSupport() {
                @Override
                public void performPickFor(FilePicker fragment) {

                }
            }, document);
            readerView.setAdapter(pageAdapter);

            // Whatever the content layout held before, such as an earlier reader, is removed
            // first.
            RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.preview_convert_content_ll);
            layout.removeAllViews();
            layout.addView(readerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // Has to run after `document` and pageRenderer exist, since it reads the page count
            // and renders page 0.
            setupPageIndicator();

            // The watermark text shows when the client setting turns watermarks on. Otherwise it
            // shows only when canRead is false and no error has been shown.
            ClientSettingData clientSettingData = SourceConfig.getInstance().readConfig();
            if (clientSettingData != null && clientSettingData.isWatermark()) {
                showErrorCode(fileData.getMountId());

            } else if (!canRead) {
                if (!hasError) {
                    showErrorCode(fileData.getMountId());
                }
            }
        }
    }

    /**
     * 计算缩略图尺寸并设置页码指示图：preview_scrollable_view
     */
    private void setupPageIndicator() {
        //获取屏幕宽度和高度
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // Screen size in pixels, used to size and center the strip.
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;
        // Cached for the strip's touch handler and for onConfigurationChanged.
        pageCount = document.countPages();
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape fits 10 thumbnails plus gaps into the screen height, e.g. height 1080
            // gives (1080 - 80) / 10 = 100, and lays out up to 16 slots. Portrait does the same
            // with the width and 10 slots. Any other orientation keeps the previous sizes and
            // offsets.
            pageSize = (height - thumbGap * 10) / 10;
            computePageOffsets(width, 16);
        } else if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            pageSize = (width - thumbGap * 10) / 10;
            computePageOffsets(width, 10);
        }


        // Height -1 makes renderPage fit the page to pageSize in width; a null bitmap leaves the
        // indicator and touch handler unset.
        Bitmap bitmap = pageRenderer.renderPage(pageSize, -1, 0);
        if (bitmap != null) {
            int pageImageHeight = bitmap.getHeight();
            int pageImageWidth = bitmap.getWidth();
            // The indicator is the bitmap size plus the margins and is centered vertically in its
            // frame.
            final FrameLayout.LayoutParams previewImageParams = new FrameLayout.LayoutParams(pageImageWidth + pageMarginX, pageImageHeight + pageMarginY, Gravity.CENTER_VERTICAL);
            pageIndicatorImage.setLayoutParams(previewImageParams);

            pageIndicatorImage.setImageBitmap(bitmap);
            pageIndicatorImage.setX(pageOffsets[0]);

            // DOWN and MOVE map x to a page, move the indicator and show a toast; UP re-renders
            // the indicator and moves the reader to that page.
            thumbnailContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {
                        // E.g. startOffset 40, pageStep 108 and x 300 give pos 260 and page index
                        // 2. The int cast truncates toward zero, so a touch less than one step
                        // left of startOffset still gives 0.
                        float pos = event.getX() - startOffset;
                        int pageIndex = (int) (pos / pageStep);
                        if (pageIndex >= 0 && pageIndex < pageCount) {
                            currentPage = pageIndex;
                            pageIndicatorImage.setX(pageOffsets[pageIndex]);

                            if (pageToast == null) {
                                pageToast = Toast.makeText(getActivity(), currentPage + 1 + "/" + pageCount, Toast.LENGTH_SHORT);
                            } else {
                                pageToast.setText(currentPage + 1 + "/" + pageCount);
                            }
                            pageToast.show();
                        } else if (pageIndex >= pageCount) {
                            currentPage = pageCount - 1;
                        } else {
                            currentPage = 0;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        float pos = event.getX() - startOffset;
                        int pageIndex = (int) (pos / pageStep);
                        if (pageIndex > pageCount) {
                            pageIndicatorImage.setX(pageOffsets[pageCount - 1]);
                        } else if (pageIndex <= 0) {
                            pageIndicatorImage.setX(pageOffsets[0]);
                        } else if (pageIndex >= 0 && pageIndex < pageCount) {
                            pageIndicatorImage.setX(pageOffsets[pageIndex]);
                        }
                        // Renders currentPage, which the last DOWN or MOVE set, already clamped to
                        // a valid page.
                        pageIndicatorImage.setImageBitmap(pageRenderer.renderPage(renderWidth, -1, currentPage));

                        // The reader jumps to pageIndex clamped to 0 through countPages() - 1.
                        if (pageIndex >= document.countPages()) {
                            readerView.setDisplayedViewIndex(document.countPages() - 1);
                        } else if (pageIndex < 0) {
                            readerView.setDisplayedViewIndex(0);
                        } else {
                            readerView.setDisplayedViewIndex(pageIndex);
                        }
                    }
                    // Consuming every event keeps MOVE and UP coming to this listener after DOWN.
                    return true;
                }
            });
        }
    }


    private void showBottomBar() {
        if (!bottomBarVisible) {
            // The flag changes before the animation starts, so repeated calls during the 200 ms
            // slide do nothing.
            bottomBarVisible = true;
            // Slides up from one full bar height below into place; the bar is made visible as the
            // animation starts.
            Animation translate = new TranslateAnimation(0, 0, convertListLayout.getHeight(), 0);
            translate.setDuration(200);
            translate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    convertListLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            convertListLayout.startAnimation(translate);
        }

    }


    private void hideBottomBar() {
        if (bottomBarVisible) {
            bottomBarVisible = false;
            // Slides down by its own height and becomes INVISIBLE only when the animation ends.
            Animation translate = new TranslateAnimation(0, 0, 0, convertListLayout.getHeight());
            translate.setDuration(200);
            translate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    convertListLayout.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            convertListLayout.startAnimation(translate);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //获取屏幕宽度和高度
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;

        // Nothing is moved for no pages or a single page.
        if (pageCount <= 1) return;


        // This centers at most 10 slots, and computePageOffsets then recomputes startOffset with
        // the slot count of the new orientation.
        if (pageCount < 10) {
            startOffset = (width - (pageSize + thumbGap) * pageCount) / 2.0f;
        } else {
            startOffset = (width - (pageSize + thumbGap) * 10) / 2.0f;
        }

        // pageSize is not recomputed here, so thumbnails keep the size from setupPageIndicator
        // while landscape uses 16 slots and portrait 10.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            computePageOffsets(width, 16);
            if (pageOffsets.length >= 0) {
                // The indicator goes to currentPage, or to the last page if currentPage is past
                // the end.
                if (currentPage < pageCount) {
                    pageIndicatorImage.setX(pageOffsets[currentPage]);
                } else {
                    pageIndicatorImage.setX(pageOffsets[pageCount - 1]);
                }
            }
        }
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            computePageOffsets(width, 10);
            if (pageOffsets.length >= 0) {
                if (currentPage < pageCount) {
                    pageIndicatorImage.setX(pageOffsets[currentPage]);
                } else {
                    pageIndicatorImage.setX(pageOffsets[pageCount - 1]);
                }
            }
        }
    }

    /**
     * 重新计算偏移量
     */
    private void computePageOffsets(int width, int numPages) {

        renderWidth = pageSize;

        // Centers min(pageCount, numPages) slots, e.g. width 1080, pageSize 100, gap 8 and 5 pages
        // give (1080 - 540) / 2 = 270.
        if (pageCount < numPages) {
            startOffset = (width - (pageSize + thumbGap) * pageCount) / 2.0f;
        } else {
            startOffset = (width - (pageSize + thumbGap) * numPages) / 2.0f;
        }

        pageOffsets = new float[pageCount];
        // With no more pages than slots, each page has its own slot: offset = startOffset + 108 *
        // i - 7, clamped at 0, so page 1 in the example above sits at 371.
        if (pageCount <= numPages) {
            pageStep = pageSize + thumbGap;
            for (int i = 0, l = pageOffsets.length; i < l; i++) {
                float off = startOffset + (pageSize + thumbGap) * i - (pageMarginX / 2);
                if (off < 0) {
                    off = 0;
                }
                pageOffsets[i] = off;
            }
        } else {
            // With more pages than slots, all pages share the strip width minus one thumbnail.
            // E.g. width 1080, 10 slots and 25 pages give startOffset 0 and pageStep 980 / 25 =
            // 39.2. Offsets are capped at 1080 - 0 - 100 - 14 = 966, and the last page is always
            // placed at that cap.
            pageStep = (width - startOffset * 2 - pageSize) / pageCount;
            for (int i = 0, l = pageCount; i < l; i++) {
                float off = startOffset + pageStep * i - (pageMarginX / 2);
                if (off < 0) {
                    off = 0;
                }
                if (off > width - startOffset - pageSize - pageMarginX || i == pageCount - 1) {
                    pageOffsets[i] = width - startOffset - pageSize - pageMarginX;
                } else {
                    pageOffsets[i] = off;
                }

            }
        }

        // Thumbnails are rebuilt whenever the offsets change, so the strip always matches the slot
        // count.
        buildThumbnails(numPages);

    }

    private void buildThumbnails(int numPages) {
        // Earlier thumbnails, e.g. from the other orientation, are cleared before rebuilding.
        if (thumbnailContainer.getChildCount() > 0) {
            thumbnailContainer.removeAllViews();
        }

        if (pageCount <= numPages) {
            // One thumbnail per page; a page whose bitmap is null gets no view, so the following
            // thumbnails move left.
            for (int i = 0; i < pageCount; i++) {
                ImageView imageView = new ImageView(getActivity());
                LinearLayout.LayoutParams pageParams = new LinearLayout.LayoutParams((int) pageSize, LinearLayout.LayoutParams.MATCH_PARENT);
                pageParams.setMargins(0, 0, (int) thumbGap, 0);
                Bitmap bitmap = pageRenderer.renderPage(pageSize, -1, i);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    thumbnailContainer.addView(imageView, pageParams);
                }

            }
        } else {
            // Samples pages with integer spacing, e.g. 25 pages and 10 slots give a step of 2 and
            // pages 0, 2, ... 16, with the last slot forced to page 24. This local pageStep hides
            // the field of the same name.
            int pageStep = pageCount / numPages;
            int[] pageIndex = new int[numPages];
            for (int i = 0; i < numPages; i++) {
                int index = pageStep * i + 0;
                // The final slot is forced to the last page rather than index, so the row ends at
                // the document's end.
                if (index > pageCount || i == numPages - 1) {
                    pageIndex[i] = pageCount - 1;
                } else {
                    pageIndex[i] = index;
                }

            }

            for (int i = 0; i < pageIndex.length; i++) {
                ImageView imageView = new ImageView(getActivity());
                LinearLayout.LayoutParams pageParams = new LinearLayout.LayoutParams((int) pageSize, LinearLayout.LayoutParams.MATCH_PARENT);
                pageParams.setMargins(0, 0, (int) thumbGap, 0);
                Bitmap bitmap = pageRenderer.renderPage(pageSize, -1, pageIndex[i]);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    thumbnailContainer.addView(imageView, pageParams);
                }
            }
        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public void onPanelStateChanged(SlidingUpPanelLayout.PanelState state) {
        // Collapsed: action bar tabs shown, strip hidden, detail progress shown unless an error is
        // showing, system UI restored and the reader re-laid out. Expanded does the reverse with
        // the info view shown.
        if (state == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            bottomActionBar.setVisibility(View.VISIBLE);
            convertListLayout.setVisibility(View.INVISIBLE);

            if (!hasError) {
                detailProgressLayout.setVisibility(View.VISIBLE);
                infoView.setVisibility(View.GONE);
            }
            panelState = state;
            showSystemUi();
            if (readerView != null) {
                readerView.refresh(true);
            }
            panelCollapsed = true;
            // Rebuilding the menu makes onCreateOptionsMenu read the new panelCollapsed value.
            previewActivity.supportInvalidateOptionsMenu();
        } else if (state == SlidingUpPanelLayout.PanelState.EXPANDED) {
            bottomActionBar.setVisibility(View.INVISIBLE);
            convertListLayout.setVisibility(View.VISIBLE);
            detailProgressLayout.setVisibility(View.GONE);
            infoView.setVisibility(View.VISIBLE);
            panelState = state;
            if (readerView != null) {
                readerView.refresh(true);
            }
            panelCollapsed = false;
            previewActivity.supportInvalidateOptionsMenu();
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        super.onDestroy();
        // task is the superclass download task; it and the copy task are cancelled so neither
        // opens a document after detach.
        if (task != null) {
            task.cancel(true);
        }
        if (convertTask != null) {
            convertTask.cancel(true);
        }

        // Pending messages are dropped so the handler does not update a detached fragment's views.
        handler.removeMessages(HANDLER_IDLE_TIMEOUT);
        handler.removeMessages(HANDLER_SHOW_DOWNLOAD_ERROR);
        handler.removeMessages(HANDLER_SHOW_DOWNLOAD_PROGRESS);
        handler.removeMessages(HANDLER_PAUSE_TIMEOUT);
        // Both native cores are freed and cleared; onMoveToChild checks for a null document.
        if (document != null) {
            document.onDestroy();
            document = null;
        }
        if (pageRenderer != null) {
            pageRenderer.onDestroy();
            pageRenderer = null;
        }
        cancelled = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The pause message is scheduled 20 seconds out, and only after the idle timeout has
        // fired.
        if (idleExpired) {
            handler.sendEmptyMessageDelayed(HANDLER_PAUSE_TIMEOUT, 20000L);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the page toast so a page number does not stay on screen after the fragment
        // stops.
        if (pageToast != null) {
            pageToast.cancel();
        }
    }

    private void showSystemUi() {
        if (!isAdded()) {
            return;
        }
        // Does nothing when the action bar is already showing; otherwise restores the system UI,
        // the action bar and the reader background.
        if (!((AppCompatActivity) getActivity()).getSupportActionBar().isShowing()) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
            readerView.setBackgroundColor(getResources().getColor(R.color.activity_base_color));
        }
    }

    @Override
    protected long getSizeLimit() {
        // 100 MiB, i.e. 100 * 1024 * 1024 = 104,857,600 bytes, reported to PreviewFragment.
        return 100 * 1024 * 1024;
    }


    @Override
    public void performPickFor(FilePicker filePicker) {
    }

    /**
     * Subclass of MuPDFCore that adds whole-page bitmap rendering for thumbnails and the
     * indicator.
     */
    class PageRenderer extends MuPDFCore {

        public PageRenderer(Context context, String fileName) throws Exception {
            super(context, fileName);
        }

        /**
         * Scales the page by max(width / pageWidth, height / pageHeight); with height -1 the
         * second ratio is negative, so width decides. E.g. a 612 x 792 page at width 100 becomes
         * 100 x 129. It returns null when either dimension truncates to 0 or less.
         */
        public Bitmap renderPage(float width, int height, int pageIndex) {

            PointF pgSize;
            pgSize = getPageSize(pageIndex);
            float wZoom = Math.max(width / pgSize.x, height / pgSize.y);
            Point patchViewSize = new Point((int) (pgSize.x * wZoom), (int) (pgSize.y * wZoom));

            if (patchViewSize.x > 0 && patchViewSize.y > 0) {
                Bitmap createBmp = Bitmap.createBitmap(patchViewSize.x, patchViewSize.y, Bitmap.Config.ARGB_8888);
                // Draws the whole page as one patch covering the full bitmap, with a fresh cookie
                // for every call.
                drawPage(createBmp, pageIndex, patchViewSize.x, patchViewSize.y, 0, 0, patchViewSize.x, patchViewSize.y, new MuPDFCore.Cookie());
                return createBmp;
            } else {
                return null;
            }
        }

    }

    /**
     * Holds the fragment weakly so queued messages do not keep it alive; a message that arrives
     * after the fragment is collected is ignored.
     */
    private static class PedocHandler extends Handler {
        private final WeakReference<PdfPreviewFragment> fragmentWeakReference;

        PedocHandler(PdfPreviewFragment fragment) {
            super(Looper.getMainLooper());
            fragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            PdfPreviewFragment fragment = fragmentWeakReference.get();
            if (fragment != null) {
                switch (msg.what) {
                    case HANDLER_IDLE_TIMEOUT:
                        fragment.idleExpired = true;
                        break;
                    case HANDLER_SHOW_DOWNLOAD_ERROR:
                        fragment.showErrorRes(R.string.tip_preview_file_download_failed);
                        break;
                    case HANDLER_SHOW_DOWNLOAD_PROGRESS:
                        // Switches the bars to determinate and applies the offset value from
                        // onProgress; detailProgress is updated only when it exists.
                        fragment.convertProgress.setIndeterminate(false);
                        fragment.convertProgress.setProgress(msg.arg1);
                        if (fragment.detailProgress != null) {
                            fragment.detailProgress.setIndeterminate(false);
                            fragment.detailProgress.setProgress(msg.arg1);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }


}
