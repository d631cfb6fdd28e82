/*
 * Lists file activity history as animated, expandable rows, or as a single placeholder row when
 * the list starts empty. Each row shows who did what, the version, the size, the time and an
 * avatar. A dropdown button expands the row through the AnimatedListAdapter base, and the look and
 * revert controls inside it report to HistoryActionListener with the clicked view and the row
 * position. Every row view is passed through super.getView before it is returned.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.animation.AnimatedListAdapter;
import com.velvovik.cloud.animation.AnimationFrameLayout;
import com.velvovik.cloud.data.FileActivity;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.library.util.TextFormatter;

import java.util.ArrayList;

public class HistoryAdapter extends AnimatedListAdapter implements View.OnClickListener {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<FileActivity> items;
    private HistoryActionListener listener;
    private boolean empty;
    private boolean showDivider;

    public HistoryAdapter(Context context, ArrayList<FileActivity> items, HistoryActionListener listener, ListView listView, boolean showDivider) {
        super(listView);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        // Fixed at construction, so items added to or removed from the list later do not switch
        // between the placeholder and the real rows.
        this.empty = items.size() == 0;
        this.context = context;
        this.listener = listener;
        this.showDivider = showDivider;
    }

    public void onClick(View view) {
        if (this.listener != null) {
            int postion = (Integer) view.getTag();
            this.listener.onItemAction(this, view, postion);
        }
    }

    public int getCount() {
        // When the list is empty, the one row is the placeholder.
        return this.empty ? 1 : this.items.size();
    }

    public Object getItem(int position) {
        // The placeholder row has no data item behind it.
        if (this.empty) {
            return null;
        }
        if (this.items != null) {
            return this.items.get(position);
        }
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        HistoryViewHolder holder;
        if (this.empty) {
            // The placeholder is inflated fresh on each call with no holder. Because empty never
            // changes, it is never mixed with recycled item rows.
            convertView = this.inflater.inflate(R.layout.empty_for_history_remark, null);
            convertView.setBackgroundColor(context.getResources().getColor(R.color.color_f));
            ((TextView) convertView.findViewById(R.id.empty)).setText(R.string.tip_no_history);
        } else {
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.history_file_item, null);
                holder = new HistoryViewHolder();
                holder.avatarView = (ImageView) convertView.findViewById(R.id.file_history_avatar_iv);
                holder.titleView = (TextView) convertView.findViewById(R.id.file_history_title_tv);
                holder.versionView = (TextView) convertView.findViewById(R.id.file_history_version_tv);
                holder.sizeView = (TextView) convertView.findViewById(R.id.file_history_size_tv);
                holder.datelineView = (TextView) convertView.findViewById(R.id.file_history_dateline_tv);
                holder.dropdownButton = (Button) convertView.findViewById(R.id.file_item_dropdown_btn);
                holder.lookControl = convertView.findViewById(R.id.file_item_drop_down_control_look);
                holder.revertControl = convertView.findViewById(R.id.file_item_drop_down_control_revert);
                holder.animationLayout = (AnimationFrameLayout) convertView.findViewById(R.id.animation_frame_layout);
                holder.footOffsetView = convertView.findViewById(R.id.file_item_foot_offset_view);
                holder.dividerView = convertView.findViewById(R.id.item_divider);
                if (this.listener != null) {
                    // The adapter listens to the animation layout as well as to the two controls,
                    // and all of them share the position tag set below.
                    holder.animationLayout.setListener(this);
                    holder.lookControl.setOnClickListener(this);
                    holder.revertControl.setOnClickListener(this);
                    final HistoryViewHolder viewHolder = holder;
                    holder.dropdownButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            int tag = (Integer) view.getTag();
                            // The button's tag gives the position to toggle, and the captured
                            // holder lets the handler reach this row's animation layout.
                            toggleItem(viewHolder.animationLayout, tag);
                        }
                    });
                } else {
                    // Without a listener the drop controls have nowhere to report, so the whole
                    // area is hidden and no handlers are attached.
                    convertView.findViewById(R.id.file_item_drop_control).setVisibility(View.GONE);
                }
                convertView.setTag(holder);
            } else {
                holder = (HistoryViewHolder) convertView.getTag();
            }
            // All four tags are refreshed on every bind, so recycled views report their current
            // position.
            holder.dropdownButton.setTag(position);
            holder.lookControl.setTag(position);
            holder.revertControl.setTag(position);
            holder.animationLayout.setTag(position);
            FileActivity activity = this.items.get(position);
            if (this.showDivider) {
                // The last row hides its divider (INVISIBLE keeps its space) and shows the foot
                // offset view, and every other row does the reverse. When showDivider is false,
                // neither view is touched.
                if (this.items.size() - 1 == position) {
                    holder.dividerView.setVisibility(View.INVISIBLE);
                    holder.footOffsetView.setVisibility(View.VISIBLE);
                } else {
                    holder.dividerView.setVisibility(View.VISIBLE);
                    holder.footOffsetView.setVisibility(View.GONE);
                }
            }
            // Folder activities use the folder format string and all others the file format, and
            // both receive the member name and then the action name.
            String content = String.format(context.getString(activity.getFolderFlag() == 1 ? R.string.format_act_of_folder : R.string.format_act_of_file), new Object[]{activity.getMemberName(), activity.getActName()});
            // The span offsets assume the formatted text starts with the member name, followed by
            // one character, then the action name. For example, the name "Ann" and the action
            // "edit" give start 4 and end 8, which colors exactly "edit".
            int start = activity.getMemberName().length() + 1;
            int end = start + activity.getActName().length();
            // The action text is green when it equals the localized "add" string and blue
            // otherwise.
            int color = activity.getActName().equals(context.getString(R.string.add)) ? R.color.color_green : R.color.color_blue;
            SpannableStringBuilder sb = TextFormatter.buildColorSpan(content, context.getResources().getColor(color), 1, start, end);
            holder.titleView.setText(sb);
            holder.versionView.setText(String.format(context.getString(R.string.history_item_version), new Object[]{"" + activity.getVersion()}));
            holder.sizeView.setText(TextFormatter.formatSize(context, activity.getFileSize()) + ",");
            holder.datelineView.setText(TextFormatter.formatTime(activity.getDateline() * 1000, "yyyy-MM-dd HH:mm", context));
            AvatarLoader.getInstance().loadAvatar(context, activity, holder.avatarView);
        }
        // The bound row, or the placeholder, is handed to the animated base adapter, and whatever
        // it returns is what the list shows.
        return super.getView(position, convertView, parent);
    }

    public interface HistoryActionListener {
        void onItemAction(HistoryAdapter historyAdapter, View view, int i);
    }

    private static class HistoryViewHolder {
        private View dividerView;
        private TextView datelineView;
        private TextView sizeView;
        private View footOffsetView;
        private Button dropdownButton;
        private TextView versionView;
        private View lookControl;
        private AnimationFrameLayout animationLayout;
        private TextView titleView;
        private ImageView avatarView;
        private View revertControl;

        private HistoryViewHolder() {
        }
    }
}
