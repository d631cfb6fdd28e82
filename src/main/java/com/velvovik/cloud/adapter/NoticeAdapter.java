/*
 * Binds each row from the MessageData at its position. The row body, the file strip and the action
 * icon all use the adapter itself as their click listener. Each carries its row position in a tag
 * keyed by R.id.message_ll, so onClick can hand the position and the tapped view to
 * MessageItemClickListener. setMessages and appendMessages change the list without notifying, so
 * the caller refreshes the view. markHandled changes notices in place and redraws itself.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.velvovik.cloud.R;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.data.ChatMetaData;
import com.velvovik.library.data.MessageData;
import com.velvovik.library.util.TextFormatter;

import java.util.ArrayList;

/**
 * The notices of the notice screen, newest first: sender, time, text and, when the notice is
 * about a file, that file. Unread notices show the sender in bold. The action icon shows when a
 * tap opens a menu: a discussion notice (sort 0), or one with options not answered yet.
 */
public class NoticeAdapter extends BaseAdapter implements View.OnClickListener {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Stored exactly as the constructor gets it. getCount treats null as empty, but getItem and
     * getView index it directly.
     */
    private ArrayList<MessageData> messages;
    private final MessageItemClickListener listener;

    public NoticeAdapter(Context context, ArrayList<MessageData> messages, MessageItemClickListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.messages = messages;
        this.listener = listener;
    }

    public ArrayList<MessageData> getMessages() {
        return messages;
    }

    /**
     * Replaces the notices (a null list empties the screen).
     */
    public void setMessages(ArrayList<MessageData> messages) {
        // The given list is kept itself, not copied, so later appends and markHandled change the
        // caller's list too.
        this.messages = messages == null ? new ArrayList<MessageData>() : messages;
    }

    /**
     * Adds the notices of a further page after the ones shown.
     */
    public void appendMessages(ArrayList<MessageData> more) {
        if (more != null) {
            // Appends to the current list object, so the new notices show after the caller
            // notifies the adapter.
            messages.addAll(more);
        }
    }

    /**
     * The notice with this id was answered: its options are no longer offered.
     */
    public void markHandled(String id) {
        for (MessageData message : messages) {
            // Only notices still in STAT_UNHANDLE change. TextUtils.equals also counts two null
            // ids as equal.
            if (TextUtils.equals(message.getId(), id) && message.getStat() == MessageData.STAT_UNHANDLE) {
                message.setStat(MessageData.STAT_ACCEPTED);
            }
        }
        // Redrawing hides the action icon, because hasMenu needs STAT_UNHANDLE for notices with
        // options.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages == null ? 0 : messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.yk_notice_item, parent, false);
            holder = new ViewHolder();
            holder.row = view.findViewById(R.id.message_ll);
            holder.avatar = (ImageView) view.findViewById(R.id.notice_avatar_iv);
            holder.name = (TextView) view.findViewById(R.id.notice_member_name_tv);
            holder.dateline = (TextView) view.findViewById(R.id.notice_dateline_tv);
            holder.content = (TextView) view.findViewById(R.id.notice_content_tv);
            holder.file = view.findViewById(R.id.message_item_file_view_ll);
            holder.fileIcon = (ImageView) view.findViewById(R.id.notice_file_icon_iv);
            holder.fileName = (TextView) view.findViewById(R.id.notice_file_name_tv);
            holder.action = (ImageView) view.findViewById(R.id.message_action_iv);
            // Listeners are attached only when the view is inflated. Recycled views keep them,
            // which is why the position tags are reset on every bind.
            holder.row.setOnClickListener(this);
            holder.file.setOnClickListener(this);
            holder.action.setOnClickListener(this);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        MessageData message = messages.get(position);
        // A recycled view may have shown another row, so its position tags must be overwritten
        // here or a tap would report the old position.
        holder.row.setTag(R.id.message_ll, position);
        holder.file.setTag(R.id.message_ll, position);
        holder.action.setTag(R.id.message_ll, position);

        if (!TextUtils.isEmpty(message.getMemberPhoto())) {
            Picasso.get().load(message.getMemberPhoto()).placeholder(R.drawable.person)
                    .error(R.drawable.person).into(holder.avatar);
        } else {
            // Cancelling any pending load for this view keeps an earlier request from a recycled
            // row from replacing the default picture.
            Picasso.get().cancelRequest(holder.avatar);
            holder.avatar.setImageResource(R.drawable.person);
        }
        holder.name.setText(message.getMemberName());
        holder.name.setTypeface(null, message.isUnread() ? Typeface.BOLD : Typeface.NORMAL);
        // A dateline of zero or less shows an empty time.
        holder.dateline.setText(message.getDateline() > 0 ? TextFormatter.formatDateline(message.getDateline(), context) : "");
        String content = message.getRenderContent();
        // The rendered content is HTML, so tags become styled text rather than showing as raw
        // text.
        holder.content.setText(TextUtils.isEmpty(content) ? "" : Html.fromHtml(content));

        ChatMetaData meta = message.getMetaData();
        if (meta != null && !TextUtils.isEmpty(meta.getFullpath())) {
            String name = meta.getFullpath();
            // Removing a trailing slash lets a folder path keep its last name. For example,
            // "/docs/photos/" becomes "/docs/photos" and then "photos".
            if (name.endsWith("/")) {
                name = name.substring(0, name.length() - 1);
            }
            // When there is no slash, lastIndexOf gives -1 and the whole string is kept.
            // "/docs/report.pdf" gives "report.pdf".
            name = name.substring(name.lastIndexOf('/') + 1);
            holder.fileName.setText(name);
            // A dir value of 1 shows the folder icon. Any other value picks an icon from the file
            // name.
            holder.fileIcon.setImageResource(meta.getDir() == 1 ? R.drawable.ic_dir
                    : FileTypeUtils.getIconResource(context, name));
            holder.file.setVisibility(View.VISIBLE);
        } else {
            holder.file.setVisibility(View.GONE);
        }

        // A notice with sort 1, two options, STAT_UNHANDLE and not yet viewed shows the icon.
        // After markHandled sets STAT_ACCEPTED it is hidden.
        boolean hasMenu = message.getSort() == 0
                || (message.getOptDataList() != null && message.getOptDataList().size() > 0
                && message.getStat() == MessageData.STAT_UNHANDLE && !message.isView());
        // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift
        // between rows.
        holder.action.setVisibility(hasMenu ? View.VISIBLE : View.INVISIBLE);
        return view;
    }

    @Override
    public void onClick(View v) {
        Object position = v.getTag(R.id.message_ll);
        // A view whose tag is not an Integer, or a missing listener, makes the tap do nothing.
        if (listener != null && position instanceof Integer) {
            listener.onMessageItemClick(this, (Integer) position, v);
        }
    }

    private static class ViewHolder {
        View row;
        ImageView avatar;
        TextView name;
        TextView dateline;
        TextView content;
        View file;
        ImageView fileIcon;
        TextView fileName;
        ImageView action;
    }
}
