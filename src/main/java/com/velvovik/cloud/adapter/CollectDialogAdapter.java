/*
 * Shows dialog rows that each pair an icon resource with a text from two parallel lists, so entry
 * i of each list fills row i. Rows reuse their inflated views through a small holder kept in each
 * view's tag.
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

import java.util.ArrayList;

public class CollectDialogAdapter extends BaseAdapter {
    private ArrayList<String> texts;
    private ArrayList<Integer> checkedIcons;
    private LayoutInflater inflater;
    private Context context;

    public CollectDialogAdapter(Context context, ArrayList<Integer> checkedIcons, ArrayList<String> texts) {
        this.context = context;
        this.checkedIcons = checkedIcons;
        this.texts = texts;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The row count comes from the icon list alone, so the text list must hold at least as
        // many entries or getView throws an index error.
        return checkedIcons.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed drawable resource id for the row, not its text.
        return checkedIcons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CollectDialogViewHolder holder;
        View view = convertView;
        // A new row is inflated and its two child views are looked up once. Recycled rows take the
        // cached holder from the tag instead of searching again.
        if (view == null) {
            view = inflater.inflate(R.layout.collect_dialog_view, null);
            holder = new CollectDialogViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.collect_checkbox);
            holder.title = (TextView) view.findViewById(R.id.collect_text);
            view.setTag(holder);
        } else {
            holder = (CollectDialogViewHolder) view.getTag();
        }
        // Both views are set on every bind, so a recycled row never keeps the icon or text of its
        // previous position.
        holder.icon.setImageResource(checkedIcons.get(position));
        holder.title.setText(texts.get(position));

        return view;
    }

    private static class CollectDialogViewHolder {
        ImageView icon;
        TextView title;
    }
}
