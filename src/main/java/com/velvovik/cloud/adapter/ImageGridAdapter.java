/*
 * Shows image paths in a grid, loading each thumbnail through AvatarLoader and marking at most one
 * cell, selectedPosition, with a check icon. The starting value of -1 marks no cell.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.library.data.ImageSource;

import java.util.ArrayList;

public class ImageGridAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<String> paths;
    private int selectedPosition;

    public ImageGridAdapter(Context context, ArrayList<String> paths) {
        selectedPosition = -1;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.paths = paths;
    }

    /**
     * Only stores the position, so the grid shows the change after notifyDataSetChanged or when
     * that cell is next bound.
     */
    public void setSelected(int position) {
        this.selectedPosition = position;
    }

    public int getCount() {
        return paths.size();
    }

    public Object getItem(int position) {
        return paths.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        GridViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.gridview_item, null);
            holder = new GridViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
            holder.checkView = (ImageView) convertView.findViewById(R.id.icon_check);
            convertView.setTag(holder);
        } else {
            holder = (GridViewHolder) convertView.getTag();
        }
        String path = paths.get(position);
        // Loaded as a library-type image on every bind, so a recycled cell gets the picture for
        // its current path.
        AvatarLoader.getInstance().loadAvatarByType(context, ImageSource.AvatarType.LIBRARY, path, holder.iconView);
        // Visibility is set both ways, because a recycled cell may still show an earlier check
        // mark.
        if (selectedPosition == position) {
            holder.checkView.setVisibility(View.VISIBLE);
        } else {
            holder.checkView.setVisibility(View.GONE);
        }
        return convertView;
    }

    static class GridViewHolder {
        public ImageView checkView;
        public ImageView iconView;
    }
}
