/*
 * Stand-in for LockClickListener of GSYVideoPlayer (com.shuyu.gsyvideoplayer.listener): told when
 * the full-screen lock button locks or unlocks the player's controls.
 * Written for this project from its callers; only the members the app uses.
 */
package com.shuyu.gsyvideoplayer.listener;

import android.view.View;

public interface LockClickListener {

    void onClick(View view, boolean lock);
}
