/*
 * Shows a path as a row of name segments, one view per entry of the string list. getView reuses
 * views through a holder that caches the text view, the colours it was inflated with and the
 * clickable container. Each bind then sets the colour and the text according to whether the entry
 * is the last one. setPath swaps the list without notifying, so the caller must call
 * notifyDataSetChanged afterwards for the row to redraw.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvovik.cloud.R;

import java.util.ArrayList;

public class BreadcrumbAdapter extends BaseAdapter implements View.OnClickListener{
    /**
     * Used only to resolve the selected colour resource in getView.
     */
    private Context context;
    private ArrayList<String> items;
    private LayoutInflater inflater;

    public BreadcrumbAdapter(Context context, ArrayList<String> items) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes the caller makes to
     * that list show up here.
     */
    public void setPath(ArrayList<String> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BreadcrumbViewHolder holder;
        if(convertView == null){
            convertView = inflater.inflate(R.layout.group_head_control_item,null);
            holder = new BreadcrumbViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.head_control_name_tv);
            // Captured once at inflation, before any setTextColor call, so a reused row that once
            // showed the selected colour can get back the layout's original colours.
            holder.defaultColors = holder.nameView.getTextColors();
            holder.containerView = convertView.findViewById(R.id.head_control_name_ll);
            holder.containerView.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (BreadcrumbViewHolder) convertView.getTag();
        }
        String name = items.get(position);
        // The last entry is the current level and gets the selected text colour. Other rows get
        // back the colour the view was inflated with.
        if(position == items.size() - 1){
            holder.nameView.setTextColor(context.getResources().getColor(R.color.normal_text_selected));
            holder.nameView.setText(name);
        } else {
            holder.nameView.setTextColor(holder.defaultColors);
            // Every segment except the last gets a " > " separator, so ["A","B","C"] shows "A > ",
            // "B > " and "C".
            holder.nameView.setText(name + " > ");
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {


    }

    private static class BreadcrumbViewHolder {
        TextView nameView;
        ColorStateList defaultColors;
        View containerView;
    }
}
