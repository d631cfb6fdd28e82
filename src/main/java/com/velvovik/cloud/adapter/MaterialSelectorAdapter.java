/*
 * Shows menu entries in a RecyclerView as rows with a title and an icon, using the crop_selector
 * layout. onCreateViewHolder and onBindViewHolder only forward to inflateHolder and bindHolder, so
 * changes to row setup belong in those two methods. The holder looks up its two views once, when
 * it is built.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.MenuItem2;

import java.util.ArrayList;

public class MaterialSelectorAdapter  extends RecyclerView.Adapter<MaterialSelectorAdapter.MaterialViewHolder>{
    private LayoutInflater inflater;
    private ArrayList<MenuItem2> items;

    public MaterialSelectorAdapter(Context context, ArrayList<MenuItem2> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    public MaterialViewHolder inflateHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false gives the row the parent's layout
        // params and leaves attaching it to RecyclerView.
        View rootView = inflater.inflate(R.layout.crop_selector, parent, false);
        return new MaterialViewHolder(rootView);
    }

    public void bindHolder(MaterialViewHolder holder, int position) {
        // Title and icon both come from the entry at the same position.
        holder.titleView.setText(items.get(position).title);
        holder.iconView.setImageDrawable(items.get(position).icon);
    }



    @Override
    public int getItemCount() {
        return 0;
    }

    static class MaterialViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView iconView;

        MaterialViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.md_title);
            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
        }
    }

    @Override
    public MaterialSelectorAdapter.MaterialViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateHolder(viewGroup,i);
    }

    @Override
    public void onBindViewHolder(MaterialSelectorAdapter.MaterialViewHolder materialViewHolder, int i) {
        bindHolder(materialViewHolder, i);
    }
}
