/*
 * Plays a file's video inside a preview screen. showPreview picks the source. A complete local
 * copy plays through a file URL; otherwise an async request goes out and onResult handles the
 * reply. onResult either plays the URL it gets back or, while the reported status is still
 * pending, starts a background thread. That thread polls the transfer status every 500 ms and
 * hands the outcome to a main-looper handler. playVideo configures the GSY player and an
 * OrientationUtils whose rotation stays off until playback is prepared. Fields track the panel
 * state, orientation and pause state, and these decide system bar visibility, menu items and
 * whether rotations reach the player.
 */
package com.velvovik.cloud.fragmentitem;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.LinkStatusData;
import com.velvovik.cloud.data.UriListData;
import com.velvovik.cloud.listener.OnPreviewListener;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.exception.DownloadException;
import com.velvovik.library.util.TextFormatter;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.listener.LockClickListener;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;

public class VideoPreviewFragment extends PreviewFragment
        implements View.OnClickListener, OnPreviewListener, BaseHttpEngine.ResponseCallback {

    /**
     * These are message codes for PreviewHandler. The poll thread sends MSG_PLAY_VIDEO, carrying
     * the URL, when the status ends at 1, and MSG_SHOW_ERROR when it ends at -1.
     */
    private static final int MSG_SHOW_ERROR = 0;
    private static final int MSG_PLAY_VIDEO = 1;

    /**
     * These hold the pending async requests from showPreview. onDetach cancels whichever one is
     * set.
     */
    private AsyncTask downloadTask;
    private AsyncTask urlTask;

    private boolean isExpanded;
    private View bottomActionLayout;
    private SlidingUpPanelLayout.PanelState panelState;
    private RelativeLayout contentLayout;

    /**
     * Starts true, so a detail-mode menu hides the function item until the panel is first
     * expanded.
     */
    private boolean isPanelCollapsed = true;

    /**
     * Updated only in onConfigurationChanged, so it stays false until the first orientation change
     * arrives, even if the screen starts in landscape.
     */
    private boolean isLandscape;
    private StandardGSYVideoPlayer videoPlayer;
    private OrientationUtils orientationUtils;
    /**
     * isVideoStarted is set in onPrepared and gates both the player release in onDestroy and the
     * forwarding of rotations. isPaused blocks that forwarding between onPause and onResume.
     */
    private boolean isVideoStarted;
    private boolean isPaused;

    private String playUrl;
    /**
     * transStatus and isPolling are volatile because the poll thread reads them while the main
     * thread resets or clears them. In the loop, 0 means keep polling, 1 leads to playback and -1
     * to the failure tip.
     */
    private volatile int transStatus = 0;
    private String transferKey = "";
    private volatile boolean isPolling = false;

    private Thread pollThread;

    /**
     * Bound to the main looper, so results posted from the poll thread run playVideo or showTip on
     * the UI thread.
     */
    private final Handler messageHandler = new PreviewHandler(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_video_preview, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The bottom action bar is made visible only in detail mode; otherwise it keeps the
        // layout's visibility.
        if (isDetailMode) {
            bottomActionLayout.setVisibility(View.VISIBLE);
        }
    }

    private void bindViews(View view) {
        bottomActionLayout = view.findViewById(R.id.file_detail_action_bottom_ll);
        contentLayout = (RelativeLayout) view.findViewById(R.id.video_preview_content_rl);
        videoPlayer = (StandardGSYVideoPlayer) view.findViewById(R.id.gsy_video_player);
        // The layout is shared with VideoPreviewActivity; its VideoView and spinner are not used
        // here.
        view.findViewById(R.id.video_preview_vv).setVisibility(View.GONE);
        view.findViewById(R.id.video_preview_pb).setVisibility(View.GONE);
    }

    @Override
    protected void showPreview() {
        // Without a host activity there is no intent to read and no title to set, so nothing is
        // loaded.
        if (previewActivity == null) {
            return;
        }
        // previewType falls back to 0 when the intent has no extra, and the menu then hides only
        // the save item.
        previewType = previewActivity.getIntent().getIntExtra("preview_type", 0);
        int mountId = fileData.getMountId();

        previewActivity.setTitle(fileData.getFileName());

        // A complete local copy avoids the network: playUrl becomes a file URL for the library
        // path.
        if (CloudUtils.isFileComplete(fileData.getFileHash(), fileData.getFileSize(), fileData.getFileName())) {
            String localPath = VelvovikConfig.getLibraryFilePath(fileData.getFileHash(), fileData.getFileName());

            playUrl = "file://" + localPath;
            // If copyFromCache throws, a tip is shown and playback is skipped, although playUrl
            // already holds the local URL.
            try {
                com.velvovik.cloud.util.CloudUtils.copyFromCache(localPath, fileData.getFileHash(), fileData.getFileSize());
            } catch (DownloadException e) {
                showTip(previewActivity.getString(R.string.tip_open_file_with_excepiton));
                return;
            }
            playVideo(playUrl);
        } else {
            // A video file name sends the transfer request, kept in urlTask. Any other name
            // requests URLs by hash, kept in downloadTask. Both report back to onResult through
            // this fragment.
            if (FileTypeUtils.isVideo(fileData.getFileName())) {
                urlTask = CloudApi.getInstance().addTransferAsync(mountId, fileData.getFullPath(), fileData.getFileHash(), this);
            } else {
                downloadTask = CloudApi.getInstance().getUrlByFileHashAsync(mountId, fileData.getFileHash(), "", true, this);
            }
        }
    }

    private void playVideo(String url) {
        // Hides whichever loading view the current mode uses and clears the base class's hasError
        // flag before the player is shown.
        if (isDetailMode) {
            detailProgressLayout.setVisibility(View.GONE);
        } else {
            infoView.setVisibility(View.GONE);
        }
        hasError = false;

        videoPlayer.setVisibility(View.VISIBLE);
        videoPlayer.getTitleTextView().setVisibility(View.GONE);
        videoPlayer.getBackButton().setVisibility(View.GONE);

        // A new OrientationUtils is built on every call and kept disabled, so rotation and full
        // screen wait until onPrepared enables it.
        orientationUtils = new OrientationUtils(getActivity(), videoPlayer);

        orientationUtils.setEnable(false);
        // The builder applies these options to videoPlayer: touch gestures on, no automatic
        // rotation, no landscape lock, and no caching while playing.
        new GSYVideoOptionBuilder()
                .setIsTouchWiget(true)
                .setRotateViewAuto(false)
                .setLockLand(false)
                .setAutoFullWithSize(true)
                .setShowFullAnimation(false)
                .setNeedLockFull(true)
                .setUrl(url)
                .setCacheWithPlay(false)
                .setVideoTitle("")
                .setVideoAllCallBack(new com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack() {
                    @Override
                    public void onPrepared(String url, Object... objects) {
                        super.onPrepared(url, objects);
                        //开始播放了才能旋转和全屏
                        orientationUtils.setEnable(true);
                        isVideoStarted = true;
                    }

                    @Override
                    public void onQuitFullscreen(String url, Object... objects) {
                        super.onQuitFullscreen(url, objects);
                        // Leaving full screen calls backToProtVideo on the helper, guarded in case
                        // no helper exists.
                        if (orientationUtils != null) {
                            orientationUtils.backToProtVideo();
                        }
                    }
                }).setLockClickListener(new LockClickListener() {
            @Override
            public void onClick(View view, boolean lock) {
                // While the lock is on, rotation is disabled so the player stays in place;
                // unlocking turns it back on.
                if (orientationUtils != null) {
                    //配合下方的onConfigurationChanged
                    orientationUtils.setEnable(!lock);
                }
            }
        }).build(videoPlayer);

        // Full screen is entered by hand: the helper resolves the orientation first, then
        // startWindowFullscreen takes over the window.
        videoPlayer.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //直接横屏
                orientationUtils.resolveByClick();

                //第一个true是否需要隐藏actionbar，第二个true是否需要隐藏statusbar
                videoPlayer.startWindowFullscreen(getActivity(), true, true);
            }
        });
    }

    /**
     * A value of false hides the system bars; in landscape the layout also extends under the
     * status bar and the action bar is always hidden, whatever the value.
     */
    private void setSystemBarsVisible(boolean visible) {
        // Example: landscape with visible false gives LAYOUT_FULLSCREEN | LOW_PROFILE | FULLSCREEN
        // | LAYOUT_STABLE. Portrait with visible true gives 0, which clears any flags set earlier.
        int uiOption = 0;
        if (isLandscape) {
            uiOption = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        if (!visible) {
            uiOption |= View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN //全屏
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }
        getActivity().getWindow().getDecorView().setSystemUiVisibility(uiOption);

        // The action bar is touched only when the host is an AppCompatActivity that actually has
        // one.
        if (getActivity() instanceof android.support.v7.app.AppCompatActivity
                && ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            if (!isLandscape) {
                if (visible) {
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                } else {
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                }
            } else {
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //旋转齿轮响应
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
                || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Other orientation values leave isLandscape and the bars alone. Bars change only
            // while the panel is expanded: landscape hides them and portrait shows them. A
            // collapsed or still unset panel is left as is.
            isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (isLandscape && panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                setSystemBarsVisible(false);
            } else if (panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                setSystemBarsVisible(true);
            }
        }

        //如果旋转了，就全屏
        if (isVideoStarted && !isPaused) {
            // Rotations reach the player only after playback was prepared and while the fragment
            // is not paused, so rotating during loading does not switch the player to full screen.
            videoPlayer.onConfigurationChanged(getActivity(), newConfig, orientationUtils, true, true);
        }
    }

    @Override
    public void onResult(int requestCode, Object result, int status) {
        // Status 1 is answered with the network tip, and handling ends before the result is read.
        if (status == 1) {
            showTip(previewActivity.getString(R.string.tip_net_is_not_available));
            return;
        }
        // Request 49 delivers a UriListData whose first URI is played, and 225 delivers a
        // LinkStatusData. Any other request code is ignored.
        if (requestCode == 49) {
            if (result == null) {
                showTip(previewActivity.getString(R.string.tip_connect_server_failed));
                return;
            }
            UriListData productUrl = (UriListData) result;

            if (productUrl.getCode() == 200) {
                String[] productUrlArray = productUrl.getUris();
                // A missing or empty URI list is reported as a server connection failure.
                if (productUrlArray != null && productUrlArray.length > 0) {
                    playUrl = productUrlArray[0];
                    playVideo(playUrl);
                } else {
                    showTip(previewActivity.getString(R.string.tip_connect_server_failed));
                }
            } else {
                showTip(productUrl.getErrorMsg());
            }
        } else if (requestCode == 225) {
            if (result == null) {
                showTip(previewActivity.getString(R.string.tip_connect_server_failed));
                return;
            }
            LinkStatusData statusData = (LinkStatusData) result;
            if (statusData.getCode() == 200) {
                // The order matters. A non-empty server value wins, then a URL with status 1, then
                // status -1 fails. Anything else, for example an empty server with status 0,
                // stores the returned id as transferKey and restarts polling.
                if (!TextUtils.isEmpty(statusData.getServer())) {
                    playUrl = statusData.getServer();
                    playVideo(playUrl);

                } else if (!TextUtils.isEmpty(statusData.getUrl()) && statusData.getStatus() == 1) {
                    playUrl = statusData.getUrl();
                    playVideo(playUrl);
                } else if (statusData.getStatus() == -1) {
                    showTip(previewActivity.getString(R.string.yk_video_file_trans_fail));
                } else {
                    transferKey = statusData.getId();
                    restartPolling();
                }
            } else {
                showTip(statusData.getErrorMsg());
            }
        }

    }

    private void restartPolling() {
        // Interrupting the old thread makes its sleep throw, so it returns without posting.
        // Resetting transStatus to 0 is needed because the new loop runs only while it is 0.
        if (pollThread != null) {
            pollThread.interrupt();
            pollThread = null;
        }

        transStatus = 0;

        startPolling();
    }

    /**
     * Synchronized so two callers on this method cannot both see a null pollThread and start two
     * threads.
     */
    private synchronized void startPolling() {
        if (pollThread == null) {
            pollThread = createPollThread();
            pollThread.start();
        }
    }

    // Polls the transcoding status until it succeeds or fails, then posts the result to the handler
    private Thread createPollThread() {
        return new Thread() {
            @Override
            public void run() {
                // With transfer unsupported the thread returns at once and no message is posted,
                // so the screen keeps its current state.
                if (!TextFormatter.isTransferSupported()) return;

                isPolling = true;
                LinkStatusData linkStatusData;
                // Each pass asks for the status by mount id and transferKey. A null reply just
                // waits and retries, and code 200 with status 0 keeps polling. Any other status is
                // stored and ends the loop, while a non-200 code becomes -1. Example: replies of
                // 0, 0 and 1 post MSG_PLAY_VIDEO about one second after the start.
                while (transStatus == 0 && isPolling) {
                    linkStatusData = CloudApi.getInstance().getTransferStatus(fileData.getMountId(), transferKey);
                    if (linkStatusData != null) {
                        if (linkStatusData.getCode() == 200) {
                            if (linkStatusData.getStatus() != 0) {
                                transStatus = linkStatusData.getStatus();
                                if (transStatus == 1) {
                                    playUrl = linkStatusData.getUrl();
                                }
                                break;
                            }
                        } else {
                            transStatus = -1;
                            break;
                        }
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                }

                // Statuses other than 1 and -1 end without a message. So does clearing isPolling,
                // which leaves transStatus at 0.
                if (transStatus == 1) {
                    Message message = new Message();
                    message.what = MSG_PLAY_VIDEO;
                    message.obj = playUrl;
                    messageHandler.sendMessage(message);
                } else if (transStatus == -1) {
                    messageHandler.sendEmptyMessage(MSG_SHOW_ERROR);
                }
            }
        };
    }


    private void showTip(String tip) {
        showError(tip);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Detaching cancels pending requests and tells the poll loop to stop after its current
        // pass. It also drops handler messages that are already queued.
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }

        if (urlTask != null) {
            urlTask.cancel(true);
            urlTask = null;
        }

        isPolling = false;
        messageHandler.removeMessages(MSG_SHOW_ERROR);
        messageHandler.removeMessages(MSG_PLAY_VIDEO);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.yk_menu_video_preview, menu);

        // In detail mode the function item follows the panel: hidden while collapsed, and shown
        // with save hidden when expanded. Outside detail mode, previewType 2 hides function, 1
        // hides share, and any other value hides save.
        if (isDetailMode) {
            if (isPanelCollapsed) {
                menu.findItem(R.id.menu_btn_function).setVisible(false);
            } else {
                menu.findItem(R.id.menu_btn_function).setVisible(true);
                menu.findItem(R.id.menu_btn_save_to_library).setVisible(false);
            }
        } else if (previewType == 2) {
            menu.findItem(R.id.menu_btn_function).setVisible(false);
        } else if (previewType == 1) {
            menu.findItem(R.id.menu_btn_share).setVisible(false);
        } else {
            menu.findItem(R.id.menu_btn_save_to_library).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class handles the item first; the return value still comes from the default
        // super call.
        handleMenuItem(item);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPanelStateChanged(SlidingUpPanelLayout.PanelState newState) {
        // panelState is kept for onConfigurationChanged. Collapsing brings the bars back and fades
        // the bottom actions in. Expanding fades them to INVISIBLE, so they keep their space. Both
        // rebuild the menu so onCreateOptionsMenu sees the new isPanelCollapsed.
        panelState = newState;
        if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            setSystemBarsVisible(true);
            bottomActionLayout.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
            bottomActionLayout.setVisibility(View.VISIBLE);
            isExpanded = false;
            isPanelCollapsed = true;
            getActivity().supportInvalidateOptionsMenu();
        } else if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            bottomActionLayout.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
            bottomActionLayout.setVisibility(View.INVISIBLE);
            isExpanded = true;
            isPanelCollapsed = false;
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    public void onPause() {
        // The player is paused before super.onPause, and isPaused is set afterwards. Rotations are
        // then kept from the player until onResume clears the flag.
        videoPlayer.getCurrentPlayer().onVideoPause();
        super.onPause();
        isPaused = true;
    }

    @Override
    public void onResume() {
        videoPlayer.getCurrentPlayer().onVideoResume(false);
        super.onResume();
        isPaused = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released only if playback was prepared. The orientation listener is
        // released whenever a helper was created.
        if (isVideoStarted) {
            videoPlayer.getCurrentPlayer().release();
        }
        if (orientationUtils != null) {
            orientationUtils.releaseListener();
        }
    }

    @Override
    protected long getSizeLimit() {
        return -1;
    }

    private static class PreviewHandler extends Handler {
        /**
         * A weak reference lets the fragment be collected while messages are still queued;
         * handleMessage then drops them.
         */
        private final WeakReference<VideoPreviewFragment> fragmentRef;

        public PreviewHandler(VideoPreviewFragment fragment) {
            super(Looper.getMainLooper());
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final VideoPreviewFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            switch (msg.what) {
                case MSG_PLAY_VIDEO:
                    fragment.playVideo((String) msg.obj);
                    break;
                case MSG_SHOW_ERROR:
                    // The tip text comes from the application rather than the fragment, so it does
                    // not depend on the fragment's activity.
                    fragment.showTip(GKApplication.getInstance().getString(R.string.yk_video_file_trans_fail));
                    break;
            }
        }
    }

}
