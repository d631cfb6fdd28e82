/*
 * Shows the announcement messages of one enterprise dialog as a list, ordered by dateline from
 * oldest to newest. The constructor and setItems sort the given list in place with
 * AnnouncementComparator, and setItems does not itself notify the view. getView reuses rows
 * through a view holder kept in the row tag. For each message it looks up the enterprise from the
 * dialog creator, the sender's member info and the contact groups of the scope. It then fills in
 * the timer or dateline, the scope line, the editor name and a summary of the attached files.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.Dialog2;
import com.velvovik.cloud.data.DialogMessage;
import com.velvovik.cloud.data.EnterpriseDialogInfo;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.FileMessageData;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.MemberItem;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.manager.CommonContactStore;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.util.TextFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AnnouncementAdapter extends AbstractInfoAdapter {

    private Context context;
    private LayoutInflater inflater;

    private ArrayList<DialogMessage> items;
    private Dialog2 enterprise;

    /**
     * Collections.sort works on the list object passed in, so the caller's list is reordered too;
     * a null list throws at the sort.
     */
    public AnnouncementAdapter(Context context, ArrayList<DialogMessage> items, Dialog2 enterprise) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        sortItems();
        this.enterprise = enterprise;
    }

    public void setItems(ArrayList<DialogMessage> items){
        this.items = items;
        sortItems();
    }

    /**
     * Collections.sort is stable, so messages with equal datelines keep their current relative
     * order.
     */
    private void sortItems() {
        Collections.sort(items, new AnnouncementComparator());
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so they follow the sorted order, not message identity.
        return position;
    }

    /**
     * Holds the row's child views so a recycled row skips the findViewById lookups; it is stored
     * with setTag and read back with getTag.
     */
    static class AnnouncementViewHolder {
        TextView unreadTv;
        TextView titleTv;
        TextView editorTv;
        TextView datelineTv;
        TextView rangeTv;
        ImageView fileIcon;
        TextView fileNameTv;
        TextView fileSizeTv;
        RelativeLayout fileLayout;
        LinearLayout previewLayout;
        TextView timerTv;
        TextView actionTv;
        LinearLayout itemLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AnnouncementViewHolder holder;
        // A row is inflated only when no recycled view is offered, and its holder is attached as
        // the tag that the else branch reads back.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ent_announcement_item, null);
            holder = new AnnouncementViewHolder();
            holder.unreadTv = (TextView) convertView.findViewById(R.id.ent_notice_unread_tv);
            holder.titleTv = (TextView) convertView.findViewById(R.id.ent_notice_title_tv);
            holder.editorTv = (TextView) convertView.findViewById(R.id.ent_notice_editor_tv);
            holder.datelineTv = (TextView) convertView.findViewById(R.id.ent_notice_dateline_tv);
            holder.rangeTv = (TextView) convertView.findViewById(R.id.ent_notice_range_tv);
            holder.fileIcon = (ImageView) convertView.findViewById(R.id.ent_notice_file_img_tv);
            holder.fileNameTv = (TextView) convertView.findViewById(R.id.ent_notice_file_name_tv);
            holder.fileSizeTv = (TextView) convertView.findViewById(R.id.ent_notice_filesize_tv);
            holder.fileLayout = (RelativeLayout) convertView.findViewById(R.id.ent_notice_file_rl);
            holder.previewLayout = (LinearLayout) convertView.findViewById(R.id.ent_notice_preview_ll);
            holder.timerTv = (TextView) convertView.findViewById(R.id.ent_notice_timer_tv);
            holder.actionTv = (TextView) convertView.findViewById(R.id.ent_notice_action_tv);
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.ent_notice_item_ll);
            convertView.setTag(holder);
        } else {
            holder = (AnnouncementViewHolder) convertView.getTag();
        }

        DialogMessage message = items.get(position);

        // The dialog's creator string is parsed as the enterprise id, and a non-numeric creator
        // makes Integer.parseInt throw NumberFormatException.
        int entId = Integer.parseInt(enterprise.getCreator());
        EnterpriseInfo entData = MountDataBaseManager.getInstance().getEntById(entId);
        // The result is used only for the editor name shown further down.
        MemberItem info = getOrCreateInfo(enterprise.getId(), message.getSender(), message);
        EnterpriseDialogInfo metadata = message.getMetadata();
        // State text "1" is handled as a timed announcement. Only the sender sees it, with the
        // scheduled time in place of the dateline; everyone else gets the preview hidden. In the
        // hidden case timerTv and actionTv keep whatever a recycled view last held.
        if (metadata.getStateText().equals("1")) {
            if (CloudApi.getInstance().getMemberId() == message.getSender()) {
                // The metadata time string is parsed as a long before formatting, so a non-numeric
                // time throws here.
                String time = TextFormatter.formatDate(Long.parseLong(metadata.getTime()), "yyyy/MM/dd HH:mm", context);
                holder.previewLayout.setVisibility(View.VISIBLE);
                holder.timerTv.setVisibility(View.VISIBLE);
                // The formatted time goes into the timer template, and getHighlightText then picks
                // out that time substring with the two colour resources.
                String timerText = String.format(context.getResources().getString(R.string.ent_notice_timer_text), time);
                SpannableStringBuilder sb = TextFormatter.getHighlightText(context, timerText, time, R.color.color_9, R.color.normal_text_selected);
                holder.timerTv.setText(sb);
                holder.actionTv.setText(context.getResources().getString(R.string.ent_notice_modify));
                holder.itemLayout.setBackgroundResource(R.drawable.ent_announcement_timer_item_bg);
                holder.datelineTv.setText(time);
            } else {
                holder.previewLayout.setVisibility(View.GONE);
                holder.itemLayout.setBackgroundResource(R.drawable.yk_dialog_message_sys_item_bg);
                holder.datelineTv.setText(TextFormatter.formatDate(message.getDateline(), "yyyy/MM/dd HH:mm", context));
            }
        } else {
            holder.previewLayout.setVisibility(View.VISIBLE);
            holder.timerTv.setVisibility(View.GONE);
            holder.actionTv.setText(context.getResources().getString(R.string.ent_notice_view_details));
            holder.itemLayout.setBackgroundResource(R.drawable.yk_dialog_message_sys_item_bg);
            holder.datelineTv.setText(TextFormatter.formatDate(message.getDateline(), "yyyy/MM/dd HH:mm", context));
        }

        // The metadata member ids are read as contact group ids of this enterprise, and their
        // group codes are joined with a full-width comma. For example, ids [5, 9] with codes
        // "Sales" and "Ops" give "Sales，Ops". A null or empty list falls back to the enterprise
        // name in the scope-name template.
        ArrayList<Integer> groupList = metadata.getMemberIds();
        String scopeText = "";
        if (groupList != null) {
            if (groupList.size() > 0) {
                for (int i = 0; i < groupList.size(); i++) {
                    int groupId = groupList.get(i);
                    GroupData contactGroup = CommonContactStore.getInstance().getContactGroup(groupId, entId);
                    // No separator is added after the last code, so the joined text never ends in
                    // a comma.
                    if (i == groupList.size() - 1) {
                        scopeText += contactGroup.getGroupCode();
                    } else {
                        scopeText += contactGroup.getGroupCode() + "，";
                    }
                }
            } else {
                scopeText = String.format(context.getString(R.string.ent_notice_scope_name), entData.getEntName());
            }
        } else {
            scopeText = String.format(context.getString(R.string.ent_notice_scope_name), entData.getEntName());
        }


        // Message type 1 hides the unread marker, and any other type shows it.
        holder.unreadTv.setVisibility(message.getType() == 1 ? View.GONE : View.VISIBLE);

        holder.titleTv.setText(metadata.getTitle());

        holder.rangeTv.setText(String.format(context.getString(R.string.ent_notice_scope_text), scopeText));

        holder.editorTv.setText(info.getName());

        // A null or empty file list hides the file area. A single file shows its own icon, name
        // and size, and several files show a fixed icon, the joined names and a count.
        if (message.getFiles() != null && message.getFiles().size() > 0) {
            holder.fileLayout.setVisibility(View.VISIBLE);
            if (message.getFiles().size() == 1) {
                FileMessageData file = message.getFiles().get(0);
                String fileName = file.getFileName();

                // item type 1 is a folder
                if (file.getItemType() == 1) {
                    holder.fileIcon.setImageResource(R.drawable.yk_ic_dir);
                    holder.fileSizeTv.setText("");
                } else {
                    // Design files get their icon from AvatarLoader, while other files use the
                    // icon resource that FileTypeUtils picks by name.
                    if (FileTypeUtils.isDesignFile(fileName)) {
                        AvatarLoader.getInstance().loadMemberAvatar(context, file, holder.fileIcon);
                    } else {
                        holder.fileIcon.setImageResource(FileTypeUtils.getIconResource(context, fileName));
                    }

                    holder.fileSizeTv.setText(TextFormatter.formatFileSize(context, file.getFileSize()));
                }

                holder.fileNameTv.setText(fileName);
            } else {

                holder.fileIcon.setImageResource(R.drawable.ic_xls);

                holder.fileNameTv.setText(joinFileNames(message.getFiles()));

                // The size field shows the total file count here, not a byte size.
                String total = String.format(context.getString(R.string.file_count_in_total_format), message.getFiles().size());
                holder.fileSizeTv.setText(total);
            }
        } else {
            holder.fileLayout.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Joins at most the first 20 file names with a full-width comma and no trailing separator; for
     * example, 25 files give 20 names, and an empty list gives "".
     */
    private String joinFileNames(ArrayList<FileMessageData> filearray) {
        int count = Math.min(filearray.size(), 20);

        String names = "";
        for (int i = 0; i < count; i++) {
            if (i == count - 1) {
                names += filearray.get(i).getFileName();
            } else {
                names += filearray.get(i).getFileName() + "，";
            }
        }

        return names;
    }

    /**
     * Orders messages by dateline in ascending order. It compares with < and > instead of
     * subtracting, so large long differences cannot overflow. Arguments that are not DialogMessage
     * make the cast throw ClassCastException.
     */
    public static class AnnouncementComparator implements Comparator<Object> {
        @Override
        public int compare(Object lhs, Object rhs) {
            DialogMessage msg1 = (DialogMessage) lhs;
            DialogMessage msg2 = (DialogMessage) rhs;
            if (msg1.getDateline() < msg2.getDateline())
                return -1;
            else if (msg1.getDateline() > msg2.getDateline())
                return 1;
            return 0;
        }

    }
}
