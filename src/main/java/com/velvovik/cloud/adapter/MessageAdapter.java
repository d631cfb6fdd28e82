package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.Dialog2;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.library.util.TextFormatter;

import io.github.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists chat dialogs sorted by MessageComparator, with at most one "notice" dialog kept.
 */
public class MessageAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<Dialog2> messages;
    private Context context;
    private int noticeCount = 0;

    public MessageAdapter(Context context, ArrayList<Dialog2> messages) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.messages = messages;
        // Sorting here fails with a NullPointerException on a null list, even though getCount and
        // getItem allow null.
        sortMessages();
    }

    @Override
    public int getCount() {
        if (messages != null) {
            return messages.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (messages != null) {
            return messages.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Sorts and prunes the passed list in place, so the caller's list loses extra notice dialogs
     * too.
     */
    public void setMessages(ArrayList<Dialog2> newMessages) {
        this.messages = newMessages;
        sortMessages();
    }

    // Sorts the dialogs and keeps only the first "notice" dialog
    private void sortMessages() {
        Collections.sort(messages, new MessageComparator());
        ArrayList<Dialog2> noticeMessages = new ArrayList<>();
        // The notice row's badge counts the unread messages of every notice dialog.
        noticeCount = 0;
        for (Dialog2 message : messages) {
            // Every dialog needs a non-null type, or equals throws.
            if (message.getType().equals("notice")) {
                noticeMessages.add(message);
                noticeCount += message.getUnreadCount();
            }
        }
        if (noticeMessages.size() > 1) {
            // After the sort the first notice is the sticky or newest one; dropping it from the
            // removal list keeps it. With three notices, two are removed.
            noticeMessages.remove(0);
            messages.removeAll(noticeMessages);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageViewHolder holder;
        if (convertView == null) {
            holder = new MessageViewHolder();
            convertView = inflater.inflate(R.layout.message_dialog_single_item, null);
            holder.imageView = convertView.findViewById(R.id.message_dialog_img_iv);
            holder.titleTv = (TextView) convertView.findViewById(R.id.message_dialog_title_tv);
            holder.lastMessageTv = (EmojiconTextView) convertView.findViewById(R.id.message_dialog_last_message_tv);
            holder.dateTv = (TextView) convertView.findViewById(R.id.message_dialog_dateline_tv);
            holder.redCountTv = (TextView) convertView.findViewById(R.id.message_dialog_red_message_count_tv);
            holder.stickyView = convertView.findViewById(R.id.message_dialog_sticky_select_view_rl);
            holder.noDisturbIv = (ImageView) convertView.findViewById(R.id.message_dialog_no_disturb_flag_iv);
            holder.grayCountTv = (TextView) convertView.findViewById(R.id.message_dialog_gray_message_count_tv);
            convertView.setTag(holder);
        } else {
            holder = (MessageViewHolder) convertView.getTag();
        }

        Dialog2 dialog2 = messages.get(position);
        holder.titleTv.setText(dialog2.getName());
        holder.lastMessageTv.setText(dialog2.getLastMessageText());

        // A dateline of 0 means no date is shown, instead of a formatted epoch value.
        if (dialog2.getDateline() == 0) {
            holder.dateTv.setText("");
        } else {
            holder.dateTv.setText(TextFormatter.formatDateline(dialog2.getDateline(), context));
        }

        AvatarLoader.getInstance().loadAvatar(context, dialog2, holder.imageView);

        if (dialog2.isMuted()) {
            holder.noDisturbIv.setVisibility(View.VISIBLE);
            // Muted dialogs swap the red badge for a gray one; INVISIBLE keeps the red badge's
            // space in the layout.
            holder.redCountTv.setVisibility(View.INVISIBLE);

            // Counts above 99 are capped in the text, so 150 shows as "99+".
            String dialogRedCount = dialog2.getUnreadCount() > 99 ? "99+" : dialog2.getUnreadCount() + "";
            holder.grayCountTv.setText(dialogRedCount);
            holder.grayCountTv.setVisibility(dialog2.getUnreadCount() == 0 ? View.GONE : View.VISIBLE);
        } else {
            holder.noDisturbIv.setVisibility(View.INVISIBLE);
            holder.grayCountTv.setVisibility(View.GONE);

            if (dialog2.getType().equals("notice")) {
                holder.redCountTv.setText(noticeCount + "");
                holder.redCountTv.setVisibility(noticeCount == 0 ? View.INVISIBLE : View.VISIBLE);
            } else {
                String dialogRedCount = dialog2.getUnreadCount() > 99 ? "99+" : dialog2.getUnreadCount() + "";
                holder.redCountTv.setText(dialogRedCount);
                holder.redCountTv.setVisibility(dialog2.getUnreadCount() == 0 ? View.INVISIBLE : View.VISIBLE);
            }
        }
        // Both the background and the selected state follow the sticky flag, so recycled rows are
        // always reset.
        if (dialog2.isTop()) {
            holder.stickyView.setBackgroundResource(R.drawable.sticky_item_selector);
        } else {
            holder.stickyView.setBackgroundResource(R.drawable.listview_selector);
        }
        holder.stickyView.setSelected(dialog2.isTop());
        return convertView;
    }

    private static class MessageViewHolder {
        View imageView;
        TextView titleTv;
        EmojiconTextView lastMessageTv;
        TextView redCountTv;
        TextView dateTv;
        View stickyView;
        ImageView noDisturbIv;
        TextView grayCountTv;
    }

    // Sticky dialogs first, then newest first
    public static class MessageComparator implements Comparator<Object> {
        @Override
        public int compare(Object object1, Object object2) {
            Dialog2 dialog1 = (Dialog2) object1;
            Dialog2 dialog2 = (Dialog2) object2;
            if (!dialog1.isTop() && dialog2.isTop()) {
                return 1;
            } else if (dialog1.isTop() && !dialog2.isTop()) {
                return -1;
            }
            if (dialog1.getDateline() < dialog2.getDateline()) {
                return 1;
            } else if (dialog1.getDateline() > dialog2.getDateline()) {
                return -1;
            }
            return 0;
        }
    }
}
