/*
 * Previews a note file: the file is taken from the local cache or downloaded, copied to a
 * temporary path, unzipped, and its index.html is shown in a WebView. showPreview either calls
 * onComplete at once or leaves the download to the superclass, which reports back through
 * onUrlReady, onProgress and onComplete. onComplete shows a loading view and starts
 * convertDocument, and the conversion result swaps in the WebView and adds a watermark when
 * needed. Menu contents depend on the detail mode, the preview type and the panel state tracked in
 * isCollapsed.
 */
package com.velvovik.cloud.fragmentitem;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.ClientSettingData;
import com.velvovik.cloud.helper.SourceConfig;
import com.velvovik.cloud.listener.OnPreviewListener;
import com.velvovik.cloud.util.CacheStorage;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.library.callback.ActionCallback;
import com.velvovik.library.exception.DownloadException;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.FileUtils;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.webview.JsBridge;
import com.velvovik.library.webview.WebViewFactory;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.IOException;

public class NotePreviewFragment extends PreviewFragment implements PreviewFragment.DownloadListener, PreviewFragment.UrlListener, OnPreviewListener, JsBridge.JsMessageListener {

    /**
     * Extracted HTML kept between conversion and showWebView.
     */
    private String htmlContent = "";
    private Uri previewUri;
    /**
     * Conversion task and download task; both are cancelled in onDetach.
     */
    private AsyncTask loadTask;
    private AsyncTask downloadTask;
    private View bottomLayout;
    private WebView webView;
    private int mountId;
    /**
     * Tracks the sliding panel. It starts collapsed and is updated only by onPanelStateChanged,
     * which then rebuilds the menu.
     */
    private boolean isCollapsed = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.yk_fragment_preview_view_holder, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isDetailMode) {
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    private void initViews(View rootView) {
        bottomLayout = rootView.findViewById(R.id.file_detail_action_bottom_ll);
    }

    @Override
    protected void showPreview() {
        mountId = fileData.getMountId();
        String filePath = VelvovikConfig.getCacheSubdir(this.fileData.getFullPath());
        // A cached copy skips the download; otherwise the superclass fetches the file and later
        // calls onComplete with the path.
        if (new File(filePath).exists()) {
            onComplete(filePath);
        } else {
            requestPreviewUrl();
        }
    }

    @Override
    public void onComplete(final String filePath) {
        // Runs on the UI thread because onComplete can be called from a download thread.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoadingView();
                String tempPath = VelvovikConfig.getLibraryFilePath(fileData.getFileHash(), fileData.getFileName());
                try {
                    // A copy failure is only logged. Conversion still runs on tempPath, and a
                    // failed read there ends in showConvertError.
                    CloudUtils.copyFromCache(tempPath, fileData.getFullPath(), fileData.getFileSize());
                } catch (DownloadException exception) {
                    AppLog.logError("GKNotePreviewFragment", "copy open temp exception:" + exception.getMessage());
                }

                previewUri = Uri.parse("file://" + tempPath);
                // The activity title is the temp file's last path segment.
                String title = previewUri.getLastPathSegment();
                getActivity().setTitle(title);
                convertDocument(new ActionCallback() {
                    @Override
                    public void onFinish() {
                        getActivity().supportInvalidateOptionsMenu();
                    }
                });
            }
        });
    }

    @SuppressLint("StaticFieldLeak")
    private void convertDocument(final ActionCallback callback) {
        loadTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return convertInBackground((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onConvertFinished((String) result);
            }

            // the note is a zip archive; unpack it and read its index.html
            protected String convertInBackground(Void... params) {
                // The archive is unpacked into the shared temp directory, from which an earlier
                // note's index.html is removed first. A failed unzip returns null, which shows the
                // conversion error.
                String unzipDir = CacheStorage.getTempDir();
                new File(unzipDir, "index.html").delete();
                try {
                    TextFormatter.unzip(previewUri.getPath(), unzipDir);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                return FileUtils.readFile(unzipDir + File.separator + "index.html", "UTF-8");
            }

            protected void onConvertFinished(String html) {
                super.onPostExecute(html);
                // A null html, from a missing or unreadable index.html, shows the error instead of
                // the WebView, and the callback is then not run.
                if (html != null) {
                    htmlContent = html;
                    showWebView();
                    ClientSettingData config = SourceConfig.getInstance().readConfig();
                    // A watermark is drawn whenever the client config enables it. Otherwise one is
                    // drawn only for a file that cannot be read and has no error.
                    if (config != null && config.isWatermark()) {
                        showErrorCode(fileData.getMountId());
                    } else {
                        if (!canRead && !hasError) {
                            showErrorCode(fileData.getMountId());
                        }
                    }
                    // Menu invalidation runs here through the callback and again just below, in
                    // both branches.
                    callback.onFinish();
                } else {
                    showConvertError();
                }
                getActivity().supportInvalidateOptionsMenu();
            }
        }.execute(new Void[0]);
    }

    private void showConvertError() {
        showErrorRes(R.string.tip_download_occur_error);
    }

    private void showLoadingView() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        RelativeLayout relativeLayout = (RelativeLayout) getView().findViewById(R.id.preview_convert_content_ll);
        // Clears any earlier content so only the loading view is shown while conversion runs.
        relativeLayout.removeAllViews();
        inflater.inflate(R.layout.loading_view, relativeLayout);
    }

    private void showWebView() {
        View view = WebViewFactory.createWebView(getActivity(), this);
        webView = (WebView) view.findViewById(R.id.webview);
        RelativeLayout relativeLayout = (RelativeLayout) getView().findViewById(R.id.preview_convert_content_ll);
        relativeLayout.removeAllViews();
        // The created view replaces the loading view in the same container.
        relativeLayout.addView(view, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // JavaScript stays off for the note HTML.
        webView.getSettings().setJavaScriptEnabled(false);
        // Later zoom settings override the earlier ones, so built-in zoom with visible controls is
        // what takes effect.
        webView.getSettings().setDisplayZoomControls(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDefaultFontSize(getResources().getDimensionPixelSize(R.dimen.text_medium));
        // The asset base URL makes relative references in the note HTML resolve against the app's
        // bundled ueditor assets.
        webView.loadDataWithBaseURL("file:///android_asset/ueditor/", htmlContent, "text/html", "utf-8", null);
        if (!canRead && !hasError) {
            // For a file that cannot be read, the long-click is consumed so the WebView's own
            // long-press handling does not run.
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.yk_menu_gknote_preview, menu);
        if (isDetailMode) {
            // In detail mode, the function item shows only while the panel is expanded, and the
            // save-to-library item is then hidden.
            if (isCollapsed) {
                menu.findItem(R.id.menu_btn_function).setVisible(false);

            } else {
                menu.findItem(R.id.menu_btn_function).setVisible(true);
                menu.findItem(R.id.menu_btn_save_to_library).setVisible(false);
            }
        } else {
            // Outside detail mode, previewType picks the hidden item: 2 hides function, 1 hides
            // share, and any other value hides save-to-library.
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
        handleMenuItem(item);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
    }

    @Override
    protected long getSizeLimit() {
        // 10485760 is 10 × 1024 × 1024.
        return 10485760;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }


    @Override
    public void onProgress(final int progress) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                convertProgress.setIndeterminate(false);
                // The reported value is doubled before display, so 25 sets the bar to 50.
                convertProgress.setProgress(progress * 2);
            }
        });
    }

    @Override
    public void onUrlReady(final String url) {
        // The file is downloaded off the UI thread into the same cache path showPreview checks, so
        // a later preview finds it.
        downloadTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void[] params) {
                return downloadInBackground(params);
            }

            protected Object downloadInBackground(Void... voids) {
                downloadByUrl(url, VelvovikConfig.getCacheSubdir(fileData.getFullPath()));
                return null;
            }
        }.execute();
    }

    @Override
    public void onPanelStateChanged(SlidingUpPanelLayout.PanelState newState) {
        // Collapsing fades the bottom action bar back in and, unless an error is shown, swaps the
        // info view for the progress layout.
        if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            bottomLayout.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
            bottomLayout.setVisibility(View.VISIBLE);

            if (!hasError) {
                detailProgressLayout.setVisibility(View.VISIBLE);
                infoView.setVisibility(View.GONE);
            }
            isCollapsed = true;
            getActivity().supportInvalidateOptionsMenu();
        } else if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            bottomLayout.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
            // INVISIBLE keeps the bar's space in the layout while it is hidden under the expanded
            // panel.
            bottomLayout.setVisibility(View.INVISIBLE);
            isCollapsed = false;
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onMessage(String msg) {
    }
}
