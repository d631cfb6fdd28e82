/*
 * Previews a text-based note as plain text, HTML or rendered Markdown. showPreview looks for a
 * cached download under the file hash: if one exists it goes straight to onComplete, otherwise it
 * asks for a preview URL, and onUrlReady downloads into that same cache path. onComplete copies
 * the cached file to a local path, then runs a background task that works out canRead and canEdit
 * (when the note is online) and reads the raw bytes and detects their charset. The result step
 * picks a TextView or a WebView by MIME type and decodes the bytes. contentBytes and charsetName
 * are kept so the charset menu can decode the note again, and panelCollapsed and contentLoaded
 * decide which menu items appear.
 */
package com.velvovik.cloud.fragmentitem;

import android.net.Uri;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovik.cloud.AppConstants;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.helper.SourceConfig;
import com.velvovik.cloud.data.ClientSettingData;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.FileListResult;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.manager.FileDataBaseManager;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.listener.OnPreviewListener;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.exception.DownloadException;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.CharsetDetector;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.webview.WebViewFactory;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class NotePreviewFragment2 extends PreviewFragment implements
        PreviewFragment.DownloadListener, PreviewFragment.UrlListener,
        OnPreviewListener {
    /**
     * Fallback charset used when detection finds nothing, and the fixed charset for the Markdown
     * template and page.
     */
    private static final String DEFAULT_CHARSET = "GBK";

    private WebView webView;
    private TextView plainTextView;

    /**
     * Charset picked by detection, or GBK when detection fails; the Auto menu item switches back
     * to it.
     */
    private String defaultCharset = "GBK";
    /**
     * Charset the current text was decoded with; set in the background task and changed by the
     * charset menu items.
     */
    private String charsetName;

    private AsyncTask loadTask;
    private AsyncTask convertTask;

    private String fileName;
    private String parentPath;
    private View contentView;
    private boolean contentLoaded;
    /**
     * Raw file bytes, kept so a charset change decodes them again without reading the file a
     * second time; null until loading finishes.
     */
    private byte[] contentBytes;
    /**
     * Markdown HTML template, read from assets the first time it is needed and reused after that.
     */
    private String markdownTemplate = "";
    private View bottomActionView;
    /**
     * Value from AppConstants.TaskIds for the preview type; only 0 and 1 change how permissions
     * are worked out in the background task.
     */
    private int fileSource;
    /**
     * Starts as true, so in detail mode the function menu button stays hidden until the panel is
     * expanded.
     */
    private boolean panelCollapsed = true;
    private String localPath;
    private int mountId;
    private Uri fileUri;
    /**
     * Taken from canRead when the preview starts; when true, the background task skips every
     * permission lookup.
     */
    private boolean isOffline;
    private boolean canEdit;


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.yk_fragment_preview_view_holder, viewGroup, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (isDetailMode) {
            bottomActionView.setVisibility(View.VISIBLE);
        }
    }

    private void bindViews(View rootView) {
        bottomActionView = rootView.findViewById(R.id.file_detail_action_bottom_ll);
    }

    @Override
    protected long getSizeLimit() {
        // 10485760 bytes is 10 × 1024 × 1024, a limit of 10 MiB for previewing notes.
        return 10485760L;
    }

    @Override
    protected void showPreview() {
        mountId = fileData.getMountId();
        parentPath = fileData.getParentPathWithSlash();

        // isOffline is fixed here from the value canRead has at this point, before the background
        // task may change canRead.
        isOffline = !canRead;
        fileSource = AppConstants.TaskIds.get(previewType);
        fileName = fileData.getFileName();
        previewActivity.setTitle(fileName);

        // The cache path depends only on the file hash, so a note with the same content downloaded
        // before is shown with no new download.
        String cachePath = VelvovikConfig.getCacheSubdir(fileData.getFileHash());
        File file = new File(cachePath);
        if (file.exists()) {
            onComplete(cachePath);
        } else {
            requestPreviewUrl();
        }

    }

    private void showLoadingView() {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();

        RelativeLayout convertContent = (RelativeLayout) getView().findViewById(R.id.preview_convert_content_ll);
        // Clearing the container first means the loading view replaces whatever content view was
        // shown before.
        convertContent.removeAllViews();
        layoutInflater.inflate(R.layout.loading_view, convertContent);
    }

    //显示webview
    private void showWebView() {
        // The factory's view must contain a child with id webview, because every later WebView
        // call goes through that child.
        contentView = WebViewFactory.createWebView(getActivity(), null);
        webView = (WebView) contentView.findViewById(R.id.webview);

        RelativeLayout convertContent = (RelativeLayout) getView().findViewById(R.id.preview_convert_content_ll);
        convertContent.removeAllViews();
        convertContent.addView(contentView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    }

    private void showPlainTextView() {
        contentView = LayoutInflater.from(getActivity()).inflate(R.layout.activity_note_plain_text, null);

        RelativeLayout convertContent = (RelativeLayout) getView().findViewById(R.id.preview_convert_content_ll);
        convertContent.removeAllViews();
        convertContent.addView(contentView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // This lookup goes through getView(), so it only finds the text view because contentView
        // was added to the container on the line before.
        plainTextView = (TextView) getView().findViewById(R.id.note_plain_text_tv);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.yk_menu_note_preview, menu);

        if (isDetailMode) {
            // In detail mode, while the panel is collapsed only the function button is hidden.
            // Once the panel is expanded the function button shows unless there was an error, the
            // charset submenu is hidden for Markdown files, and the current charset is ticked.
            if (panelCollapsed) {
                menu.findItem(R.id.menu_btn_function).setVisible(false);
            } else {
                menu.findItem(R.id.menu_btn_function).setVisible(!hasError);

                menu.findItem(R.id.menu_btn_change_code).setVisible(!isMarkdownFile(localPath));

                if (!TextUtils.isEmpty(charsetName)) {
                    switch (charsetName){
                        case "UTF-8":
                            menu.findItem(R.id.menu_code_utf8).setChecked(true);
                            break;
                        case "Big5":
                            menu.findItem(R.id.menu_code_big5).setChecked(true);
                            break;
                        case "Unicode":
                            menu.findItem(R.id.menu_code_unicode).setChecked(true);
                            break;
                        case "GBK":
                            menu.findItem(R.id.menu_code_gbk).setChecked(true);
                            break;
                        // A charset name other than the four listed, such as one returned by
                        // detection, ticks the Auto item.
                        default:
                            menu.findItem(R.id.menu_code_auto).setChecked(true);
                            break;
                    }
                }


            }

        } else if (contentLoaded) {
            menu.findItem(R.id.menu_btn_function).setVisible(!hasError);

            // Preview type 2 hides the function button and type 1 hides sharing; any other type
            // keeps both.
            if (previewType == 2) {
                menu.findItem(R.id.menu_btn_function).setVisible(false);
            } else if (previewType == 1) {
                menu.findItem(R.id.menu_btn_share).setVisible(false);
            }

            menu.findItem(R.id.menu_btn_change_code).setVisible(!isMarkdownFile(localPath));
            if (!TextUtils.isEmpty(charsetName)) {
                switch (charsetName){
                    case "UTF-8":
                        menu.findItem(R.id.menu_code_utf8).setChecked(true);
                        break;
                    case "Big5":
                        menu.findItem(R.id.menu_code_big5).setChecked(true);
                        break;
                    case "Unicode":
                        menu.findItem(R.id.menu_code_unicode).setChecked(true);
                        break;
                    case "GBK":
                        menu.findItem(R.id.menu_code_gbk).setChecked(true);
                        break;
                    default:
                        menu.findItem(R.id.menu_code_auto).setChecked(true);
                        break;

                }
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shared actions from the base class are handled first; the charset items below are
        // handled only in this class.
        handleMenuItem(item);

        switch (item.getItemId()) {
            case R.id.menu_code_unicode:
            case R.id.menu_code_utf8:
            case R.id.menu_code_gbk:
            case R.id.menu_code_big5:
            case R.id.menu_code_auto:
                if (item.getItemId() == R.id.menu_code_unicode) {
                    charsetName = "Unicode";
                } else if (item.getItemId() == R.id.menu_code_utf8) {
                    charsetName = "UTF-8";
                } else if (item.getItemId() == R.id.menu_code_gbk) {
                    charsetName = "GBK";
                } else if (item.getItemId() == R.id.menu_code_big5) {
                    charsetName = "Big5";
                } else if (item.getItemId() == R.id.menu_code_auto) {
                    // Auto goes back to the detected charset. For example, if detection returned
                    // UTF-8, choosing GBK and then Auto decodes with UTF-8 again.
                    charsetName = defaultCharset;
                }

                item.setChecked(true);
                try {
                    // Decoding runs on the bytes kept from loading; if the charset is not
                    // supported the exception is only printed and the text on screen stays as it
                    // was.
                    String content = new String(contentBytes, charsetName);
                    showContent(content);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                break;

        }
        return super.onOptionsItemSelected(item);
    }


    private void showMarkdown(String content) {
        if (TextUtils.isEmpty(markdownTemplate)) {
            // The template asset is read as GBK, the same charset it declares through the $charset
            // placeholder below.
            markdownTemplate = TextFormatter.readAsset(getActivity(), "markdown/index.html", DEFAULT_CHARSET);
        }
        // The template is filled by plain text replacement of $charset and $content. The base URL
        // points into the markdown asset folder so that relative files named by the template can
        // load.
        String html = markdownTemplate.replace("$charset", DEFAULT_CHARSET)
                .replace("$content", content);
        webView.loadDataWithBaseURL("file:///android_asset/markdown/", html, "text/html", DEFAULT_CHARSET, null);

        if (!canRead && !hasError) {
            disableLongClick();
        }
    }

    private void showHtml(String content) {
        String mimeType = GKApplication.getInstance().getMimeType(fileName);
        // A text/plain type goes to the TextView, which exists only because onPostExecute ran the
        // same MIME test and called showPlainTextView; every other type goes to the WebView.
        if (mimeType.equals("text/plain")) {
            plainTextView.setText(content);
        } else {
            // The ueditor asset folder is the base for relative links in the note. JavaScript is
            // turned off, and zoom with its controls is turned on.
            webView.loadDataWithBaseURL("file:///android_asset/ueditor/", content, mimeType, charsetName, null);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setDisplayZoomControls(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setJavaScriptEnabled(false);
            webView.getSettings().setDefaultFontSize(getResources().getDimensionPixelSize(R.dimen.text_medium));

            if (!canRead && !hasError) {
                disableLongClick();
            }
        }
    }

    /**
     * Returning true consumes every long press, so the WebView shows no text selection or copy
     * menu for notes the user cannot read.
     */
    private void disableLongClick() {
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    private void showContent(String content) {
        // The choice is made by localPath's extension, so localPath must already be set;
        // onComplete sets it before starting the load task.
        if (isMarkdownFile(localPath)) {
            showMarkdown(content);
        } else {
            showHtml(content);
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelled AsyncTasks call onCancelled instead of onPostExecute, so no view is built
        // after the fragment has left its activity.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        if (convertTask != null) {
            convertTask.cancel(true);
        }
    }

    private boolean isMarkdownFile(String filePath) {
        // The test ignores case, so both notes.MD and notes.md count as Markdown.
        return FileTypeUtils.getExtension(filePath).toLowerCase().equals("md");
    }

    @Override
    public void onComplete(String downloadPath) {
        final Activity activity = previewActivity;
        if (activity == null) {
            return;
        }
        // All work is posted to the UI thread so onComplete can be called from a background
        // thread, since it touches views.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoadingView();
                String localFilePath = VelvovikConfig.getLibraryFilePath(fileData.getFileHash(), fileData.getFileName());
                try {
                    // A failed copy is only logged; loading goes on and reads whatever exists at
                    // localFilePath.
                    CloudUtils.copyFromCache(localFilePath, fileData.getFileHash(), fileData.getFileSize());
                } catch (DownloadException e) {
                    AppLog.logError("NotePreviewFragment", "copy open temp exception:" + e.getMessage());
                }
                localPath = localFilePath;
                fileUri = Uri.parse("file://" + localPath);

                loadTask = new AsyncTask<Void, Void, byte[]>() {
                    @Override
                    protected byte[] doInBackground(Void... params) {
                        if (!isOffline) {
                            // For source 0 the rights come first from the locally stored file
                            // record. If there is none, the file info and the parent folder
                            // listing are fetched from the server. Any null or non-200 reply
                            // returns null, and onPostExecute then shows the download error.
                            if (fileSource == 0) {
                                LibraryMember library = MountDataBaseManager.getInstance().getMountById(mountId);
                                FileItem2 fileInfo = FileDataBaseManager.getInstance()
                                        .getFileByUuid(mountId, fileData.getHash());

                                if (fileInfo == null) {

                                    fileInfo = CloudApi.getInstance().getFileInfoByHash(fileData.getHash(), mountId);
                                    if (fileInfo == null) {
                                        return null;
                                    }

                                    if (fileInfo.getCode() != 200) {
                                        return null;
                                    }

                                    // A lock value of 1 means the file is locked, which denies
                                    // editing even when the folder or library allows writing.
                                    boolean unLock = fileInfo.getLock() != 1;
                                    FileListResult filesResult = CloudApi.getInstance().listFiles(mountId, parentPath);
                                    if (filesResult == null) {
                                        return null;
                                    }
                                    if (filesResult.getCode() != 200) {
                                        return null;
                                    }

                                    // Permissions from the folder listing come first; the
                                    // library's own properties are used only when the listing has
                                    // none.
                                    if (filesResult.getPermissions() != null) {
                                        canEdit = filesResult.getPermissions().getFileWrite() && unLock;
                                        canRead = filesResult.getPermissions().getFileRead();
                                    } else {
                                        canEdit = library.getProperties().getFileWrite() && unLock;
                                        canRead = library.getProperties().getFileRead();
                                    }

                                } else {
                                    boolean unLock = fileInfo.getLock() != 1;
                                    if (fileInfo.getPermission() != null) {
                                        canEdit = fileInfo.getPermission().getFileWrite() && unLock;
                                        canRead = fileInfo.getPermission().getFileRead();
                                    } else {
                                        canEdit = library.getProperties().getFileWrite() && unLock;
                                        canRead = library.getProperties().getFileRead();
                                    }
                                }

                            } else if (fileSource == 1) {
                                // Source 1 always allows reading and leaves canEdit as it is.
                                canRead = true;
                            }


                        }

                        byte[] contentBytes = FileTypeUtils.readFileBytes(localPath);

                        // An empty detection result sets both charsets to GBK; otherwise both
                        // become the detected name, and Auto later goes back to it.
                        charsetName = CharsetDetector.detect(contentBytes);
                        defaultCharset = TextUtils.isEmpty(charsetName) ? DEFAULT_CHARSET : charsetName;
                        if (TextUtils.isEmpty(charsetName)) {
                            charsetName = DEFAULT_CHARSET;
                        }

                        return contentBytes;
                    }

                    @Override
                    protected void onPostExecute(byte[] bytes) {
                        super.onPostExecute(bytes);
                        if (bytes == null) {
                            showDownloadError();
                        } else {
                            contentBytes = bytes;

                            // The view is chosen with the same MIME test that showHtml uses, so
                            // the view showHtml writes to always exists.
                            if (GKApplication.getInstance().getMimeType(fileName).equals("text/plain")) {
                                showPlainTextView();
                            } else {
                                showWebView();
                            }

                            try {
                                String content = new String(contentBytes, charsetName);
                                showContent(content);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            ClientSettingData sourceData = SourceConfig.getInstance().readConfig();
                            // With watermarking turned on in the client settings, the error-code
                            // overlay is shown for every note; otherwise it is shown only for
                            // notes that cannot be read and had no error.
                            if (sourceData != null && sourceData.isWatermark()) {
                                showErrorCode(fileData.getMountId());
                            } else if (!canRead && !hasError) {
                                showErrorCode(mountId);
                            }
                        }

                        // Set even after a failed load, so the menu is rebuilt in either case.
                        contentLoaded = true;

                        getActivity().supportInvalidateOptionsMenu();
                    }
                }.execute();

            }
        });
    }

    @Override
    public void onProgress(final int progress) {
        final Activity activity = previewActivity;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first progress report switches the bar from indeterminate to a measured bar.
                convertProgress.setIndeterminate(false);
                convertProgress.setProgress(progress * 2);
            }
        });
    }

    @Override
    public void onUrlReady(final String url) {
        convertTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                // The download runs off the UI thread and writes to the same cache path that
                // showPreview checks, so a later preview of this file skips the download.
                downloadByUrl(url, VelvovikConfig.getCacheSubdir(fileData.getFileHash()));
                return null;
            }
        }.execute();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    public void onPanelStateChanged(SlidingUpPanelLayout.PanelState state) {
        // Collapsing fades the bottom bar in, shows the progress area unless there was an error,
        // and hides the info view. Expanding does the opposite. Each change rebuilds the menu so
        // that onCreateOptionsMenu sees the new panelCollapsed value.
        if (state == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            bottomActionView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
            bottomActionView.setVisibility(View.VISIBLE);

            if (!hasError) {
                detailProgressLayout.setVisibility(View.VISIBLE);
                infoView.setVisibility(View.GONE);
            }
            panelCollapsed = true;
            getActivity().supportInvalidateOptionsMenu();
        } else if (state == SlidingUpPanelLayout.PanelState.EXPANDED) {
            bottomActionView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
            bottomActionView.setVisibility(View.INVISIBLE);
            detailProgressLayout.setVisibility(View.GONE);
            infoView.setVisibility(View.VISIBLE);
            panelCollapsed = false;
            getActivity().supportInvalidateOptionsMenu();
        }
    }
}
