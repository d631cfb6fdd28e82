/*
 * Stand-in for StandardGSYVideoPlayer of GSYVideoPlayer (com.shuyu.gsyvideoplayer.video): a video
 * player view (title, back, start/pause, full-screen and lock buttons) that plays through the
 * platform's android.widget.VideoView instead of the library's native engines.
 * Written for this project from its callers; only the members the app uses.
 */
package com.shuyu.gsyvideoplayer.video;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.shuyu.gsyvideoplayer.listener.LockClickListener;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;

public class StandardGSYVideoPlayer extends FrameLayout {

    private VideoView videoView;
    private TextView titleTextView;
    private ImageView backButton;
    private ImageView startButton;
    private ImageView fullscreenButton;
    private ImageView lockButton;

    private String url;
    private String title = "";
    private VideoAllCallBack videoAllCallBack;
    private LockClickListener lockClickListener;
    private boolean isTouchWiget = true;
    private boolean needLockFull;

    private boolean prepared;
    private boolean pausedByLifecycle;
    private int pausedPosition;
    private boolean fullscreen;
    private boolean locked;
    private int backVisibilityBeforeFull;
    private ViewGroup.LayoutParams paramsBeforeFull;
    private Activity fullscreenActivity;
    private boolean hidActionBar;
    private boolean hidStatusBar;

    public StandardGSYVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        float density = getResources().getDisplayMetrics().density;
        int button = (int) (44 * density);
        setBackgroundColor(0xFF000000);

        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        LinearLayout topBar = new LinearLayout(context);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        backButton = new ImageView(context);
        backButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        backButton.setContentDescription("Back");
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fullscreen) {
                    clearFullscreen();
                }
            }
        });
        topBar.addView(backButton, new LinearLayout.LayoutParams(button, button));
        titleTextView = new TextView(context);
        titleTextView.setTextColor(0xFFFFFFFF);
        titleTextView.setSingleLine(true);
        topBar.addView(titleTextView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        addView(topBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, button, Gravity.TOP));

        startButton = new ImageView(context);
        startButton.setImageResource(android.R.drawable.ic_media_play);
        startButton.setContentDescription("Play");
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickStart();
            }
        });
        addView(startButton, new LayoutParams((int) (64 * density), (int) (64 * density), Gravity.CENTER));

        fullscreenButton = new ImageView(context);
        fullscreenButton.setImageResource(android.R.drawable.ic_menu_zoom);
        fullscreenButton.setContentDescription("Full screen");
        fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startWindowFullscreen(getContext(), true, true);
            }
        });
        addView(fullscreenButton, new LayoutParams(button, button, Gravity.BOTTOM | Gravity.END));

        lockButton = new ImageView(context);
        lockButton.setImageResource(android.R.drawable.ic_lock_idle_lock);
        lockButton.setContentDescription("Lock");
        lockButton.setVisibility(GONE);
        lockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locking here only marks the button and stops taps on the picture from toggling
                // the start button, unlike GSYVideoPlayer, which also hides the other controls
                // while locked.
                locked = !locked;
                lockButton.setSelected(locked);
                if (lockClickListener != null) {
                    lockClickListener.onClick(v, locked);
                }
            }
        });
        addView(lockButton, new LayoutParams(button, button, Gravity.CENTER_VERTICAL | Gravity.START));

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (videoAllCallBack != null) {
                    videoAllCallBack.onPrepared(url, title, StandardGSYVideoPlayer.this);
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                startButton.setImageResource(android.R.drawable.ic_media_play);
                startButton.setVisibility(VISIBLE);
                if (videoAllCallBack != null) {
                    videoAllCallBack.onAutoComplete(url, title, StandardGSYVideoPlayer.this);
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                prepared = false;
                startButton.setImageResource(android.R.drawable.ic_media_play);
                startButton.setVisibility(VISIBLE);
                if (videoAllCallBack != null) {
                    videoAllCallBack.onPlayError(url, title, StandardGSYVideoPlayer.this);
                }
                return true;
            }
        });
        // A tap on the picture shows or hides the start button while playing.
        videoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTouchWiget && !locked && videoView.isPlaying()) {
                    startButton.setVisibility(startButton.getVisibility() == VISIBLE ? GONE : VISIBLE);
                }
            }
        });
    }

    // ---------------------------------------------------------------- options (set by the builder)

    /** Sets what to play; playback starts when the user taps start. */
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        this.url = url;
        this.title = title == null ? "" : title;
        titleTextView.setText(this.title);
        prepared = false;
        return true;
    }

    public void setVideoAllCallBack(VideoAllCallBack videoAllCallBack) {
        this.videoAllCallBack = videoAllCallBack;
    }

    public void setLockClickListener(LockClickListener lockClickListener) {
        this.lockClickListener = lockClickListener;
    }

    /**
     * In this stub the flag only gates the tap on the picture that shows or hides the start
     * button, unlike GSYVideoPlayer, where it enables sliding on the video to change progress,
     * volume and brightness, which this stub does not offer at all.
     */
    public void setIsTouchWiget(boolean isTouchWiget) {
        this.isTouchWiget = isTouchWiget;
    }

    public void setNeedLockFull(boolean needLockFull) {
        this.needLockFull = needLockFull;
    }

    /** Sensor-driven rotation is not offered by this stand-in; kept for the builder. */
    public void setRotateViewAuto(boolean rotateViewAuto) {
    }

    /**
     * The value is ignored in this stub, unlike GSYVideoPlayer, where true keeps full screen
     * locked to landscape.
     */
    public void setLockLand(boolean lockLand) {
    }

    /**
     * The value is ignored in this stub, unlike GSYVideoPlayer, where true picks portrait or
     * landscape full screen from the video's size; here landscape always enters full screen and
     * portrait always leaves it.
     */
    public void setAutoFullWithSize(boolean autoFullWithSize) {
    }

    /**
     * The value is ignored in this stub, so full screen is entered and left without animation,
     * unlike GSYVideoPlayer, which animates the change when it is true.
     */
    public void setShowFullAnimation(boolean showFullAnimation) {
    }

    // ---------------------------------------------------------------- views

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public ImageView getBackButton() {
        return backButton;
    }

    public ImageView getFullscreenButton() {
        return fullscreenButton;
    }

    public ImageView getStartButton() {
        return startButton;
    }

    /** The player playing now: this view (full screen happens in place). */
    public StandardGSYVideoPlayer getCurrentPlayer() {
        return this;
    }

    // ---------------------------------------------------------------- playback

    private void clickStart() {
        if (url == null) {
            return;
        }
        if (videoView.isPlaying()) {
            videoView.pause();
            startButton.setImageResource(android.R.drawable.ic_media_play);
        } else if (prepared) {
            videoView.start();
            startButton.setImageResource(android.R.drawable.ic_media_pause);
            startButton.setVisibility(GONE);
        } else {
            startPlayLogic();
        }
    }

    public void startPlayLogic() {
        if (url == null) {
            return;
        }
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
        startButton.setImageResource(android.R.drawable.ic_media_pause);
        startButton.setVisibility(GONE);
    }

    public void onVideoPause() {
        if (videoView.isPlaying()) {
            pausedPosition = videoView.getCurrentPosition();
            videoView.pause();
            pausedByLifecycle = true;
            startButton.setImageResource(android.R.drawable.ic_media_play);
            startButton.setVisibility(VISIBLE);
        }
    }

    /** Resumes what onVideoPause paused; seek: go back to the paused position first. */
    public void onVideoResume(boolean seek) {
        if (!pausedByLifecycle) {
            return;
        }
        pausedByLifecycle = false;
        if (seek && pausedPosition > 0) {
            videoView.seekTo(pausedPosition);
        }
        videoView.start();
        startButton.setImageResource(android.R.drawable.ic_media_pause);
        startButton.setVisibility(GONE);
    }

    public void release() {
        videoView.stopPlayback();
        prepared = false;
        pausedByLifecycle = false;
    }

    // ---------------------------------------------------------------- full screen

    /**
     * Full screen in place: the view fills its parent and, as asked, the action bar and the status
     * bar are hidden. Called again while full screen, it leaves full screen.
     */
    public StandardGSYVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        if (fullscreen) {
            clearFullscreen();
            return this;
        }
        fullscreen = true;
        fullscreenActivity = findActivity(context);
        hidActionBar = actionBar;
        hidStatusBar = statusBar;
        showSystemBars(false);
        paramsBeforeFull = getLayoutParams();
        if (paramsBeforeFull != null) {
            ViewGroup.LayoutParams full = new ViewGroup.LayoutParams(paramsBeforeFull);
            full.width = ViewGroup.LayoutParams.MATCH_PARENT;
            full.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(copyType(paramsBeforeFull, full));
        }
        backVisibilityBeforeFull = backButton.getVisibility();
        backButton.setVisibility(VISIBLE);
        lockButton.setVisibility(needLockFull ? VISIBLE : GONE);
        if (videoAllCallBack != null) {
            videoAllCallBack.onEnterFullscreen(url, title, this);
        }
        return this;
    }

    private void clearFullscreen() {
        if (!fullscreen) {
            return;
        }
        fullscreen = false;
        locked = false;
        lockButton.setSelected(false);
        lockButton.setVisibility(GONE);
        backButton.setVisibility(backVisibilityBeforeFull);
        if (paramsBeforeFull != null) {
            setLayoutParams(paramsBeforeFull);
        }
        showSystemBars(true);
        fullscreenActivity = null;
        if (videoAllCallBack != null) {
            videoAllCallBack.onQuitFullscreen(url, title, this);
        }
    }

    /** Landscape goes full screen and portrait leaves it, as the rotation asks. */
    public void onConfigurationChanged(Activity activity, Configuration newConfig, OrientationUtils orientationUtils,
                                       boolean hideActionBar, boolean hideStatusBar) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!fullscreen) {
                startWindowFullscreen(activity, hideActionBar, hideStatusBar);
            }
        } else if (fullscreen) {
            clearFullscreen();
        }
    }

    private ViewGroup.LayoutParams copyType(ViewGroup.LayoutParams original, ViewGroup.LayoutParams size) {
        if (original instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams copy;
            if (original instanceof FrameLayout.LayoutParams) {
                copy = new FrameLayout.LayoutParams((FrameLayout.LayoutParams) original);
            } else if (original instanceof LinearLayout.LayoutParams) {
                copy = new LinearLayout.LayoutParams((LinearLayout.LayoutParams) original);
            } else {
                copy = new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams) original);
            }
            copy.width = size.width;
            copy.height = size.height;
            copy.setMargins(0, 0, 0, 0);
            return copy;
        }
        return size;
    }

    private void showSystemBars(boolean show) {
        Activity activity = fullscreenActivity;
        if (activity == null) {
            return;
        }
        if (hidStatusBar) {
            if (show) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        if (hidActionBar && activity instanceof android.support.v7.app.AppCompatActivity) {
            android.support.v7.app.ActionBar bar = ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar();
            if (bar != null) {
                if (show) {
                    bar.show();
                } else {
                    bar.hide();
                }
            }
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
