/*
 * Supplies grid cells for a popup of icon and label pairs: position i shows labels[i] with
 * icons[i] as the icon view's background. getItem and getItemId return fixed values, so the
 * position is the only identifier it gives.
 */
package com.velvovik.library.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.library.R;

public class PopupGridAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private int[] icons;
    private String[] labels;

    public PopupGridAdapter(Context context, int[] icons, String[] labels) {
        this.icons = icons;
        this.labels = labels;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // The count follows icons; labels needs at least as many entries or getView throws
        // ArrayIndexOutOfBoundsException.
        return icons.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PopupViewHolder holder;
        if (convertView == null) {
            // Inflated with a null parent, so the item layout's root layout params are not
            // applied.
            convertView = inflater.inflate(R.layout.popup_grid_item, null);
            holder = new PopupViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.popup_item_desc_tv);
            holder.icon = (ImageView) convertView.findViewById(R.id.popup_item_img);
            convertView.setTag(holder);
        } else {
            holder = (PopupViewHolder) convertView.getTag();
        }

        holder.label.setText(labels[position]);
        holder.icon.setBackgroundResource(icons[position]);
        return convertView;
    }


    private static class PopupViewHolder {
        private ImageView icon;
        private TextView label;
    }
}
