package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvovik.cloud.R;

import java.util.ArrayList;

/**
 * The phone numbers and e-mail addresses allowed to open a link, one row each with a delete
 * button. The list is the caller's own, so what the caller adds shows after notifyDataSetChanged.
 */
public class LinkAuthAdapter extends BaseAdapter {

    /**
     * Told when the delete button of a row is tapped; the row is not removed until removeItem.
     */
    public interface OnItemDeleteListener {
        void onItemDelete(LinkAuthAdapter adapter, int position);
    }

    private final LayoutInflater inflater;
    private final ArrayList<String> items;
    private final OnItemDeleteListener listener;

    public LinkAuthAdapter(Context context, ArrayList<String> items, OnItemDeleteListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
    }

    public void removeItem(int position) {
        items.remove(position);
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
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.yk_link_auth_item, parent, false);
        }
        ((TextView) view.findViewById(R.id.link_auth_item_tv)).setText(items.get(position));
        view.findViewById(R.id.link_auth_item_delete_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemDelete(LinkAuthAdapter.this, position);
                }
            }
        });
        return view;
    }
}
