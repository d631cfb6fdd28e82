/*
 * Lists member remarks in a ListView and keeps them sorted oldest first by dateline whenever the
 * list is supplied, replaced or prepended. Each row shows the author's avatar, name, formatted
 * time and message, with mentions highlighted in color. Views are reused through a holder kept in
 * the row's tag.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.MemberMessageData;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.util.TextFormatter;

import io.github.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RemarkListAdapter extends AbstractInfoAdapter {
    private ArrayList<MemberMessageData> remarks;
    private Context context;
    private LayoutInflater inflater;

    public RemarkListAdapter(Context context, ArrayList<MemberMessageData> remarks) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.remarks = remarks;
        // Collections.sort reorders the passed list in place, so the caller's list object ends up
        // sorted as well.
        sortRemarks();
    }

    public void setRemarks(ArrayList<MemberMessageData> remarks) {
        this.remarks = remarks;
        // The new list is sorted but notifyDataSetChanged is not called here, so the caller must
        // refresh the view.
        sortRemarks();
    }


    public void addRemark(MemberMessageData remark) {
        if (remarks != null) {
            // Appends at the end without sorting, so dateline order holds only when the new remark
            // is not older than the last one.
            remarks.add(remark);
        }
    }

    public void prependRemarks(ArrayList<MemberMessageData> list) {
        // The final order is decided by datelines, not by insertion. Because Collections.sort is
        // stable, a prepended remark with the same dateline as an existing one stays ahead of it.
        // The list must not be null here.
        remarks.addAll(0, list);
        sortRemarks();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows as empty rather than failing.
        return remarks != null ? remarks.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return remarks != null ? remarks.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        RemarkViewHolder holder;

        if (v == null) {
            v = inflater.inflate(R.layout.yk_file_remark_item, null);

            holder = new RemarkViewHolder();

            holder.memberName = (TextView) v.findViewById(R.id.remark_member_name_tv);

            holder.dateline = (TextView) v.findViewById(R.id.remark_dateline_tv);

            holder.contentText = (EmojiconTextView) v.findViewById(R.id.remark_content_text_tv);

            holder.personPic = (ImageView) v.findViewById(R.id.remark_person_pic);

            holder.replyText = (TextView) v.findViewById(R.id.remark_reply_tv);

            holder.itemLayout = v.findViewById(R.id.remark_ll);

            v.setTag(holder);
        } else {
            holder = (RemarkViewHolder) v.getTag();
        }

        // The row's index is rewritten on every bind because recycled rows still carry the tag of
        // their previous position.
        holder.itemLayout.setTag(position);

        MemberMessageData remark = remarks.get(position);

        AvatarLoader.getInstance().loadAvatar(context, remark, holder.personPic);

        holder.memberName.setText(remark.getMemberName());

        holder.dateline.setText(TextFormatter.formatDate(remark.getDateline(), "yyyy-MM-dd HH:mm", context));

        // no reply action on the current member's own remarks
        holder.replyText.setVisibility(remark.getMemberId() == CloudApi.getInstance().getMemberId() ? View.GONE : View.VISIBLE);

        ArrayList<String> mentions = remark.getMentions();

        // getMentions must return a non-null list. A non-empty one produces a spannable that
        // colors each mention, and an empty one shows the plain message.
        if (mentions.size() > 0) {
            SpannableStringBuilder builder = TextFormatter.highlightMentions(context, remark.getMessage(), mentions, R.color.color_2, R.color.color_blue);
            holder.contentText.setText(builder);
        } else {
            holder.contentText.setText(remark.getMessage());
        }

        return v;
    }

    private static class RemarkViewHolder {
        ImageView personPic;

        TextView memberName;

        TextView dateline;

        EmojiconTextView contentText;

        TextView replyText;

        View itemLayout;
    }

    private void sortRemarks() {
        if (remarks != null) {
            // Sorts ascending by dateline, so the oldest remark is at position 0.
            Collections.sort(remarks, new RemarkComparator());
        }
    }

    public static class RemarkComparator implements Comparator<Object> {
        @Override
        public int compare(Object remark1, Object remark2) {
            // Uses comparisons rather than subtraction, so the sign is correct for any values.
            // Example: datelines 50 and 20 return 1, so 20 sorts first; equal datelines return 0.
            return ((MemberMessageData) remark1).getDateline() < ((MemberMessageData) remark2).getDateline() ? -1 : (((MemberMessageData) remark1).getDateline() > ((MemberMessageData) remark2).getDateline() ? 1 : 0);
        }
    }
}
