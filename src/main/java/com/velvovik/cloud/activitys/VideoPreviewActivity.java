/*
 * Plays a video file sent in a chat or a notice, from the "filedata" extra. The playback URL is
 * asked for with CloudApi.getUrlByFileHashAsync (task 49) by the file's mount and hash, then the
 * video streams in a VideoView with the system media controls. A "localFilePath" extra plays a file
 * already on the device instead.
 */
package com.velvovik.cloud.activitys;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.UriListData;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.data.FileData;
import com.velvovik.library.util.ToastUtils;

import java.io.File;

/**
 * The activity itself takes the answer to the URL request through onResult.
 */
public class VideoPreviewActivity extends ToolbarActivity implements BaseHttpEngine.ResponseCallback {

    private VideoView videoView;
    private ProgressBar progressBar;
    /**
     * Holds the URL request while it runs so onDestroy can cancel it; onResult sets it back to
     * null once an answer arrives.
     */
    private AsyncTask urlTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);
        setTitle(R.string.scr_title_video_preview);

        videoView = (VideoView) findViewById(R.id.video_preview_vv);
        progressBar = (ProgressBar) findViewById(R.id.video_preview_pb);
        videoView.setMediaController(new MediaController(this));
        // Playback starts only when the player is prepared, which for a stream can take a while;
        // until then the progress bar stays visible.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressBar.setVisibility(View.GONE);
                videoView.start();
            }
        });
        // Returning true marks the error as handled, so VideoView shows no error dialog of its own
        // and the tip is the only message.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                progressBar.setVisibility(View.GONE);
                ToastUtils.show(R.string.scr_tip_video_unavailable);
                return true;
            }
        });

        String localPath = getIntent().getStringExtra("localFilePath");
        Parcelable fileData = getIntent().getParcelableExtra("filedata");
        // A local file that exists wins over filedata; an empty path or a deleted file falls
        // through to the cloud file.
        if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
            play(Uri.fromFile(new File(localPath)));
        } else if (fileData instanceof FileData) {
            FileData file = (FileData) fileData;
            setTitle(file.getFilename());
            // The title switches to the file's name while its playback URL is fetched.
            urlTask = CloudApi.getInstance().getUrlByFileHashAsync(file.getMountId(), file.getFileHash(), "", true, this);
        } else {
            // Neither a usable local path nor a FileData extra arrived, so there is nothing to
            // play.
            progressBar.setVisibility(View.GONE);
            ToastUtils.show(R.string.scr_tip_video_unavailable);
        }
    }

    private void play(Uri uri) {
        // setVideoURI starts preparing the player; the prepared listener then hides the progress
        // bar and starts playback.
        videoView.setVideoURI(uri);
        videoView.requestFocus();
    }

    @Override
    public void onResult(int requestId, Object result, int errorType) {
        urlTask = null;
        // Only errorType 1 is treated as no network; any other value falls through to the result
        // check below.
        if (errorType == 1) {
            progressBar.setVisibility(View.GONE);
            ToastUtils.show(R.string.tip_net_is_not_available);
            return;
        }
        if (requestId == 49) {
            // Only the first URI is tried; a null result, an empty array or an empty first entry
            // all count as unavailable.
            String[] uris = result == null ? null : ((UriListData) result).getUris();
            if (uris != null && uris.length > 0 && !TextUtils.isEmpty(uris[0])) {
                play(Uri.parse(uris[0]));
            } else {
                progressBar.setVisibility(View.GONE);
                ToastUtils.show(R.string.scr_tip_video_unavailable);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops playback when the screen leaves the foreground.
        if (videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a URL request still running when the screen goes away.
        if (urlTask != null) {
            urlTask.cancel(true);
        }
        // stopPlayback stops the player and releases it.
        videoView.stopPlayback();
    }
}
