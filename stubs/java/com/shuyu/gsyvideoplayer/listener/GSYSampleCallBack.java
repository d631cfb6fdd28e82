/*
 * Stand-in for GSYSampleCallBack of GSYVideoPlayer (com.shuyu.gsyvideoplayer.listener): a
 * VideoAllCallBack doing nothing, to override the events wanted.
 * Written for this project from its callers; only the members the app uses.
 */
package com.shuyu.gsyvideoplayer.listener;

public class GSYSampleCallBack implements VideoAllCallBack {

    @Override
    public void onPrepared(String url, Object... objects) {
    }

    @Override
    public void onAutoComplete(String url, Object... objects) {
    }

    @Override
    public void onPlayError(String url, Object... objects) {
    }

    @Override
    public void onEnterFullscreen(String url, Object... objects) {
    }

    @Override
    public void onQuitFullscreen(String url, Object... objects) {
    }
}
