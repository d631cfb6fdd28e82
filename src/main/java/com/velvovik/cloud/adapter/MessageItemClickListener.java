package com.velvovik.cloud.adapter;

import android.view.View;

/**
 * Told which part of a notice row was tapped: the row (R.id.message_ll), its action icon
 * (R.id.message_action_iv) or its file (R.id.message_item_file_view_ll).
 */
public interface MessageItemClickListener {
    void onMessageItemClick(NoticeAdapter adapter, int position, View view);
}
