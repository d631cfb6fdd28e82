/*
 * Binds a list of FileItem2 to two kinds of row: a return header for a local item, and file or
 * folder rows showing name, last member, date and size. The constructor and setItems sort the list
 * with folders first, then by leading number, sort category and sort key, keeping a leading local
 * item at the top. Taps on file rows and on the header go to one OnFileClickListener along with
 * the row position. Design files get a thumbnail through the ImageLoader, and the row whose path
 * was given to setHighlightPath flashes briefly once.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.Permissions;
import com.velvovik.cloud.database.DatabaseContract;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.image.ImageLoader;
import com.velvovik.library.util.TextFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileListAdapter extends BaseAdapter implements View.OnClickListener {
    private LayoutInflater inflater;
    private Context context;
    private ArrayList<FileItem2> items;
    private OnFileClickListener listener;
    private ImageLoader imageLoader;
    private String highlightPath;

    public FileListAdapter(Context context, ArrayList<FileItem2> items, ImageLoader imageLoader, OnFileClickListener listener) {
        this.context = context;
        this.items = items;
        // Sorts the caller's list in place, so the caller sees the new order and a replaced header
        // item too.
        sortItems();
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.imageLoader = imageLoader;
        // Gives the passed-in loader the ai, psd and generic image icons, which changes that
        // loader object itself.
        this.imageLoader.setLoadingImages(R.drawable.ic_ai, R.drawable.ic_psd, R.drawable.ic_image);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            int position = (Integer) v.getTag();
            listener.onItemClick(this, v, position);
        }
    }

    /**
     * Sorts the new list in place but does not notify observers; a redraw needs
     * notifyDataSetChanged.
     */
    public void setItems(ArrayList<FileItem2> items) {
        this.items = items;
        sortItems();
    }

    public void clear() {
        // With a null list, getCount returns 0 and getItem returns null until setItems supplies
        // another list.
        items = null;
        notifyDataSetChanged();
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
        // The type picks the layout for a new row and which holder fields get filled; since
        // getViewTypeCount reports 2, convertView only ever comes from a row of the same type.
        int type = getItemViewType(position);
        FileViewHolder holder;
        if (convertView == null) {
            holder = new FileViewHolder();
            switch (type) {
                case 0:
                    convertView = inflater.inflate(R.layout.yk_dialog_folder_preview_list_item, null);
                    holder.iconIv = (ImageView) convertView.findViewById(R.id.file_item_pic);
                    holder.sizeTv = (TextView) convertView.findViewById(R.id.file_item_size);
                    holder.nameTv = (TextView) convertView.findViewById(R.id.file_item_name);
                    holder.lastMemberNameTv = (TextView) convertView.findViewById(R.id.file_item_lastmembername);
                    holder.datelineTv = (TextView) convertView.findViewById(R.id.file_item_dateline);
                    holder.enterIv = convertView.findViewById(R.id.item_enter_iv);
                    holder.fileItemLayout = convertView.findViewById(R.id.file_item_rl);
                    holder.fileItemLayout.setOnClickListener(this);
                    break;
                case 1:
                    convertView = inflater.inflate(R.layout.file_item_header, null);
                    holder.returnLayout = convertView.findViewById(R.id.file_list_return);
                    holder.returnTextView = convertView.findViewById(R.id.file_list_return_text);
                    holder.returnLayout.setOnClickListener(this);
                    break;
            }
            // A header row's holder has only the return fields set, and a file row's holder only
            // the file fields.
            convertView.setTag(holder);
        } else {
            holder = (FileViewHolder) convertView.getTag();
        }

        FileItem2 item = items.get(position);
        switch (type) {
            case 0:
                // Re-tagged on every bind because a recycled row keeps the position it had before.
                holder.fileItemLayout.setTag(position);
                holder.nameTv.setText(item.getFileName());
                holder.lastMemberNameTv.setText(item.getLastMemberName());
                // The dateline is taken as seconds and multiplied by a long 1000 to give
                // milliseconds, so 1,500,000,000 becomes 1,500,000,000,000 without int overflow.
                holder.datelineTv.setText(TextFormatter.formatDate(item.getLastDateline() * 1000L, "yyyy-MM-dd HH:mm", context));
                // Folders (dirFlag 1) show no size; files show the formatted size followed by a
                // comma.
                holder.sizeTv.setText(item.getDirFlag() == 1 ? "" : TextFormatter.formatFileSize(context, item.getFileSize()) + ",");
                holder.enterIv.setVisibility(item.getDirFlag() == 1 ? View.VISIBLE : View.GONE);
                // Cleared on each bind so a recycled row keeps no earlier icon background.
                holder.iconIv.setBackgroundDrawable(null);

                if (item.getDirFlag() == 1) {
                    Permissions permissions = item.getPermission();
                    if (permissions != null) {
                        // A folder whose permission collection type is "private" gets the
                        // collection-folder icon; a null permission or any other type gets the
                        // plain folder icon.
                        if (permissions.getCollectionType().equals("private")) {
                            holder.iconIv.setImageResource(R.drawable.yk_ic_collection_folder);
                        } else {
                            holder.iconIv.setImageResource(R.drawable.yk_ic_dir);
                        }
                    } else {
                        holder.iconIv.setImageResource(R.drawable.yk_ic_dir);
                    }
                } else {
                    // The type icon goes in first and stays when no thumbnail is loaded.
                    holder.iconIv.setImageResource(item.getIconRes(context));

                    if (FileTypeUtils.isDesignFile(item.getFileName())) {
                        // The tag selects the placeholder: 2 = ai, 1 = psd, 0 = image
                        if (FileTypeUtils.getFileExtension(item.getFileName()).equals("ai")) {
                            holder.iconIv.setTag(2);
                        } else if (FileTypeUtils.getFileExtension(item.getFileName()).equals("psd")) {
                            holder.iconIv.setTag(1);
                        } else {
                            holder.iconIv.setTag(0);
                        }

                        String imageURL = item.getDownloadUrl();

                        // Files still uploading or queued for upload skip the thumbnail load and
                        // keep the type icon, although their placeholder tag is still set.
                        if (item.getSourceType() != DatabaseContract.FileState.UPLOADING.ordinal() && item.getSourceType() !=
                                DatabaseContract.FileState.ADDED_UPLOAD_QUEUE.ordinal()) {
                            imageLoader.loadImage(imageURL, holder.iconIv, false);
                        }
                    }
                }

                // The row whose full path matches is flashed once; the path is then cleared so
                // later rebinds do not flash it again.
                if (highlightPath != null && highlightPath.equals(item.getFullPath())) {
                    highlightView(holder.fileItemLayout);
                    highlightPath = null;
                } else {
                    // Every row not being flashed gets the normal selector background on bind.
                    holder.fileItemLayout.setBackgroundResource(R.drawable.listview_selector);
                }
                break;
            case 1:
                // Tags the return area with its position so onClick can read it the same way as a
                // file row.
                holder.returnLayout.setTag(position);
                break;
        }
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // Local items use the header layout (type 1) and all others use the file row (type 0);
        // both values must stay below getViewTypeCount.
        if (items.get(position).isLocal()) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Shows the selected color at once, then after 500 ms posts the normal selector back onto the
     * same view.
     */
    public void highlightView(final View view) {
        view.setBackgroundResource(R.color.list_item_selected);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setBackgroundResource(R.drawable.listview_selector);
            }
        }, 500);
    }

    /**
     * Nothing redraws here; the flash happens the next time getView binds the row with a matching
     * full path.
     */
    public void setHighlightPath(String highlightPath) {
        this.highlightPath = highlightPath;
    }

    // Sorts the items while keeping the "return" header at the top
    private void sortItems() {
        boolean headIsReturn = false;
        // A null or empty list is left as it is.
        if (items == null || items.size() <= 0) {
            return;
        }
        // Only a local item at index 0 counts as the header; it is removed so the comparator never
        // sees it, and a new item from createLocal, not the original object, goes back at index 0.
        if (items.get(0).isLocal()) {
            headIsReturn = true;
            items.remove(0);
        }
        Collections.sort(items, new FileComparator());
        if (headIsReturn) {
            items.add(0, FileItem2.createLocal());
        }
    }

    /**
     * Orders by dirFlag descending, so folders (1) come before files (0), then by leading number
     * when both items have one, then by sort category, then by sort key. For example, if
     * getLeadingNumber gives 2 and 10, the item with 2 comes first whatever the sort keys say.
     */
    private class FileComparator implements Comparator<Object> {
        @Override
        public int compare(Object object1, Object object2) {
            FileItem2 item1 = (FileItem2) object1;
            FileItem2 item2 = (FileItem2) object2;

            if (item1.getDirFlag() > item2.getDirFlag()) {
                return -1;
            } else if (item1.getDirFlag() < item2.getDirFlag()) {
                return 1;
            }

            // If only one item has a leading number, or the two numbers are equal, the comparison
            // falls through to the sort category.
            if (item1.startsWithNumber() && item2.startsWithNumber()) {
                if (item1.getLeadingNumber() < item2.getLeadingNumber()) {
                    return -1;
                } else if (item1.getLeadingNumber() > item2.getLeadingNumber()) {
                    return 1;
                }
            }

            if (item1.getSortCategory() < item2.getSortCategory()) {
                return -1;
            } else if (item1.getSortCategory() > item2.getSortCategory()) {
                return 1;
            }

            return item1.getSortKey().compareTo(item2.getSortKey());
        }
    }

    /**
     * One holder type serves both kinds of row; only the fields for the row's own type are set.
     */
    private static class FileViewHolder {
        private ImageView iconIv;
        private TextView sizeTv;
        private TextView nameTv;
        private TextView lastMemberNameTv;
        private TextView datelineTv;
        private View enterIv;
        private View fileItemLayout;
        private View returnLayout;
        private View returnTextView;
    }

    /**
     * Receives taps on both file rows and the return header; the view passed in shows which of the
     * two was tapped.
     */
    public interface OnFileClickListener {
        void onItemClick(FileListAdapter adapter, View view, int position);
    }
}
