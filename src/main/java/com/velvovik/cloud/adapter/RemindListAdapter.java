/*
 * Lists remind messages in a ListView. Each row shows the sender's avatar and name, the time, the
 * content with highlighted mentions, and a summary of the message's first attached file with its
 * library name. Messages are sorted oldest first by dateline when the list is replaced or
 * prepended, and single items can be replaced by dateline or by message id. Both the row body and
 * its action button report clicks through onClick to the OnRemindActionListener. The listener
 * receives a row position read from view tags that getView rewrites on every bind. A
 * caller-supplied thumbnail loader draws previews for design files.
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
import com.velvovik.cloud.data.DialogMessage;
import com.velvovik.cloud.data.FileMessageData;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.data.MemberItem;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.image.ImageLoader;
import com.velvovik.library.util.TextFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RemindListAdapter extends AbstractInfoAdapter implements View.OnClickListener {
    private ArrayList<DialogMessage> reminds;
    private Context context;
    private LayoutInflater inflater;
    private OnRemindActionListener actionListener;
    private ImageLoader thumbnailLoader;

    public RemindListAdapter(Context context, ArrayList<DialogMessage> reminds, ImageLoader thumbnailLoader, OnRemindActionListener actionListener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.reminds = reminds;
        this.actionListener = actionListener;
        this.thumbnailLoader = thumbnailLoader;
        // Sets the loader's loading images before any row is bound; a null loader fails here.
        this.thumbnailLoader.setLoadingImages(R.drawable.ic_ai, R.drawable.ic_psd, R.drawable.ic_image);
    }

    public void setReminds(ArrayList<DialogMessage> reminds) {
        this.reminds = reminds;
        // Sorts the given list in place but does not notify, so the caller must refresh the view.
        sortReminds();
    }

    public void prependReminds(ArrayList<DialogMessage> list) {
        // With no list yet, the prepended items are ignored; otherwise they are merged and the
        // whole list is re-sorted by dateline.
        if (reminds != null) {
            reminds.addAll(0, list);
            sortReminds();
            notifyDataSetChanged();
        }
    }

    public void addOrUpdateRemind(DialogMessage remind) {
        if (reminds != null) {

            // The dateline serves as the identity: the first remind with an equal dateline is
            // replaced, otherwise the new one is appended without sorting or notifying. Example:
            // datelines [100, 200]; an incoming 200 replaces index 1, while 300 becomes index 2.
            boolean changeReminds = false;

            for (int i = 0; i < reminds.size(); i++) {
                if (remind.getDateline() == reminds.get(i).getDateline()) {
                    changeReminds = true;
                    reminds.set(i, remind);
                    break;
                }
            }

            if (!changeReminds) {
                reminds.add(remind);
            }
        }
    }

    /**
     * Matches by message id and replaces only the first match; getMessageId must not return null.
     * The file JSON is set on the note even if no match exists.
     */
    public void updateRemindNote(DialogMessage note, String filesJson) {
        if (reminds != null) {

            note.setFilesJson(filesJson);

            for (int i = 0; i < reminds.size(); i++) {
                if (note.getMessageId().equals(reminds.get(i).getMessageId())) {
                    reminds.set(i, note);
                    break;
                }
            }
        }

    }

    @Override
    public void onClick(View v) {


        // Without a listener clicks do nothing; with one, the position comes from the clicked
        // view's tag.
        if (actionListener != null) {
            int position = (int) v.getTag();

            // Clicks on the row body also arrive here with the action button as the view, so the
            // listener always receives that view.
            actionListener.onActionClick(this, v, position);
        }

    }

    @Override
    public int getCount() {
        return reminds != null ? reminds.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return reminds != null ? reminds.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        RemindViewHolder holder;

        if (v == null) {
            v = inflater.inflate(R.layout.yk_list_item_file_remind, null);

            holder = new RemindViewHolder();

            holder.personPic = (ImageView) v.findViewById(R.id.remind_message_person_pic_iv);

            holder.atMemberName = (TextView) v.findViewById(R.id.remind_message_at_member_tv);

            holder.dateline = (TextView) v.findViewById(R.id.remind_message_dateline_tv);

            holder.contentText = (TextView) v.findViewById(R.id.remind_message_content_tv);

            holder.fileIcon = (ImageView) v.findViewById(R.id.remind_message_file_img_iv);

            holder.fileName = (TextView) v.findViewById(R.id.remind_message_file_name_tv);

            holder.fileSize = (TextView) v.findViewById(R.id.remind_message_file_size_tv);

            holder.libraryName = (TextView) v.findViewById(R.id.remind_message_library_name_tv);

            holder.itemLayout = v.findViewById(R.id.remind_message_ll);

            holder.actionButton = v.findViewById(R.id.remind_message_action_iv);

            // Listeners are wired only when a row is created, which is enough because the position
            // tags are rewritten on each bind. If no listener was given, rows never receive click
            // handlers.
            if (actionListener != null) {
                final RemindViewHolder finalHolder = holder;
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Forwards body clicks using the action button, whose tag holds the same
                        // position as the row layout.
                        RemindListAdapter.this.onClick(finalHolder.actionButton);
                    }
                });
                holder.actionButton.setOnClickListener(this);
            }


            v.setTag(holder);
        } else {
            holder = (RemindViewHolder) v.getTag();
        }

        holder.itemLayout.setTag(position);

        holder.actionButton.setTag(position);

        DialogMessage remind = reminds.get(position);

        // Only the first attached file is shown, even when a message carries several.
        if (remind.getFiles() != null && remind.getFiles().size() > 0) {
            ArrayList<FileMessageData> files = remind.getFiles();

            FileMessageData file = files.get(0);

            // Clears any background a recycled row may still have.
            holder.fileIcon.setBackgroundResource(0);

            // Item type 1 draws the directory icon and, below, hides the size.
            if (file.getItemType() == 1) {
                holder.fileIcon.setImageResource(R.drawable.yk_ic_dir);
            } else {
                holder.fileIcon.setImageResource(FileTypeUtils.getIconResource(context, file.getFileName()));

                // Design files first show a type icon, then the loader is asked to draw the file
                // URL's image into the same view, using the tag set just before.
                if (FileTypeUtils.isDesignFile(file.getFileName())) {
                    // file kind for the thumbnail loader: 2 = ai, 1 = psd, 0 = other
                    if (FileTypeUtils.getExtension(file.getFileName()).equals("ai")) {
                        holder.fileIcon.setTag(2);
                    } else if (FileTypeUtils.getExtension(file.getFileName()).equals("psd")) {
                        holder.fileIcon.setTag(1);
                    } else {
                        holder.fileIcon.setTag(0);
                    }

                    String fileUrl = file.getUrl();
                    thumbnailLoader.loadImage(fileUrl, holder.fileIcon, false);
                }
            }

            holder.fileSize.setVisibility(file.getItemType() == 1 ? View.GONE : View.VISIBLE);

            // Directories get an empty size text so a recycled row does not keep a previous file's
            // size.
            holder.fileSize.setText(file.getItemType() == 1 ? "" : TextFormatter.formatFileSize(context, file.getFileSize()));

            holder.fileName.setText(file.getFileName());

            // getMountById must return a library for the file's item id, since its name is read
            // without a null check.
            LibraryMember library = MountDataBaseManager.getInstance().getMountById(file.getItemId());

            // Rows without files clear the file views, since the view may be recycled.
            holder.libraryName.setText(library.getLibraryName());

        } else {
            holder.fileIcon.setBackgroundResource(0);
            // The tag is cleared along with the image so no design-file kind carries over into
            // this reused row.
            holder.fileIcon.setTag(null);
            holder.fileIcon.setImageDrawable(null);
            holder.fileName.setText("");
            holder.fileSize.setText("");
            holder.libraryName.setText("");
        }

        // A temporary MemberItem is built so the avatar loader gets an ImageSource for the sender;
        // the sender's name and enterprise come from the cached member info of this dialog.
        MemberItem sender = getOrCreateInfo(remind.getDialogId(), remind.getSender(), remind);
        MemberItem memberItem = new MemberItem();
        memberItem.setMemberId(remind.getSender());
        memberItem.setName(sender.getName());
        memberItem.setEntId(sender.getEntId());
        AvatarLoader.getInstance().loadAvatar(context, memberItem, holder.personPic);

        // Shows the cached sender name rather than the raw sender id.
        holder.atMemberName.setText(sender.getName());

        holder.dateline.setText(TextFormatter.formatDate(remind.getDateline(), "yyyy-MM-dd HH:mm", context));

        ArrayList<String> mentions = remind.getMentions();

        // getMentions must be non-null. A non-empty list colors each mention in the content, and
        // an empty one shows the content as plain text.
        if (mentions.size() > 0) {
            SpannableStringBuilder builder = TextFormatter.highlightMentions(context, remind.getContent(), mentions, R.color.color_2, R.color.color_blue);
            holder.contentText.setText(builder);
        } else {
            holder.contentText.setText(remind.getContent());
        }

        return v;
    }

    private static class RemindViewHolder {
        ImageView personPic;

        TextView atMemberName;

        TextView dateline;

        TextView contentText;

        ImageView fileIcon;

        TextView fileName;

        TextView fileSize;

        TextView libraryName;

        View itemLayout;

        View actionButton;
    }

    private void sortReminds() {
        if (reminds != null) {
            // Sorts ascending by dateline, so the oldest remind is at position 0.
            Collections.sort(reminds, new RemindComparator());
        }
    }

    public interface OnRemindActionListener {
        /**
         * The adapter is passed in so the handler can read the clicked remind through
         * getItem(position).
         */
        public void onActionClick(RemindListAdapter adapter, View view, int position);
    }

    public static class RemindComparator implements Comparator<Object> {
        @Override
        public int compare(Object remind1, Object remind2) {
            // Same ordering as RemarkComparator: equal datelines return 0, and Collections.sort
            // keeps such items in their existing list order.
            return ((DialogMessage) remind1).getDateline() < ((DialogMessage) remind2).getDateline() ? -1 : (((DialogMessage) remind1).getDateline() > ((DialogMessage) remind2).getDateline() ? 1 : 0);
        }
    }
}
