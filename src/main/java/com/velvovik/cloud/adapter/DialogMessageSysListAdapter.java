/*
 * Renders system messages in a single layout. "quit_org" and "join_org" events appear as a plain
 * tip line, and every other message appears in a clickable content container. In "link" display
 * mode, the metadata's full path and link URL are highlighted inside the content. The adapter is
 * its own click listener and finds the clicked message through the position stored in the
 * container's tag.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.DialogMessage;
import com.velvovik.library.util.TextFormatter;

import io.github.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;

public class DialogMessageSysListAdapter extends BaseMessageListAdapter implements OnClickListener {
    private String displayMode;

    public DialogMessageSysListAdapter(Context context, ArrayList<DialogMessage> arrayList,
                                       OnMessageActionListener listener, String displayMode) {
        super(context, arrayList, listener);
        this.displayMode = displayMode;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        DialogMessageSysViewHolder holder;
        // With a single layout, any convertView can be reused without checking its type.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.yk_dialog_message_sys_item, null);
            holder = new DialogMessageSysViewHolder();

            holder.datelineTv = (TextView) convertView.findViewById(R.id.dialog_message_sys_item_dateline_tv);
            holder.contentTv = (EmojiconTextView) convertView.findViewById(R.id.dialog_message_sys_item_content_etv);
            holder.tipTv = (TextView) convertView.findViewById(R.id.dialog_message_sys_item_tip_tv);
            holder.container = convertView.findViewById(R.id.dialog_message_sys_item_ll);

            holder.container.setOnClickListener(this);
            holder.container.setOnLongClickListener(this.longClickListener);

            convertView.setTag(holder);
        } else {
            holder = (DialogMessageSysViewHolder) convertView.getTag();
        }

        // The position tag is refreshed on every bind because recycled rows change positions.
        holder.container.setTag(position);

        DialogMessage message = this.items.get(position);
        // Each system message is marked read as soon as it is bound.
        message.setRead(true);

        // getAct must not be null. Membership events hide the container and show only the tip
        // text.
        if (message.getAct().equals("quit_org")
                || message.getAct().equals("join_org")) {
            holder.container.setVisibility(View.GONE);

            holder.tipTv.setVisibility(View.VISIBLE);
            holder.tipTv.setText(message.getContent());
        } else {
            holder.tipTv.setVisibility(View.GONE);
            holder.container.setVisibility(View.VISIBLE);
            // The colour is set on every bind so a recycled row always shows the same colour.
            holder.contentTv.setTextColor(ContextCompat.getColor(this.context, R.color.color_2));

            //增加link 功能
            if (this.displayMode.equals("link")) {
                ArrayList<String> mentionsList = new ArrayList<>();
                mentionsList.add(message.getMetadata().getFullPath());
                mentionsList.add(message.getMetadata().getLinkUrl());

                SpannableStringBuilder keywordStyleSpan = TextFormatter
                        .highlightMentions(this.context, message.getContent(), mentionsList, R.color.color_2, R.color.normal_text_selected);
                holder.contentTv.setText(keywordStyleSpan);
            } else {
                holder.contentTv.setText(message.getContent());
            }
        }

        // The dateline is set on every row, including tip rows.
        holder.datelineTv.setText(TextFormatter.formatDateline(message.getDateline(), this.context));
        return convertView;
    }

    /**
     * Reads the position from the container's tag and forwards that message to
     * listener.onMessageClick.
     */
    public void onClick(View view) {
        int pos = (Integer) view.getTag();
        this.listener.onMessageClick(this.items.get(pos));
    }

    static class DialogMessageSysViewHolder {
        TextView datelineTv;
        EmojiconTextView contentTv;
        View container;
        TextView tipTv;

        DialogMessageSysViewHolder() {
        }
    }
}
