package com.velvovik.cloud.listener;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * Told by PreviewActivity when its sliding detail panel settles in a new state, so the preview
 * page can show or hide its own controls to match.
 */
public interface OnPreviewListener {

    void onPanelStateChanged(SlidingUpPanelLayout.PanelState newState);
}
