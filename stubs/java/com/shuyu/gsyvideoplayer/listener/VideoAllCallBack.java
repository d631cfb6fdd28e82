/*
 * Stand-in for VideoAllCallBack of GSYVideoPlayer (com.shuyu.gsyvideoplayer.listener): the
 * player's playback and full-screen events. Each gets the url and then the title and the player.
 * Written for this project from its callers; only the members the app uses.
 */
package com.shuyu.gsyvideoplayer.listener;

public interface VideoAllCallBack {

    void onPrepared(String url, Object... objects);

    void onAutoComplete(String url, Object... objects);

    void onPlayError(String url, Object... objects);

    void onEnterFullscreen(String url, Object... objects);

    void onQuitFullscreen(String url, Object... objects);
}
