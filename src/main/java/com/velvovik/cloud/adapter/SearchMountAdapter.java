/*
 * Shows library search results as rows with an icon and a name, where the name highlights the
 * search keyword passed to the constructor. Highlighting comes from the SearchHighlightAdapter
 * base class, and the result list can be swapped with setMounts.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.library.adapter.SearchHighlightAdapter;

import java.util.ArrayList;

public class SearchMountAdapter extends SearchHighlightAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<LibraryMember> mounts;

    public SearchMountAdapter(ArrayList<LibraryMember> mounts, Context context, String key) {
        this.context = context;
        this.mounts = mounts;
        // Stored in the base class before any row is bound, so highlight below uses it for every
        // name.
        setSearchKeyword(key);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null result list gives zero rows, so getView is never asked to read from it.
        if (mounts != null) {
            return mounts.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (mounts == null) {
            return null;
        }
        return mounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * Only replaces the list; the caller must refresh the adapter for the rows to change.
     */
    public void setMounts(ArrayList<LibraryMember> mounts) {
        this.mounts = mounts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_mount_item, null);
            holder = new SearchViewHolder();
            holder.nameView = (TextView)convertView.findViewById(R.id.search_mount_name_tv);
            holder.iconView = (ImageView)convertView.findViewById(R.id.search_mount_img_iv);
            convertView.setTag(holder);
        }
        else {
            holder = (SearchViewHolder)convertView.getTag();
        }

        LibraryMember mount = mounts.get(position);
        // The library name is passed through the base class highlight, which marks the current
        // keyword.
        holder.nameView.setText(highlight(context, mount.getLibraryName(), ""));
        AvatarLoader.getInstance().loadMemberAvatar(context, mount, holder.iconView);
        return convertView;
    }

    private static class SearchViewHolder {
        private TextView nameView;
        private ImageView iconView;
    }
}
