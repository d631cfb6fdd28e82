/*
 * Previews a single cloud file inside PreviewActivity. When the activity is created, the fragment
 * reads the file and permission extras from the host intent, binds the bottom action tabs and
 * inflates a progress layout. It then either shows a too-large error or calls requestConvert,
 * which may first ask the server to open the file before the subclass's showPreview runs.
 * Subclasses supply showPreview and getSizeLimit, and can opt into callbacks by implementing
 * UrlListener (fed by requestPreviewUrl) or DownloadListener (fed by downloadByUrl). Share, more
 * and options-menu actions open other activities or DownloadProgressDialog, gated by canRead and
 * the mount or file permissions.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.velvovik.cloud.AppConstants;
import com.velvovik.cloud.BuildConfig;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.FileRemarkActivity;
import com.velvovik.cloud.activitys.FolderActivity;
import com.velvovik.cloud.activitys.LinkSettingActivity;
import com.velvovik.cloud.activitys.MemberSelectActivity;
import com.velvovik.cloud.activitys.PreviewActivity;
import com.velvovik.cloud.data.DialogMessage;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.IndexedListSource;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.data.ListSource;
import com.velvovik.cloud.data.Permissions;
import com.velvovik.cloud.data.UriListData;
import com.velvovik.cloud.database.DatabaseContract;
import com.velvovik.cloud.file.FileMover;
import com.velvovik.cloud.manager.FileDataBaseManager;
import com.velvovik.cloud.manager.FilePreviewer;
import com.velvovik.cloud.manager.TransferDao;
import com.velvovik.cloud.progress.DownloadProgressDialog;
import com.velvovik.cloud.progress.ProgressSyncManager;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.fragment.LibraryBaseFragment;
import com.velvovik.library.net.HttpUtils;
import com.velvovik.library.util.ActionBarTinter;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class PreviewFragment extends LibraryBaseFragment implements View.OnClickListener {
    /**
     * Read from the "file_detail" extra and forced to false on tablets by resolveDetailMode. It
     * decides whether the detail reload and progress widgets are bound and whether errors go to
     * the reload panel or the error view.
     */
    protected boolean isDetailMode;
    /**
     * True when VelvovikConfig reports a tablet; it is only used to cancel detail mode.
     */
    protected boolean isCompactMode;
    /**
     * Read from the "file_read" extra, defaulting to false. It gates save to library, send, open
     * with, download and save to album, and is passed as the allow flag of showMoreMenu.
     */
    protected boolean canRead;
    protected FileItem2 fileData;
    /*分享与更多的按钮*/
    protected View shareLayout;
    protected View remarkLayout;
    protected View moreLayout;
    protected ImageView shareIcon;
    protected ImageView remarkIcon;
    protected ImageView moreIcon;
    /*分享与更多的文字*/
    protected TextView shareText;
    protected TextView remarkText;
    protected TextView moreText;
    /*预览*/
    protected View previewLayout;
    protected ImageView previewIcon;
    protected TextView previewText;
    protected TextView fileNameText;
    protected ImageView previewImage;
    protected TextView fileSizeText;
    protected ProgressBar convertProgress;
    protected View errorView;
    protected TextView errorDescriptionText;
    protected Button retryButton;
    /*detail*/
    protected View progressContentView;
    protected View reloadLayout;
    protected ImageView reloadIcon;
    protected TextView reloadErrorText;
    protected View detailProgressLayout;
    protected ImageView detailImage;
    protected ProgressBar detailProgress;
    protected View infoView;
    /**
     * Read from the "preview_type" extra, defaulting to 0. A value of 1 skips the server open call
     * in requestConvert, and the value also picks the task id from AppConstants.TaskIds for every
     * download started here.
     */
    protected int previewType;
    /**
     * Set by requestPreviewUrl to true when the returned address is not external. If a download
     * fails, downloadByUrl then reports a server error instead of a download error.
     */
    private boolean cached;
    /**
     * Set by bindPreviewViews when the file size exceeds getSizeLimit; the retry control for the
     * current mode is hidden at the same time.
     */
    protected boolean tooLarge;
    /**
     * Set by showError, which also invalidates the options menu so the menu can be rebuilt against
     * it.
     */
    protected boolean hasError;
    /**
     * Checked after every read in downloadByUrl. Once it is true the copy loop stops and the
     * partial temp file is removed unless all bytes arrived.
     */
    protected boolean cancelled;
    /**
     * Holds the request started by requestPreviewUrl so that onDetach can cancel it.
     */
    protected AsyncTask task;
    /**
     * Set in onAttach and cleared in onDetach; onClick null-checks it before use.
     */
    protected PreviewActivity previewActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a PreviewActivity; attaching this fragment to any other
        // activity throws ClassCastException here.
        previewActivity = (PreviewActivity) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Lets the fragment take part in the options menu, which handleMenuItem later dispatches.
        setHasOptionsMenu(true);

        final Intent intent = getActivity().getIntent();

        // 获取文件信息
        fileData = intent.getParcelableExtra("filedata");
        // The default of false means a missing extra denies every download-style action.
        canRead = intent.getBooleanExtra("file_read", false);
        previewType = intent.getIntExtra("preview_type", 0);
        isDetailMode = intent.getBooleanExtra("file_detail", false);

        // Must run before showProgressLayout, because bindPreviewViews reads isDetailMode to
        // decide which widgets to bind.
        resolveDetailMode();

        //预览界面
        if (fileData != null) {
            // Views, title and the convert request are set up only when file data arrived; with a
            // null extra the fragment stays empty.
            bindViews();
            //title
            getActivity().setTitle(fileData.getFileName());
            showProgressLayout();
        }
    }

    /**
     * parse detail mode param
     */
    private void resolveDetailMode() {
        isCompactMode = VelvovikConfig.isTablet(getActivity());
        // Example: file_detail=true on a tablet ends with isDetailMode false and isCompactMode
        // true, so the tablet uses the plain error view.
        if (isDetailMode && isCompactMode) {
            isDetailMode = false;
        }
    }

    /**
     * relate tabs views
     */
    private void bindViews() {
        previewLayout = getView().findViewById(R.id.file_detail_preview_ll);

        shareLayout = getView().findViewById(R.id.file_detail_share_ll);
        remarkLayout = getView().findViewById(R.id.file_detail_remark_ll);
        moreLayout = getView().findViewById(R.id.file_detail_more_ll);

        previewIcon = getView().findViewById(R.id.action_preview_iv);
        shareIcon = getView().findViewById(R.id.action_share_iv);
        remarkIcon = getView().findViewById(R.id.action_remark_iv);
        moreIcon = getView().findViewById(R.id.action_more_iv);

        previewText = getView().findViewById(R.id.action_preview_tv);
        shareText = getView().findViewById(R.id.action_share_tv);
        remarkText = getView().findViewById(R.id.action_remark_tv);
        moreText = getView().findViewById(R.id.action_more_tv);

        // getMountInfo is expected to be non-null here. When the mount's properties hide members,
        // the remark tab is removed; without properties the tab keeps its layout visibility.
        Permissions permissions = fileData.getMountInfo().getProperties();
        if (permissions != null) {
            remarkLayout.setVisibility(permissions.getHideMember() ? View.GONE : View.VISIBLE);
        }

        // Every tab shares this fragment as its listener, and onClick tells them apart by view id.
        previewLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        remarkLayout.setOnClickListener(this);
        moreLayout.setOnClickListener(this);
    }

    /**
     * show progress
     */
    protected void showProgressLayout() {
        // Clearing the container first makes repeated calls replace the progress content rather
        // than stack copies of it.
        RelativeLayout container = (RelativeLayout) getView().findViewById(R.id.preview_convert_content_ll);
        container.removeAllViews();

        // Because the container is passed as root, the layout is attached to it and the container
        // itself is returned.
        progressContentView = getActivity().getLayoutInflater().inflate(R.layout.yk_fragment_preview_view_progress_content, container);

        bindPreviewViews();
    }

    /**
     * related views
     */
    private void bindPreviewViews() {
        // These lookups search the whole fragment view after the progress content was inflated, so
        // the ids must exist in that layout.
        fileNameText = getView().findViewById(R.id.preview_file_name_tv);
        fileSizeText = getView().findViewById(R.id.preview_file_size_tv);
        previewImage = getView().findViewById(R.id.preview_image_iv);
        convertProgress = getView().findViewById(R.id.preview_convert_progress_pb);
        errorView = getView().findViewById(R.id.preview_error_view);
        infoView = getView().findViewById(R.id.preview_info_view);
        errorDescriptionText = getView().findViewById(R.id.preview_error_description_tv);
        retryButton = getView().findViewById(R.id.preview_retry_btn);

        // The detail-only widgets are bound just in detail mode and stay null otherwise; the
        // visibility helpers null-check them for this reason.
        if (isDetailMode) {
            reloadLayout = getView().findViewById(R.id.preview_detail_reload_ll);
            reloadIcon = getView().findViewById(R.id.preview_detail_reload_iv);
            reloadErrorText = getView().findViewById(R.id.preview_detail_error_msg_tv);
            detailProgressLayout = getView().findViewById(R.id.preview_file_detail_progress_rl);
            detailImage = getView().findViewById(R.id.preview_file_detail_image_iv);
            detailProgress = getView().findViewById(R.id.preview_file_detail_progress_pb);
            // Detail mode starts with its own spinner and file icon showing. The info block is
            // made INVISIBLE, so it keeps its space in the layout.
            detailProgressLayout.setVisibility(View.VISIBLE);
            infoView.setVisibility(View.INVISIBLE);
            detailImage.setImageResource(fileData.getIconRes(getActivity()));
            detailProgress.setIndeterminate(true);
            // Reload hides the reload panel, puts the spinner back and runs the whole convert step
            // again.
            reloadIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reloadLayout.setVisibility(View.GONE);
                    setErrorVisible(false);
                    requestConvert();
                }
            });
        }

        long fileSize = fileData.getFileSize();
        //init views
        fileNameText.setText(fileData.getFileName());
        fileSizeText.setText(TextFormatter.formatSize(getActivity(), fileSize));
        previewImage.setImageResource(fileData.getIconRes(getActivity()));
        convertProgress.setIndeterminate(true);
        // Retry in the plain layout hides the error view, shows the spinner and repeats
        // requestConvert.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setErrorVisible(false);
                requestConvert();
            }
        });

        // A limit of -1 means no limit. Example: with a 10 MB limit, a 12 MB file sets tooLarge,
        // hides the retry control and shows the too-large message without any network call. A 5 MB
        // file hides the error view and goes on to requestConvert.
        if (getSizeLimit() != -1 && fileSize > getSizeLimit()) {
            tooLarge = true;
            if (isDetailMode) {
                reloadIcon.setVisibility(View.GONE);
            } else {
                retryButton.setVisibility(View.GONE);
            }
            showErrorRes(R.string.preview_file_too_large);
        } else {
            setErrorVisible(false);
            requestConvert();
        }
    }

    /**
     * Non-previewable types, and files whose complete copy is already cached, go straight to
     * showPreview. Otherwise, unless previewType is 1, the server open call runs off the main
     * thread and showPreview follows only on a 200 code. Other codes toast the server message, and
     * a null result toasts a connection failure; neither shows the error view.
     */
    public void requestConvert() {
        /**
         * 如果是可以转码类型的文件并且还没有下载(本地没有缓存文件)，先请求服务端转码
         */
        if (FileTypeUtils.isPreviewable(fileData.getFileName())) {
            // A file counts as cached when the local copy found by hash and name matches the
            // expected size.
            if (CloudUtils.isFileComplete(fileData.getFileHash(), fileData.getFileSize(), fileData.getFileName())) {
                showPreview();
            } else {
                if (previewType != 1) {
                    new AsyncTask<Void, Void, Object>() {
                        @Override
                        protected Object doInBackground(Void[] params) {
                            // Runs on a background thread; onPostExecute treats the result as
                            // ResponseData and a null result as no response.
                            return CloudApi.getInstance().openFileWithLog(fileData.getMountId(), fileData.getFullPath(), fileData
                                    .getDescription(), 21);
                        }

                        @Override
                        protected void onPostExecute(Object obj) {
                            super.onPostExecute(obj);
                            // onPostExecute runs on the main thread, so showPreview and the toasts
                            // here may touch views directly.
                            if (obj != null) {
                                ResponseData responseData = (ResponseData) obj;
                                if (responseData.getCode() == 200) {
                                    //子类实现
                                    showPreview();
                                } else {
                                    ToastUtils.showText(responseData.getErrorMsg());
                                }
                            } else {
                                ToastUtils.showRes(R.string.tip_connect_server_failed);
                            }
                        }
                    }.execute();
                } else {
                    showPreview();
                }
            }
        } else {
            showPreview();
        }
    }

    /**
     * 分享
     *
     * @param fileData
     */
    protected void showShareMenu(final FileItem2 fileData, final int fileType) {
        // Offline, a dialog is shown and no sheet is built.
        if (!TextFormatter.isNetworkAvailable()) {
            DialogHelper.showNetUnavailable();
            return;
        }
        final LibraryMember mount = fileData.getMountInfo();
        final int entId = mount.getEntId();
        final Permissions permissions = mount.getProperties();
        // The grid sheet is built from menu_sheet_share, and the chosen item's id arrives as which
        // in the listener.
        BottomSheet sharesheet = new BottomSheet.Builder(getActivity()).title(R.string.share).sheet(R
                .menu.menu_sheet_share).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Colleague sharing opens MemberSelectActivity with check mode 3 and the caller's
                // file type. Link permission is not checked for this path.
                if (which == R.id.action_colleagues) {
                    Intent intent = new Intent(getActivity(), MemberSelectActivity.class);
                    intent.putExtra("filedata", fileData);
                    intent.putExtra("ent_id", entId);
                    intent.putExtra("send_file_type", fileType);
                    intent.putExtra("check_mode", 3);
                    startActivity(intent);
                } else {
                    String[] baseshareTitles = getResources().getStringArray(R.array.filedetail_share_items);
                    //判断是否有外链分享权限，企业库优先使用文件自身的权限
                    boolean share = false;
                    Permissions filePermissions = fileData.getPermission();
                    // For library-backed files (entId > 0) the file's own permission takes
                    // precedence when present; otherwise the mount's properties decide. Without
                    // mount properties sharing stays disallowed.
                    if (entId > 0 && filePermissions != null) {
                        share = filePermissions.getFileLink();
                    } else if (permissions != null) {
                        share = permissions.getFileLink();
                    }

                    if (share) {
                        // Maps the chosen item to a share action code, which also indexes the
                        // title array as action - 1. Example: the SMS item gives action 2 and the
                        // second title from filedetail_share_items.
                        int action = 0;
                        switch (which) {
                            case R.id.action_link:
                                action = 1;
                                break;
                            case R.id.action_sms:
                                action = 2;
                                break;
                            case R.id.action_email:
                                action = 3;
                                break;
                            case R.id.action_wechat:
                                action = 4;
                                break;
                            case R.id.action_friend:
                                action = 5;
                                break;
                            case R.id.action_qq:
                                action = 8;
                                break;
                        }
                        String shareTitle = baseshareTitles[action - 1];

                        // The link settings screen gets the action, its title, the file, the mount
                        // properties and the mount's org and ent ids.
                        Intent intent = new Intent(getActivity(), LinkSettingActivity.class);
                        intent.putExtra("shareAction", action);
                        //分享的标题(例：外链，短信)
                        intent.putExtra("shareTitle", shareTitle);
                        intent.putExtra("filedata", fileData);
                        intent.putExtra("mount_property_data", mount.getProperties());
                        //部门id
                        intent.putExtra("org_id", mount.getOrgId());
                        //企业id
                        intent.putExtra("ent_id", mount.getEntId());
                        startActivity(intent);
                    } else {
                        // With no link permission, an entId of 0 shows a pay-required toast and
                        // any other entId shows a no-permission dialog.
                        if (entId == 0) {
                            ToastUtils.showText(getString(R.string.need_pay_for_sharing_function));
                        } else {
                            DialogHelper.showNoPermission(getString(R.string.share));
                        }
                    }
                }
            }
        }).grid().build();
        // Item visibility is changed on the built sheet's menu before show, so the sheet opens
        // with these settings.
        Menu m = sharesheet.getMenu();
        // Colleague sharing is hidden for entId 0; the permissions check below can only hide it
        // further.
        if (mount.getEntId() == 0) {
            m.findItem(R.id.action_colleagues).setVisible(false);
        }
        // Example: entId 5 with hideMember false shows the colleague item; hideMember true hides
        // it even for a nonzero entId.
        if (permissions != null) {
            m.findItem(R.id.action_colleagues).setVisible(mount.getEntId() != 0 && !permissions.getHideMember());
        }
        // Only in these build flavors are the two chat items forced visible, and only the first
        // flavor also gets the qq item. Elsewhere they keep the visibility set by the menu
        // resource.
        if (BuildConfig.FLAVOR.equals("customXdf") || BuildConfig.FLAVOR.equals("deployiData") || BuildConfig.FLAVOR.equals
                ("deployYangPu") || BuildConfig.FLAVOR.equals("deployKongJiang")) {
            m.findItem(R.id.action_wechat).setVisible(true);
            m.findItem(R.id.action_friend).setVisible(true);
        }
        if (BuildConfig.FLAVOR.equals("customXdf")) {
            m.findItem(R.id.action_qq).setVisible(true);
        }
        sharesheet.show();
    }

    /**
     * more
     *
     * @param fileData
     * @param allow
     */
    protected void showMoreMenu(final FileItem2 fileData, final boolean allow, final int taskId) {
        // The sheet hides download when a GalleryFragment fills the container and hides save to
        // album otherwise. Share and remark are always hidden because they have their own tabs. In
        // the click handler, each action starts DownloadProgressDialog with its own mode number
        // and the task id for taskId when allow is true, and toasts a no-right message otherwise.
        BottomSheet.Builder morebuilder = new BottomSheet.Builder(getActivity())
                .sheet(R.menu.menu_sheet_more_file_detail);

        // This sheet is built only to reach its menu for tinting and for the visibility changes
        // below.
        Menu menu = morebuilder.build().getMenu();
        ActionBarTinter.tintMenu(getActivity(), menu, R.color.theme_main_color);

        // The fragment in file_detail_fragment_container decides the variant, so the menu depends
        // on which preview is showing, not on this instance.
        if (getActivity().getSupportFragmentManager().findFragmentById(R.id.file_detail_fragment_container) instanceof GalleryFragment) {
            menu.findItem(R.id.action_file_detail_download).setVisible(false);
        } else {
            menu.findItem(R.id.action_file_detail_save_album).setVisible(false);
        }
        menu.findItem(R.id.action_file_detail_share).setVisible(false);
        menu.findItem(R.id.action_file_detail_remark).setVisible(false);
        BottomSheet moresheet = morebuilder.build();
        moresheet.show();
        morebuilder.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case R.id.action_file_detail_open_in_other_app:
                        // Without permission, a video preview gets a message asking for download
                        // permission and other previews a generic no-right message.
                        if (allow) {
                            DownloadProgressDialog.getInstance().startDownload(getActivity(), fileData, 0, AppConstants.TaskIds.get(taskId));
                        } else {
                            if (getActivity().getSupportFragmentManager().findFragmentById(R.id.file_detail_fragment_container) instanceof VideoPreviewFragment) {
                                ToastUtils.showRes(R.string.tip_you_need_to_have_download_permission);
                            } else {
                                ToastUtils.showRes(R.string.yk_no_right_to_operate);
                            }
                        }
                        break;
                    case R.id.action_file_detail_send:
                        if (allow) {
                            DownloadProgressDialog.getInstance().startDownload(getActivity(), fileData, 2, AppConstants.TaskIds.get(taskId));
                        } else {
                            ToastUtils.showRes(R.string.yk_no_right_to_operate);
                        }
                        break;
                    case R.id.action_file_detail_download:
                        if (allow) {
                            DownloadProgressDialog.getInstance().startDownload(getActivity(), fileData, 6, AppConstants.TaskIds.get
                                    (taskId));
                        } else {
                            ToastUtils.showRes(R.string.yk_no_right_to_operate);
                        }
                        break;
                    case R.id.action_file_detail_save_album:
                        if (allow) {
                            DownloadProgressDialog.getInstance().startDownload(getActivity(), fileData, 5, AppConstants.TaskIds.get(taskId));
                        } else {
                            ToastUtils.showRes(R.string.yk_no_right_to_operate);
                        }
                        break;
                }
            }
        });
    }

    /**
     * 保存到公共库
     */
    public void saveToLibrary() {
        // Offline, a dialog is shown and the folder picker is not opened.
        if (!TextFormatter.isNetworkAvailable()) {
            DialogHelper.showNetUnavailable();
            return;
        }

        // The picker opens in save-file mode. The dialog message parcel is forwarded from the host
        // intent as is, and is null if the preview was opened without one.
        Intent intent = new Intent(getActivity(), FolderActivity.class);
        intent.putExtra("folder_action", "dialog_save_file");
        final DialogMessage dialogMessage = getActivity().getIntent().getParcelableExtra("dialog_message_data");
        intent.putExtra("dialog_message_data", dialogMessage);

        getActivity().startActivity(intent);
    }


    /**
     * Share has no canRead gate because showShareMenu checks link permission itself. Every other
     * item needs canRead and uses previewType's task id; ids not listed are ignored.
     */
    public void handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_btn_share:
                showShareMenu(fileData, 3);
                break;
            case R.id.menu_btn_save_to_library:
                if (canRead) {
                    saveToLibrary();
                } else {
                    ToastUtils.showRes(R.string.yk_no_right_to_operate);
                }
                break;
            case R.id.menu_btn_send_another:
                if (canRead) {
                    DownloadProgressDialog.getInstance().startDownload(getActivity(), fileData, 2, AppConstants.TaskIds.get(previewType));
                } else {
                    ToastUtils.showRes(R.string.yk_no_right_to_operate);
                }
                break;
            case R.id.menu_btn_use_another:
                if (canRead) {
                    DownloadProgressDialog.getInstance().startDownload(getActivity(), fileData, 0, AppConstants.TaskIds.get(previewType));
                } else {
                    ToastUtils.showRes(R.string.yk_no_right_to_operate);
                }
                break;
            case R.id.menu_btn_download:
                if (canRead) {
                    DownloadProgressDialog.getInstance().startDownload(getActivity(), fileData, 6, AppConstants.TaskIds.get(previewType));
                } else {
                    ToastUtils.showRes(R.string.yk_no_right_to_operate);
                }
                break;
            case R.id.menu_btn_add_cellphone_photo:
                if (canRead) {
                    DownloadProgressDialog.getInstance().startDownload(getActivity(), fileData, 5, AppConstants.TaskIds.get(previewType));
                } else {
                    ToastUtils.showRes(R.string.yk_no_right_to_operate);
                }
                break;
        }
    }

    protected void requestPreviewUrl() {
        // The request looks up addresses by file hash and reports through onResult. An errorType
        // of 1 shows the network-unavailable error, and a 200 code with at least one URI hands the
        // first to a UrlListener. An empty list or null result shows a connection failure, and any
        // other code shows the server's message.
        task = CloudApi.getInstance().getUrlByFileHashAsync(fileData.getMountId(), fileData.getFileHash(), "", false, new BaseHttpEngine.ResponseCallback() {
            @Override
            public void onResult(int requestId, Object obj, int errorType) {
                if (errorType == 1) {
                    showErrorRes(R.string.tip_net_is_not_available);
                } else {
                    if (obj != null) {
                        UriListData responseData = (UriListData) obj;
                        if (responseData.getCode() == 200) {
                            String[] uris = responseData.getUris();
                            if (uris != null && responseData.getUris().length > 0) {
                                String uri = uris[0];

                                // Remembered so that a later failure in downloadByUrl can be
                                // reported as a server error when the address is not external.
                                cached = !VelvovikConfig.isExternalUrl(uri);

                                // Only subclasses that implement UrlListener receive the address;
                                // for others a successful result has no visible effect.
                                if (PreviewFragment.this instanceof UrlListener) {
                                    ((UrlListener) PreviewFragment.this).onUrlReady(uri);
                                }
                            } else {
                                showErrorRes(R.string.tip_connect_server_failed);
                            }
                        } else {
                            showError(responseData.getErrorMsg());
                        }
                    } else {
                        showErrorRes(R.string.tip_connect_server_failed);
                    }
                }
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels the request left by requestPreviewUrl and drops the reference before the
        // activity link is cleared.
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        previewActivity = null;
    }

    protected void showError(String msg) {
        // Skipped once the fragment is detached, since the activity and views may be gone.
        if (isAdded()) {
            hasError = true;
            // Detail mode hides all preview content, shows the reload panel and puts the message
            // there. Otherwise the error view is shown with the message and the spinner is hidden.
            if (isDetailMode) {
                setContentVisible(false);
                reloadErrorText.setText(msg);
            } else {
                setErrorVisible(true);
                errorDescriptionText.setText(msg);
            }
            // Rebuilds the options menu so it is recreated after hasError changes.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows or hides the preview widgets together and always gives the reload panel the opposite
     * state. Each widget is null-checked because the detail widgets exist only in detail mode and
     * none exist before bindPreviewViews.
     */
    private void setContentVisible(boolean visible) {
        if (isAdded()) {
            if (fileNameText != null) {
                fileNameText.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            if (previewImage != null) {
                previewImage.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            if (fileSizeText != null) {
                fileSizeText.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            if (convertProgress != null) {
                convertProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            if (errorView != null) {
                errorView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            if (detailProgressLayout != null) {
                detailProgressLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            if (reloadLayout != null) {
                reloadLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
            }
        }
    }

    protected void showErrorRes(int resId) {
        // getString needs an attached activity, so the message is dropped when the fragment is
        // detached.
        if (getActivity() != null && isAdded()) {
            showError(getString(resId));
        }
    }

    /**
     * Keeps the error view and the spinner mutually exclusive: showing the error hides the
     * spinner, and hiding it brings the spinner back.
     */
    protected void setErrorVisible(boolean visible) {
        if (isAdded()) {
            if (errorView != null) {
                errorView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            if (convertProgress != null) {
                convertProgress.setVisibility(visible ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Hides every preview and detail widget, including the reload panel, leaving the area to
     * whatever content the subclass shows.
     */
    protected void hideContent() {
        if (isAdded()) {
            if (fileNameText != null) {
                fileNameText.setVisibility(View.GONE);
            }
            if (previewImage != null) {
                previewImage.setVisibility(View.GONE);
            }
            if (fileSizeText != null) {
                fileSizeText.setVisibility(View.GONE);
            }
            if (convertProgress != null) {
                convertProgress.setVisibility(View.GONE);
            }
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
            }
            if (detailProgressLayout != null) {
                detailProgressLayout.setVisibility(View.GONE);
            }
            if (reloadLayout != null) {
                reloadLayout.setVisibility(View.GONE);
            }
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
            }
            if (convertProgress != null) {
                convertProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only toasts the description for the code; it does not change hasError or any view.
     */
    protected void showErrorCode(int code) {
        ToastUtils.showToast(CloudUtils.getDescription(code, getActivity()));
    }

    /**
     * Runs on the main thread, either directly from requestConvert or from its onPostExecute, once
     * the file is cached, needs no server step, or the open call returned 200.
     */
    protected abstract void showPreview();

    @Override
    public void onClick(View v) {
        // The preview tab only expands the activity's panel, and the share tab always uses file
        // type 3.
        switch (v.getId()) {
            case R.id.file_detail_preview_ll:
                if (previewActivity != null) {
                    previewActivity.setPanelCollapsed(false);
                }
                break;
            case R.id.file_detail_share_ll:
                showShareMenu(fileData, 3);
                break;
            case R.id.file_detail_remark_ll:
                Intent intent = new Intent(getActivity(), FileRemarkActivity.class);
                intent.putExtra("filedata", fileData);
                startActivity(intent);
                break;
            case R.id.file_detail_more_ll:
                // canRead is passed as the allow flag and previewType as the task id source.
                showMoreMenu(fileData, canRead, previewType);
                break;
        }
    }


    /**
     * 下载时回调
     */
    interface DownloadListener {
        /**
         * Gets a percentage of bytes received over Content-Length, on the thread running
         * downloadByUrl; it is not called when the length is unknown.
         */
        public void onProgress(int p);

        /**
         * Called with the target path after the temp file has been moved there.
         */
        public void onComplete(String absolutePath);
    }

    /**
     * 获取到预览地址时回调
     */
    interface UrlListener {
        /**
         * Receives the first URI of a successful address response.
         */
        public void onUrlReady(String url);
    }

    /*可预览的文件大小上限，-1 表示不限制*/
    protected abstract long getSizeLimit();

    /**
     * 按地址下载文件
     */
    protected void downloadByUrl(String uri, final String targetPath) {
        // Blocks while it downloads, so it must be called off the main thread. Bytes go to
        // targetPath plus "_temp" and are moved to targetPath only after a complete, uncancelled
        // read, so a reader never sees a partial target file.
        final String pathTemp = targetPath + "_temp";

        File tempFile = new File(pathTemp);
        // Creates missing parent folders so that opening the temp stream does not fail on a new
        // cache path.
        if (!tempFile.exists() && !tempFile.getParentFile().isDirectory()) {
            tempFile.getParentFile().mkdirs();
        }

        OkHttpClient client = HttpUtils.createDefaultClient();

        Request request = new Request.Builder().url(uri).get().build();

        Response response = null;
        FileOutputStream os = null;
        try {
            response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                // A non-2xx response is turned into an IOException so it takes the same error path
                // as a network failure.
                throw new IOException("HTTP " + response.code());
            }
            String responseHeaderStr = response.header("Content-Length");
            // Without a Content-Length header (e.g. chunked encoding) the size is unknown and kept
            // as -1; the body is still downloaded, only no progress is reported.
            long fileSize = responseHeaderStr != null ? Long.parseLong(responseHeaderStr) : -1;
            InputStream is = response.body().byteStream();
            os = new FileOutputStream(new File(pathTemp));
            byte[] bytes = new byte[1024 * 4];
            int len = 0;
            long total = 0;
            // The loop ends at end of stream or after the first read once cancelled is set.
            while ((len = is.read(bytes)) > 0 && !cancelled) {
                os.write(bytes, 0, len);
                total += len;
                if (this instanceof DownloadListener && fileSize != -1) {
                    // Example: 1,048,576 bytes of 4,194,304 gives (int)(0.25 * 100) = 25.
                    int p = (int) (total / (float) fileSize * 100);
                    ((DownloadListener) this).onProgress(p);
                }
            }

            // When cancelled, an incomplete temp file is deleted, and the method returns without
            // moving the file or calling onComplete.
            if (cancelled) {
                if (total != fileSize) {
                    TextFormatter.deleteFile(pathTemp);
                }
                return;
            }
        } catch (IOException | NumberFormatException e) {
            // A malformed Content-Length also lands here. Both error helpers post to the UI thread
            // because this runs in the background.
            if (cached) {
                showServerError();
            } else {
                showDownloadError();
            }
            AppLog.logError("PreviewFragment", "downloadByUrl:" + e.getMessage());
            return;
        } finally {
            // Closed here whether the download ended, was cancelled or failed.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
            if (response != null && response.body() != null) {
                response.body().close();
            }
        }

        // The temp file is deleted after the move in case a copy was left behind.
        FileMover.getInstance().move(new File
                (pathTemp), new File(targetPath));
        TextFormatter.deleteFile(pathTemp);

        if (this instanceof DownloadListener) {
            ((DownloadListener) this).onComplete(targetPath);
        }
    }


    /**
     * A complete cached copy is deleted first so the file is fetched again. A non-cancelable
     * progress dialog then tracks FilePreviewer's caching through ProgressSyncManager. Its
     * negative button removes the transfer record, resets the stored status to SYNCED, deletes the
     * local file and closes the preview activity.
     */
    public void downloadWithDialog(final FileItem2 fileItem) {
        if (CloudUtils.isFileComplete(fileItem.getFileHash(), fileItem.getFileSize(), fileItem.getFileName())) {
            TextFormatter.deleteFile(CloudUtils.getFilePath(fileItem.getFileHash(), fileItem.getFileName()));
        }

        final View progressView = getActivity().getLayoutInflater().inflate(R.layout.dialog_progressbar, null);
        final TextView statusText = (TextView) progressView.findViewById(R.id.dialog_status_tv);
        final TextView countText = (TextView) progressView.findViewById(R.id.dialog_progress_bar_count_tv);
        final ProgressBar progressPb = (ProgressBar) progressView.findViewById(R.id.dialog_progress_pb);
        // The count is hidden and the bar stays indeterminate until the sync manager drives it.
        countText.setVisibility(View.GONE);
        progressPb.setIndeterminate(true);

        // Not cancelable, so back or outside taps do not close it; only the negative button does.
        final Dialog progressDialog = DialogBuilder.create(getActivity()).setCancelable(false).setView
                (progressView).setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        }).setNegativeCallback(new DialogBuilder.ButtonCallback() {
            @Override
            public void onClick(DialogInterface dialog) {
                dialog.dismiss();
                // The transfer record is removed by full path and the same previewType task id the
                // download was started with.
                TransferDao.getInstance().removeByUriAndType(getActivity(), fileItem
                                .getFullPath(),
                        AppConstants.TaskIds.get(previewType));
                String hash = fileItem.getFileHash();
                String path = CloudUtils.getFilePath(hash, fileItem.getFileName());
                FileDataBaseManager.getInstance().setFileStatus(fileItem, DatabaseContract.FileState.SYNCED);

                TextFormatter.deleteFile(path);
                //取消预览时，把预览界面关掉
                previewActivity.finish();
            }
        }).build();

        progressDialog.show();

        statusText.setText(R.string.dialog_loading);

        // The dialog is already showing when caching starts, so progress has a view to update.
        FilePreviewer.getInstance().cacheFile(getActivity(), fileItem);
        ListSource.ListType type = ListSource.ListType.CACHE_SINGLE_PREVIEW_FILE_WITH_DIALOG;

        ProgressSyncManager syncManager = new ProgressSyncManager(progressDialog, fileItem);
        syncManager.register(progressView, R.id.dialog_progress_pb, R.id.dialog_status_tv, 0);
        // The bar is tagged with the file's mount, path, hash and the dialog list type before the
        // manager starts.
        progressPb.setTag(new IndexedListSource(fileItem.getMountId(), fileItem.getFullPath(), fileItem
                .getFileHash(), type));
        syncManager.start(progressView);
    }

    protected void showServerError() {
        // Posts to the UI thread because it is called from the background download; it first
        // checks that the fragment is still added.
        if (isAdded()) {
            // Runs on the UI thread because showErrorRes touches views.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showErrorRes(R.string.yk_file_preview_error_inner_server);
                }
            });
        }
    }

    protected void showDownloadError() {
        // The activity is read once and skipped when null, so a detached fragment reports nothing.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showErrorRes(R.string.tip_download_occur_error);
            }
        });
    }

}
