/*
 * Lists device-side LocalFile entries: an optional header row at the top, folders, and files with
 * icon, size, modified time and a selection checkbox. addFirst marks an entry as the header and
 * puts it first. refresh redraws only once a list exists. The constructor passes the list view and
 * image loader to ScrollLoadAdapter's scroll binding, and getView requests previews from that
 * loader only for design files. selectMode 0 hides file checkboxes; any other value shows each
 * file's selected state.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.LocalFile;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.image.ImageLoader;
import com.velvovik.library.util.TextFormatter;

import java.util.ArrayList;

public class LocalFileAdapter extends ScrollLoadAdapter {
    private ArrayList<LocalFile> items;
    private Context context;
    private LayoutInflater inflater;
    private ListView listView;
    private ImageLoader imageLoader;
    private int selectMode;

    /**
     * Swaps the list and view references without redrawing; refresh or notifyDataSetChanged must
     * follow.
     */
    public void setData(ArrayList<LocalFile> items, ListView listView) {
        this.items = items;
        this.listView = listView;
    }

    public LocalFileAdapter(Context context, ArrayList<LocalFile> items, ListView listView, ImageLoader imageLoader) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.listView = listView;
        this.context = context;
        this.imageLoader = imageLoader;
        this.imageLoader.setLoadingImages(R.drawable.ic_image);
        bindScrollListener(this.listView, this.imageLoader);
    }

    /**
     * Creates the list when absent and shifts every existing entry down one position; a second
     * call adds a second header.
     */
    public void addFirst(LocalFile file) {
        if (items == null) {
            items = new ArrayList<>();
        }

        file.setHeader(true);
        items.add(0, file);
    }

    public void refresh() {
        if (items != null)
            this.notifyDataSetChanged();
    }

    public void setSelectMode(int selectMode) {
        this.selectMode = selectMode;
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        }

        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (items != null) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LocalFileViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.localfile_item, null);
            holder = new LocalFileViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.file_item_name);
            // Saves the layout's original colours so normal rows can restore them after a header
            // bind has recoloured the same recycled text view.
            holder.nameColors = holder.nameView.getTextColors();
            holder.sizeView = (TextView) convertView.findViewById(R.id.file_item_size);
            holder.picView = (ImageView) convertView.findViewById(R.id.file_item_pic);
            holder.selectedView = (ImageView) convertView.findViewById(R.id.file_item_selected);
            holder.timeView = (TextView) convertView.findViewById(R.id.file_item_time);
            holder.dividerView = convertView.findViewById(R.id.item_divider);
            convertView.setTag(holder);
        } else {
            holder = (LocalFileViewHolder) convertView.getTag();
        }

        LocalFile file = items.get(position);

        // Headers and folders hide the size and time lines; files show them.
        int visibility = (file.isHeader() || file.isDirectory()) ? View.GONE : View.VISIBLE;
        applyItemVisibility(holder.nameView, holder.sizeView, holder.timeView, visibility);

        // This default is overridden for files further down, where selectMode decides whether the
        // checkbox shows.
        int seletedVisibility = (file.isHeader() || file.isDirectory()) ? View.GONE : View.VISIBLE;
        holder.selectedView.setVisibility(seletedVisibility);

        if (file.isHeader()) {
            holder.nameView.setText(R.string.tip_file_list_header);
            holder.nameView.setTextColor(context.getResources().getColor(R.color.color_0));
            // The header shows a back icon and fixed text instead of a file name.
            holder.picView.setImageResource(R.drawable.ic_back);

        } else {
            holder.nameView.setText(file.getName());
            holder.nameView.setTextColor(holder.nameColors);

            if (file.isDirectory()) {
                holder.picView.setImageResource(R.drawable.yk_ic_dir);
            } else {
                holder.picView.setImageResource(FileTypeUtils.getFileIcon(context, file.getName()));

                String path = file.getPath();

                // Only design files request a loaded image; other files keep the icon chosen from
                // the file name.
                if (FileTypeUtils.isDesignFile(file.getName())) {
                    imageLoader.loadImage(path, holder.picView, false);
                }

                holder.sizeView.setText(TextFormatter.formatFileSize(context, file.getSize()));
                holder.timeView.setText(TextFormatter.formatTime(file.getModifiedTime()));

                holder.selectedView.setVisibility(selectMode == 0 ? View.GONE : View.VISIBLE);
                if (selectMode != 0) {
                    holder.selectedView.setImageResource(file.isSelected() ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
                }
            }
        }

        // The last row hides its divider; for example, with 5 items only position 4 hides it.
        if (position == items.size() - 1) {
            holder.dividerView.setVisibility(View.GONE);
        } else {
            holder.dividerView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private void applyItemVisibility(TextView nameView, TextView sizeView, TextView timeView, int visibility) {
        // The name gets bottom padding only when the size and time lines are visible; hidden rows
        // get 0.
        int bottomOffset = visibility == View.VISIBLE ? context.getResources().getDimensionPixelOffset(R.dimen.list_view_offset_for_center_in_parent) : 0;
        nameView.setPadding(
                0,
                0,
                0,
                bottomOffset
        );
        sizeView.setVisibility(visibility);
        timeView.setVisibility(visibility);
    }

    private static class LocalFileViewHolder {
        private TextView nameView;
        private ColorStateList nameColors;
        private TextView sizeView;
        private TextView timeView;
        private ImageView picView;
        private ImageView selectedView;
        private View dividerView;
    }
}
