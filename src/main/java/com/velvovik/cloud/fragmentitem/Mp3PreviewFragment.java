/*
 * Plays an audio file from a local cached copy or from a URL that the server returns. showPreview
 * uses the local file when the cached copy passes the completeness check; otherwise it requests a
 * URL asynchronously, and onResult checks the response. Both paths end in preparePlayer, which
 * prepares the player in the background. When ready, the player either starts at once or, in
 * detail mode, waits for a tap on the play text. While the screen lives, progressUpdater reposts
 * itself on the main-thread handler to refresh the times and seek bar, until onDestroy removes it
 * and releases the player. Panel callbacks store the panel state and switch the bottom actions,
 * system bars and menu, and configuration changes reuse the stored state.
 */
package com.velvovik.cloud.fragmentitem;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.UriListData;
import com.velvovik.cloud.listener.OnPreviewListener;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.exception.DownloadException;
import com.velvovik.library.util.ToastUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.Locale;

/**
 * Acts as the click listener for both play controls and as the callback that receives the
 * download-URL response in onResult.
 */
public class Mp3PreviewFragment extends PreviewFragment implements View.OnClickListener, OnPreviewListener, BaseHttpEngine.ResponseCallback {
    private ProgressBar loadingProgressBar;

    private TextView playTextView, durationTextView, elapsedTimeTextView, nameTextView, descTextView;
    private SeekBar progressSeekBar;
    private RelativeLayout contentLayout;
    private View detailView;

    private ImageView playPauseImageView;

    private String mediaUrl;

    /**
     * Last state reported to onPanelStateChanged. It is null until the first callback, so
     * onConfigurationChanged leaves the system bars alone before then.
     */
    private SlidingUpPanelLayout.PanelState slideState;
    private boolean expanded;
    /**
     * Starts true so that, in detail mode, a menu built before any panel callback hides the
     * function button, as for a collapsed panel.
     */
    private boolean collapsed = true;
    /**
     * Set only in onConfigurationChanged, so it stays false until a portrait or landscape change
     * arrives, even if the screen starts in landscape.
     */
    private boolean landscape;

    /**
     * Created up front and swapped for a new instance in preparePlayer when it is playing.
     * onDestroy releases whichever instance is current then.
     */
    public MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Bound to the main looper so progressUpdater runs on the UI thread and can update the views
     * directly.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());

    private View bottomActionLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_mp3_preview, container, false);

        bindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Outside detail mode the bottom action layout keeps the visibility given by the layout
        // file.
        if (isDetailMode) {
            bottomActionLayout.setVisibility(View.VISIBLE);
        }
    }

    private void bindViews(View view) {
        bottomActionLayout = view.findViewById(R.id.file_detail_action_bottom_ll);
        contentLayout = (RelativeLayout) view.findViewById(R.id.mp3_preview_content_rl);
        playTextView = (TextView) view.findViewById(R.id.mp3_preview_detail_play_tv);
        loadingProgressBar = (ProgressBar) view.findViewById(R.id.mp3_loading_pb);
        detailView = view.findViewById(R.id.mp3_preview_detail_view_ll);
        nameTextView = (TextView) view.findViewById(R.id.mp3_name_tv);
        descTextView = (TextView) view.findViewById(R.id.mp3_desc_tv);
        elapsedTimeTextView = (TextView) view.findViewById(R.id.mp3_song_elapsed_time);
        durationTextView = (TextView) view.findViewById(R.id.mp3_song_duration);
        progressSeekBar = (SeekBar) view.findViewById(R.id.mp3_song_progress);
        playPauseImageView = (ImageView) view.findViewById(R.id.mp3_playpause_btn_iv);
        // Both play controls route to onClick, which tells them apart by view id.
        playTextView.setOnClickListener(this);
        playPauseImageView.setOnClickListener(this);
    }

    @Override
    protected void showPreview() {
        // Defaults to 0 when the intent lacks the extra. onCreateOptionsMenu treats 1, 2 and every
        // other value differently.
        previewType = previewActivity.getIntent().getIntExtra("preview_type", 0);
        int libraryId = fileData.getMountId();
        previewActivity.setTitle(fileData.getFileName());

        // When the cached copy passes this check it is played directly. Otherwise the URL is
        // fetched asynchronously and playback continues in onResult.
        if (CloudUtils.isFileComplete(fileData.getFileHash(), fileData.getFileSize(), fileData.getFileName())) {
            String localFileName = VelvovikConfig.getLibraryFilePath(fileData.getFileHash(), fileData.getFileName());
            mediaUrl = "file://" + localFileName;
            try {
                // If copying fails, the tip is shown and the method returns before the player is
                // prepared, so nothing plays.
                CloudUtils.copyFromCache(localFileName, fileData.getFileHash(), fileData.getFileSize());
            } catch (DownloadException e) {
                showTip(previewActivity.getString(R.string.tip_open_file_with_excepiton));
                return;
            }
            if (isDetailMode) {
                progressContentView.setVisibility(View.GONE);
                loadingProgressBar.setVisibility(View.GONE);
            } else {
                infoView.setVisibility(View.GONE);
            }
            preparePlayer();
        } else {
            // The request handle is kept in task, and the answer arrives in onResult because this
            // fragment is passed as the callback.
            task = CloudApi.getInstance().getUrlByFileHashAsync(libraryId, fileData.getFileHash(), "", true, this);
        }
    }

    /**
     * 弹出错误提示框
     */
    private void showTip(String tip) {
        showError(tip);
    }

    @Override
    public void onResult(int requestId, Object results, int errorType) {
        // 网络不可用
        if (errorType == 1) {
            showTip(previewActivity.getString(R.string.tip_net_is_not_available));
            return;
        }


        // 从服务器获取下载地址失败
        if (results == null) {
            showTip(previewActivity.getString(R.string.tip_connect_server_failed));
            return;
        }

        UriListData uriListData = (UriListData) results;
        // 服务器返回错误码
        if (uriListData.getCode() != 200) {
            showTip(uriListData.getErrorMsg());
            return;
        }

        final String[] uris = uriListData.getUris();

        // The progress views are hidden before the empty check, so an empty URI list shows the tip
        // in place of the spinner.
        if (isDetailMode) {
            detailProgressLayout.setVisibility(View.GONE);
        } else {
            infoView.setVisibility(View.GONE);
        }

        if (uris == null || uris.length <= 0) {
            showTip(previewActivity.getString(R.string.tip_connect_server_failed));
            return;
        }

        // Only the first URI is used; any further entries are ignored.
        mediaUrl = uris[0];

        preparePlayer();
    }

    public void preparePlayer() {
        try {
            // Guards against a null player before isPlaying is called on it.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            // A playing player is stopped, released and replaced, so the new data source goes to a
            // fresh instance. A player that is not playing is reused as it is.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                mediaPlayer = new MediaPlayer();
            }

            mediaPlayer.setDataSource(mediaUrl);
            // prepareAsync() below returns at once, and playback begins from the prepared listener.
            // A failure while preparing reaches the error listener, and one thrown here is shown
            // as a tip below.
            mediaPlayer.setLooping(false);

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Hides the spinner that a tap on the detail play text shows, so a failed
                    // start does not leave it spinning.
                    setLoadingVisible(false);
                    ToastUtils.showToast(previewActivity.getString(R.string.yk_mp3_preview_error_exception));
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener.
                    return true;
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playPauseImageView.setImageResource(R.drawable.ic_audio_play);
                    // After completion the icon switches back to play and the player stays in
                    // place. A later start() from togglePlayback then plays the track again from
                    // the beginning.
                    mediaPlayer.pause();
                }
            });

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // In detail mode playback waits for the user to tap the play text. Otherwise
                    // it starts as soon as the source is ready.
                    if (isDetailMode) {
                        playTextView.setVisibility(View.VISIBLE);
                    } else {
                        startPlayback();
                    }
                }
            });
            mediaPlayer.prepareAsync();

        } catch (Exception e) {
            e.printStackTrace();
            showTip(previewActivity.getString(R.string.tip_open_file_with_excepiton));
        }
    }

    public void startPlayback() {
        detailView.setVisibility(View.VISIBLE);
        playPauseImageView.setImageResource(R.drawable.ic_audio_pause);
        // Seek bar units are milliseconds, so a 185000 ms track gives a max of 185000, with one
        // step per millisecond.
        progressSeekBar.setProgress(mediaPlayer.getCurrentPosition());
        progressSeekBar.setMax(mediaPlayer.getDuration());
        // Starts the refresh loop, whose first run also hides the loading spinner.
        handler.post(progressUpdater);
        mediaPlayer.start();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.mp3_playpause_btn_iv) {
            // The icon is chosen from the state before toggling, so it shows the state after it:
            // the pause icon while playing, the play icon while paused.
            if (mediaPlayer.isPlaying()) {
                playPauseImageView.setImageResource(R.drawable.ic_audio_play);
            } else {
                playPauseImageView.setImageResource(R.drawable.ic_audio_pause);
            }
            togglePlayback();
        } else if (v.getId() == R.id.mp3_preview_detail_play_tv) {
            // Playing from detail mode expands the panel, which also stops it from being dragged.
            playTextView.setVisibility(View.INVISIBLE);
            setLoadingVisible(true);
            if (previewActivity != null) {
                previewActivity.setPanelCollapsed(false);
            }
            // The spinner shown just above stays visible until the first progressUpdater run hides
            // it.
            startPlayback();

        }
    }

    /**
     * Each run rewrites the name, description, times and seek bar, then installs a new seek bar
     * listener in place of the previous one.
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            setLoadingVisible(false);
            nameTextView.setText(fileData.getFileName());
            descTextView.setText(fileData.getDescription());
            // Positions in milliseconds are shown as minutes and seconds. Minutes do not wrap
            // after 59, so 3725000 ms shows as 62:05.
            elapsedTimeTextView.setText(formatTime(mediaPlayer.getCurrentPosition()));
            durationTextView.setText(formatTime(mediaPlayer.getDuration()));
            // Progress set from code reaches the listener with fromUser false, so only drags by
            // the user move the player.
            progressSeekBar.setProgress(mediaPlayer.getCurrentPosition());
            progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        mediaPlayer.seekTo(seekBar.getProgress());
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Reposting at the end keeps the loop going every 100 ms; removeCallbacks in onDestroy
            // ends it.
            handler.postDelayed(progressUpdater, 100);
        }
    };


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Starts from the full menu and hides items per mode. supportInvalidateOptionsMenu in
        // onPanelStateChanged rebuilds the menu when the panel settles.
        inflater.inflate(R.menu.yk_menu_video_preview, menu);

        // In detail mode, a collapsed panel hides the function button, and an expanded one shows
        // it but hides save to library. Other modes hide the function button for type 2, share for
        // type 1, and save to library for any other type, including the default 0.
        if (isDetailMode) {
            if (collapsed) {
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
        // The item is handled here first and is still passed to the superclass, whose result is
        // returned.
        handleMenuItem(item);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Undefined or square orientations return early and leave landscape unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return;
        }

        // Only an expanded panel changes the bars: landscape hides them and portrait shows them. A
        // collapsed or moving panel is left as it is.
        if (landscape && slideState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            setSystemBarsVisible(false);
        } else if (slideState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            setSystemBarsVisible(true);
        }
    }

    private String formatTime(int millis) {
        // Integer division drops the remainder, so 59999 ms shows as 00:59, and a value of -1
        // shows as 00:00.
        int seconds = millis / 1000;
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private void setLoadingVisible(boolean isVisible) {
        loadingProgressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void setSystemBarsVisible(boolean visible) {
        // Landscape always keeps the layout full screen and the action bar hidden.
        int newUiOptions = landscape ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN : 0;
        // Hiding adds the stable layout, fullscreen and low profile flags. Showing in portrait
        // passes 0, which clears every flag set before.
        if (!visible) {
            newUiOptions = newUiOptions | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        getActivity().getWindow().getDecorView().setSystemUiVisibility(newUiOptions);

        // The action bar is changed only when the host is an AppCompatActivity that has a support
        // action bar.
        if (getActivity() instanceof android.support.v7.app.AppCompatActivity) {
            if (((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                if (!landscape) {
                    if (visible) ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                    else ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                } else {
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                }
            }
        }
    }


    @Override
    public void onPanelStateChanged(SlidingUpPanelLayout.PanelState newState) {
        // Stored for onConfigurationChanged. States other than collapsed and expanded are only
        // stored.
        this.slideState = newState;

        if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            // Calls setSystemBarsVisible(true), which in portrait shows the bars and the action
            // bar again, and clears any loading spinner still showing.
            setSystemBarsVisible(true);
            setLoadingVisible(false);
            bottomActionLayout.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
            bottomActionLayout.setVisibility(View.VISIBLE);
            expanded = false;
            collapsed = true;
            // Rebuilds the menu so onCreateOptionsMenu sees the new collapsed flag.
            getActivity().supportInvalidateOptionsMenu();
        } else if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            // Expanding fades out the bottom actions but leaves the system bars as they are.
            bottomActionLayout.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
            bottomActionLayout.setVisibility(View.INVISIBLE);
            expanded = true;
            collapsed = false;
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    public void togglePlayback() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else {
            // After a pause, start() resumes from the paused position.
            mediaPlayer.start();
        }
    }

    @Override
    public void onDestroy() {
        // The updater is removed first, so no pending run reads the player after it is released.
        handler.removeCallbacks(progressUpdater);
        try {
            mediaPlayer.stop();
        } catch (IllegalStateException e) {
            // A player that never reached the prepared state cannot be stopped.
        }
        mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    protected long getSizeLimit() {
        // Evaluates to 104857600 in int arithmetic, then widens to long.
        return 100 * 1024 * 1024;
    }
}
