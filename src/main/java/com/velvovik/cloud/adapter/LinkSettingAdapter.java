package com.velvovik.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvovik.cloud.R;

/**
 * The choices of a link setting dialog (who may open the link, how long it lasts), one text row
 * each. For a library of an enterprise (entId above 0) the second choice, the enterprise's
 * members, is named after the enterprise.
 */
public class LinkSettingAdapter extends BaseAdapter {
    private final Context context;
    private final String[] items;
    private final int entId;
    private final String entName;

    public LinkSettingAdapter(Context context, String[] items, int entId, String entName) {
        this.context = context;
        this.items = items;
        this.entId = entId;
        this.entName = entName;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        String text = items[position];
        if (entId > 0 && position == 1 && !TextUtils.isEmpty(entName)) {
            text = context.getString(R.string.link_permission_ent_members_format, entName);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(text);
        return view;
    }
}
