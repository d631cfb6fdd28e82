/*
 * Shows a folder listing of FileItem2 entries, with optional add buttons on each row and a
 * one-time highlight of a chosen path. Both the row layout and the add button send clicks to
 * FolderItemListener with the clicked view and the row position from its tag, so the listener
 * tells the two apart by the view. A local item is drawn with the header text, a back icon and no
 * add button. setHighlight marks a path, and the next bind of that row flashes it briefly.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.Permissions;

import java.util.ArrayList;

public class FolderAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    private String highlightPath;
    private FolderItemListener listener;
    private LayoutInflater inflater;
    private boolean showAddButton;
    private ArrayList<FileItem2> items;

    public void onClick(View v) {
        if (this.listener != null) {
            // Both click targets carry the row position as an Integer tag set in getView.
            int position = (Integer) v.getTag();
            this.listener.onItemAction(this, v, position);
        }
    }

    public FolderAdapter(Context context, ArrayList<FileItem2> items, FolderItemListener listener, boolean showAddButton) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.showAddButton = showAddButton;
        this.context = context;
    }

    public int getCount() {
        // A null list, such as the one left by clearItems, shows as zero rows.
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    public Object getItem(int position) {
        if (items != null) {
            return items.get(position);
        }
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        FolderViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.folder_item, null);
            holder = new FolderViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.folder_item_name);
            holder.iconView = (ImageView) convertView.findViewById(R.id.folder_item_pic);
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.folder_item_ll);
            holder.itemLayout.setOnClickListener(this);
            holder.addButton = (Button) convertView.findViewById(R.id.folder_item_add_btn);
            holder.addButton.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (FolderViewHolder) convertView.getTag();
        }
        FileItem2 item = items.get(position);
        // Local items skip the name, icon and permission lookups entirely.
        if (item.isLocal()) {
            holder.nameView.setText(R.string.tip_file_list_header);
            holder.iconView.setImageResource(R.drawable.ic_back);
        } else {
            holder.nameView.setText(item.getFileName());
            // A dir flag of 1 marks a folder. A folder with no permissions or with any collection
            // type other than "private" gets the plain folder icon, and only "private" gets the
            // collection icon.
            if (item.getDirFlag() == 1) {
                Permissions permission = item.getPermission();
                if (permission == null || !permission.getCollectionType().equals("private")) {
                    holder.iconView.setImageResource(R.drawable.yk_ic_dir);
                } else {
                    holder.iconView.setImageResource(R.drawable.yk_ic_collection_folder);
                }
            } else {
                // Files take their icon from the item itself, resolved against the context.
                holder.iconView.setImageResource(item.getIconRes(context));
            }
        }
        holder.itemLayout.setTag(position);
        // The add button's tag is set only when the button is visible, since a hidden button
        // cannot be clicked.
        if (showAddButton && !item.isLocal()) {
            holder.addButton.setTag(position);
            holder.addButton.setVisibility(View.VISIBLE);
        } else {
            holder.addButton.setVisibility(View.GONE);
        }
        if (highlightPath == null || !highlightPath.equals(item.getFullPath())) {
            holder.itemLayout.setBackgroundResource(R.drawable.listview_selector);
        } else {
            // The highlight applies once: the path is cleared so later rebinds of that row, or a
            // recycled view, fall back to the normal selector.
            highlightView(holder.itemLayout);
            highlightPath = null;
        }
        return convertView;
    }

    public void highlightView(final View view) {
        // The selected color holds for 500 ms, then a delayed post on the same view brings back
        // the normal selector.
        view.setBackgroundResource(R.color.list_item_selected);
        view.postDelayed(new Runnable() {
            public void run() {
                view.setBackgroundResource(R.drawable.listview_selector);
            }
        }, 500);
    }

    public void clearItems() {
        // After this, getCount returns 0 until a new list is set.
        items = null;
        notifyDataSetChanged();
    }

    public void setHighlight(String path) {
        highlightPath = path;
    }

    /**
     * Does not call notifyDataSetChanged, so the list shows the new items only when that is called
     * separately.
     */
    public void setItems(ArrayList<FileItem2> list) {
        items = list;
    }

    public interface FolderItemListener {
        void onItemAction(FolderAdapter adapter, View view, int position);
    }

    private static class FolderViewHolder {
        TextView nameView;
        ImageView iconView;
        LinearLayout itemLayout;
        Button addButton;
    }
}
