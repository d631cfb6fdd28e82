/*
 * Backs the image picker's folder list: each row shows a folder's name, its image count, a cover
 * thumbnail and a highlighted background when its position equals selectedIndex. The list given to
 * the constructor or to setFolders is stored directly when non-empty, and a new empty list takes
 * its place otherwise. Thumbnails load through the image loader of the ImageDataManager singleton,
 * sized to TextFormatter's item width.
 */
package com.velvovik.library.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.library.R;
import com.velvovik.library.data.Folder;
import com.velvovik.library.imagepicker.ImageDataManager;
import com.velvovik.library.util.TextFormatter;

import java.util.ArrayList;
import java.util.List;

public class FolderListAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private ImageDataManager imageManager;
    private int thumbSize;
    //当前选中下标
    private int selectedIndex = 0;
    //文件夹列表
    private List<Folder> folders;

    public FolderListAdapter(Activity activity, List<Folder> folders) {
        this.activity = activity;
        // A non-empty list is kept by reference, so later changes to the caller's list show after
        // notifyDataSetChanged.
        if (folders != null && folders.size() > 0) {
            this.folders = folders;
        } else {
            this.folders = new ArrayList<>();
        }
        this.imageManager = ImageDataManager.getInstance();
        thumbSize = TextFormatter.getImageItemWidth(activity);
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setFolders(List<Folder> folders) {
        if (folders != null && folders.size() > 0) {
            this.folders = folders;
        } else {
            // A new private list replaces the stored one, so a caller's list is never cleared.
            this.folders = new ArrayList<>();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Object getItem(int position) {
        return getFolder(position);
    }

    public Folder getFolder(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 需要测量Item的大小
     *
     * @return
     */
    public int measureItemHeight() {
        // Inflated with no parent and measured with UNSPECIFIED, which is mode 0 with size 0, so
        // the row takes its natural height from its content alone.
        View view = inflater.inflate(R.layout.yk_item_imagepicker_folder_list, null);
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredHeight();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolderViewHolder holder;
        if (convertView == null) {
            // A row is inflated only when no recycled view is given; the holder goes into the tag
            // so findViewById runs once per row view.
            convertView = inflater.inflate(R.layout.yk_item_imagepicker_folder_list, parent, false);
            holder = new FolderViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (FolderViewHolder) convertView.getTag();
        }

        Folder item = getFolder(position);
        holder.name.setText(item.name);
        // folder_image_count is formatted with the number of images in the folder.
        holder.count.setText(activity.getString(R.string.folder_image_count, item.images.size()));

        // Every bind sets the background, so a recycled row never keeps the highlight of the row
        // it showed before.
        if (selectedIndex == position) {
            holder.container.setBackgroundResource(R.color.color_e);
        } else {
            holder.container.setBackgroundColor(Color.WHITE);
        }

        // An empty folder gets the default gallery icon. For type 1, which ImageGridAdapter marks
        // with a play icon, the first image's path loads with final argument 1; any other type
        // loads the cover's path with 0.
        if (0 == item.images.size()) {
            holder.cover.setImageResource(R.drawable.ic_gallery_default);
        } else {
            if (1 == item.type) {
                imageManager.getImageLoader().displayImage(activity, item.images.get(0).path, holder.cover, thumbSize, thumbSize, 1);
            } else {
                imageManager.getImageLoader().displayImage(activity, item.cover.path, holder.cover, thumbSize, thumbSize, 0);
            }
        }
        return convertView;
    }

    /**
     * 设置文件夹选中状态
     *
     * @param position 被选中的文件夹下标
     */
    public void setSelectedIndex(int position) {
        // An unchanged index returns early, so the list is not redrawn needlessly.
        if (selectedIndex == position) return;
        selectedIndex = position;
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    private class FolderViewHolder {

        LinearLayout container;
        ImageView cover;
        TextView name;
        TextView count;

        public FolderViewHolder(View convertView) {
            cover = (ImageView) convertView.findViewById(R.id.imagepicker_item_folder_cover_iv);
            name = (TextView) convertView.findViewById(R.id.imagepicker_item_folder_name_tv);
            count = (TextView) convertView.findViewById(R.id.imagepicker_item_folder_count_tv);
            container = (LinearLayout) convertView.findViewById(R.id.folder_item_ll);
            convertView.setTag(this);
        }
    }
}
