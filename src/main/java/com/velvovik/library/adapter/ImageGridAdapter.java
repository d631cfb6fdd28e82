/*
 * Fills the image picker's grid: each cell shows a thumbnail of TextFormatter's item size, a play
 * icon for type-1 items and, in multi-select mode, a checkbox with a mask over selected items.
 * Selection lives in the ImageDataManager singleton: the adapter keeps the list from
 * getSelectedImages to test membership when binding, and checkbox taps go through
 * addSelectedImageItem. Thumbnail taps go to an optional ItemClickListener with the cell view,
 * item and position.
 */
package com.velvovik.library.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvovik.library.R;
import com.velvovik.library.data.ImageItem;
import com.velvovik.library.imagepicker.ImageDataManager;
import com.velvovik.library.util.TextFormatter;

import java.util.ArrayList;

/**
 * 图片网格页面下的grid适配器
 */
public class ImageGridAdapter extends BaseAdapter {
    private Activity activity;
    private int itemSize;
    private ImageDataManager imageManager;
    /**
     * Read once in the constructor and kept; getView and the checkbox handler test this list
     * rather than fetching a new one.
     */
    private ArrayList<ImageItem> selectedItems;
    private ArrayList<ImageItem> items;
    private ItemClickListener itemClickListener;

    public ImageGridAdapter(Activity activity, ArrayList<ImageItem> items) {
        this.activity = activity;
        if (items == null || items.size() == 0) {
            this.items = new ArrayList<ImageItem>();
        } else {
            this.items = items;
        }

        itemSize = TextFormatter.getImageItemWidth(this.activity);
        imageManager = ImageDataManager.getInstance();
        selectedItems = imageManager.getSelectedImages();
    }

    public void setItems(ArrayList<ImageItem> items) {
        if (items == null || items.size() == 0) {
            this.items = new ArrayList<ImageItem>();
        } else {
            this.items = items;
        }
        notifyDataSetChanged();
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final GridViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.yk_item_imagepicker_image_gv, parent, false);
            // Each cell is itemSize tall whatever its column width.
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemSize));
            holder = new GridViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GridViewHolder) convertView.getTag();
        }

        final ImageItem item = (ImageItem) getItem(position);

        // Listeners are set on every bind, not only at inflation, because a recycled view must
        // report the item and position it now shows.
        holder.thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(holder.itemView, item, position);
                }
            }
        });

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectLimit = imageManager.getSelectLimit();
                // The checkbox has already toggled itself when this runs, so isChecked is the new
                // state, and a selectLimit of 0 means no limit. Example: limit 9 with 9 selected,
                // checking a tenth shows the toast and unchecks it; unchecking is never blocked.
                if (holder.checkBox.isChecked() && selectedItems.size() >= selectLimit && selectLimit != 0) {
                    Toast.makeText(activity, activity.getString(R.string.select_limit, selectLimit + ""), Toast.LENGTH_SHORT).show();
                    holder.checkBox.setChecked(false);
                    holder.mask.setVisibility(View.GONE);
                } else {
                    // addSelectedImageItem receives the position, the item and the new checked
                    // state.
                    imageManager.addSelectedImageItem(position, item, holder.checkBox.isChecked());
                    holder.mask.setVisibility(View.VISIBLE);
                }
            }
        });

        // Checkbox and mask are set from selectedItems on every bind, so a recycled cell in
        // multi-select mode shows its current item's state.
        if (imageManager.isMultiMode()) {
            holder.checkBox.setVisibility(View.VISIBLE);
            if (selectedItems.contains(item)) {
                holder.mask.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(true);
            } else {
                holder.mask.setVisibility(View.GONE);
                holder.checkBox.setChecked(false);
            }
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        // Type 1 shows the play icon and passes 1 as the loader's last argument; any other type
        // hides it and passes 0.
        if (1 == item.type) {
            holder.playIcon.setVisibility(View.VISIBLE);
            imageManager.getImageLoader().displayImage(activity, item.path, holder.thumb, itemSize, itemSize, 1);
        } else {
            holder.playIcon.setVisibility(View.GONE);
            imageManager.getImageLoader().displayImage(activity, item.path, holder.thumb, itemSize, itemSize, 0);
        }
        return convertView;
    }

    /**
     * grid元素的点击事件
     *
     * @param itemClickListener
     */
    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private class GridViewHolder {
        public View itemView;
        public ImageView thumb;
        public View mask;
        public CheckBox checkBox;
        private ImageView playIcon;

        public GridViewHolder(View view) {
            itemView = view;
            thumb = (ImageView) view.findViewById(R.id.imagepicker_item_grid_thumb_iv);
            mask = view.findViewById(R.id.imagepicker_item_grid_mask_view);
            checkBox = (CheckBox) view.findViewById(R.id.imagepicker_item_grid_add_cb);
            playIcon = (ImageView) view.findViewById(R.id.imagepicker_item_grid_play_iv);
        }
    }

    /**
     * view is holder.itemView, the whole cell, not the thumbnail that was tapped.
     */
    public interface ItemClickListener {
        void onItemClick(View view, ImageItem imageItem, int position);
    }
}
