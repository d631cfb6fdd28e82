/*
 * Binds FileItem2 entries to two kinds of rows: a return header for items flagged local, and a
 * file row with check mark, name, last member, date and icon. Clicks on the check area, the row
 * body or the header all reach onClick. It reads the position from the clicked view's tag and
 * passes the inverse of that item's checked flag to OnItemActionListener; it changes no state
 * itself. getView keeps an item checked only at selectedPosition and clears the flag on every
 * other file item it binds. setHighlightPath makes one matching row flash. Design files get
 * thumbnails from the ImageLoader when file permissions and network settings allow.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.Permissions;
import com.velvovik.cloud.database.DatabaseContract;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.image.ImageLoader;
import com.velvovik.library.util.TextFormatter;

import java.util.ArrayList;

public class FileSelectAdapter extends BaseAdapter  implements View.OnClickListener {
    private ArrayList<FileItem2> items;
    private LayoutInflater inflater;
    private Context context;
    /**
     * -1 matches no row position, so no row shows as checked until a real position is set.
     */
    private int selectedPosition = -1;
    private OnItemActionListener listener;
    private ImageLoader imageLoader;
    private String highlightPath;

    public FileSelectAdapter(Context context, ArrayList<FileItem2> items, ImageLoader imageLoader, OnItemActionListener listener) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.imageLoader = imageLoader;
        // These placeholders are shown while a thumbnail loads; the picture view's tag, set in
        // getView, chooses among them.
        this.imageLoader.setLoadingImages(R.drawable.ic_ai, R.drawable.ic_psd, R.drawable.ic_image);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            // Each clickable sub-view carries its row position as its tag, set on every bind in
            // getView, so recycled views report their current position.
            int position = (Integer) view.getTag();
            // The header row reports through the same callback, with the inverse of its own item's
            // checked flag.
            listener.onItemAction(this, view, position, !items.get(position).isChecked());
        }
    }

    public void setItems(ArrayList<FileItem2> items) {
        this.items = items;
    }

    /**
     * With items null, getCount returns 0 and getItem returns null, so the list empties on the
     * redraw.
     */
    public void clear() {
        this.items = null;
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
    public Object getItem(int i) {
        if (items != null) {
            return items.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep Android from handing a recycled header view to a file row or the
        // reverse; getItemViewType must stay within 0 and 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        FileItem2 item = items.get(position);
        // A local item is drawn as the return header (type 1); every other item gets the file row
        // layout (type 0).
        return item.isLocal() ? 1 : 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        int type = getItemViewType(i);

        FileViewHolder holder;
        if (view == null) {
            holder = new FileViewHolder();

            switch (type) {
                case 0:
                    view = inflater.inflate(R.layout.yk_library_file_select_item, null);
                    holder.pictureView = (ImageView) view.findViewById(R.id.file_item_pic);
                    holder.checkView = (ImageView) view.findViewById(R.id.file_item_check);
                    holder.nameView = (TextView) view.findViewById(R.id.file_item_name);
                    holder.lastMemberView = (TextView) view.findViewById(R.id.file_item_lastmembername);
                    holder.dateView = (TextView) view.findViewById(R.id.file_item_dateline);
                    holder.checkLayout = view.findViewById(R.id.file_item_check_ll);
                    holder.itemLayout = view.findViewById(R.id.file_item_rl);
                    holder.checkLayout.setOnClickListener(this);
                    holder.itemLayout.setOnClickListener(this);
                    break;
                case 1:
                    view = inflater.inflate(R.layout.file_item_header, null);
                    holder.returnLayout = view.findViewById(R.id.file_list_return);
                    holder.returnTextView = view.findViewById(R.id.file_list_return_text);
                    holder.returnLayout.setOnClickListener(this);
                    break;
                default:
                    break;
            }
            // The holder occupies the row's own tag, which is why positions are tagged on the
            // sub-views instead.
            view.setTag(holder);
        } else {
            holder = (FileViewHolder) view.getTag();
        }

        FileItem2 item = (FileItem2) getItem(i);

        // Mount properties are read for both row types; when they are missing, the last member
        // name stays visible.
        Permissions permissions = item.getMountInfo().getProperties();
        boolean hideMember = false;
        if (permissions != null) {
            hideMember = permissions.getHideMember();
        }

        switch (type) {
            case 0:
                holder.checkLayout.setTag(i);
                holder.itemLayout.setTag(i);
                holder.lastMemberView.setVisibility(hideMember ? View.GONE : View.VISIBLE);
                holder.nameView.setText(item.getFileName());
                holder.lastMemberView.setText(item.getLastMemberName());
                // The dateline is multiplied by 1000L to get milliseconds; the long literal keeps
                // the product from overflowing an int, for example 1,700,000,000 × 1000.
                holder.dateView.setText(TextFormatter.formatDate(
                        item.getLastDateline() * 1000L, "yyyy-MM-dd HH:mm", context));

                // Binding writes back to the model: any checked item that is not at
                // selectedPosition has its flag cleared, so at most one row shows a check.
                if (item.isChecked() && selectedPosition == i) {
                    holder.checkView.setSelected(true);
                } else {
                    item.setChecked(false);
                    holder.checkView.setSelected(false);
                }

                // highlightPath is consumed on the first match, so the highlight flashes once; later
                // rebinds of the same row show the normal selector.
                if ((highlightPath != null) && highlightPath.equals(item.getFullPath())) {
                    highlight(holder.itemLayout);
                    highlightPath = null;
                } else {
                    holder.itemLayout.setBackgroundResource(R.drawable.listview_selector);
                }

                // Clears a background left on a recycled picture view before the new icon is set.
                holder.pictureView.setBackgroundDrawable(null);
                Permissions filePermissions = item.getPermission();

                if (item.getDirFlag() == 1) {
                    // A directory whose permission collection type is "private" gets the
                    // collection folder icon; all others get the plain folder.
                    if (filePermissions != null && filePermissions.getCollectionType().equals("private")) {
                        holder.pictureView.setImageResource(R.drawable.yk_ic_collection_folder);
                    } else {
                        holder.pictureView.setImageResource(R.drawable.yk_ic_dir);
                    }
                } else {
                    holder.pictureView.setImageResource(item.getIconRes(context));

                    if (FileTypeUtils.isDesignFile(item.getFileName())) {
                        // the tag selects the placeholder image: 2 = ai, 1 = psd, 0 = other
                        if (FileTypeUtils.getDesignType(item.getFileName()).equals("ai")) {
                            holder.pictureView.setTag(2);
                        } else if (FileTypeUtils.getDesignType(item.getFileName()).equals("psd")) {
                            holder.pictureView.setTag(1);
                        } else {
                            holder.pictureView.setTag(0);
                        }

                        // This break leaves the whole switch case, skipping the thumbnail load and
                        // keeping the type icon set above.
                        if (filePermissions == null || !filePermissions.getFilePreview()) {
                            break;
                        }
                        // When the thumbnail setting is on and Wi-Fi is not connected, thumbnails
                        // are skipped as well.
                        if (VelvovikConfig.isDisplaysThumbnails(context) && !TextFormatter.isWifiConnected(context))
                            break;

                        String url = item.getDownloadUrl();
                        // Items whose source type equals the UPLOADING or ADDED_UPLOAD_QUEUE
                        // ordinal keep the type icon and are not loaded.
                        if (item.getSourceType() != DatabaseContract.FileState.UPLOADING.ordinal()
                                && item.getSourceType() != DatabaseContract.FileState.ADDED_UPLOAD_QUEUE.ordinal())
                            imageLoader.loadImage(url, holder.pictureView, false);
                    }
                }

                break;

            case 1:
                holder.returnLayout.setTag(i);
                break;
        }

        return view;
    }

    /**
     * Sets the selected colour now and restores the list selector 500 ms later through the view's
     * own message queue, so the flash works even after the row scrolls.
     */
    public void highlight(final View view) {
        view.setBackgroundResource(R.color.list_item_selected);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setBackgroundResource(R.drawable.listview_selector);
            }
        }, 500);
    }
    public void setHighlightPath(String highlightPath) {
        this.highlightPath = highlightPath;
    }

    public interface OnItemActionListener {
        void onItemAction(FileSelectAdapter adapter, View view, int position, boolean checked);
    }

    /**
     * Each holder fills only the fields of its row type; the others stay null.
     */
    private static class FileViewHolder {
        private ImageView checkView;
        private ImageView pictureView;

        private TextView nameView;
        private TextView dateView;
        private TextView lastMemberView;

        private View checkLayout;
        private View itemLayout;

        private View returnLayout;
        private View returnTextView;
    }
}
