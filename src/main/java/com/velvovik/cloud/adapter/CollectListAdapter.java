/*
 * Feeds a RecyclerView with a fixed "create favorite" row at position 0, followed by one row per
 * label from the given LabelList, so each label's index is its adapter position minus one. Each
 * label row shows the label's name and an icon from parallel checked or unchecked icon lists. The
 * icon is chosen by the label's color name and by whether its id appears in the checked id list.
 * Label row clicks pass through this adapter's onClick to the item click listener, and the first
 * row's text reports to the create favorite listener. Both listeners are called without null
 * checks, so they must be set before the user can click.
 */
package com.velvovik.cloud.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.Label;
import com.velvovik.cloud.data.LabelList;

import java.util.ArrayList;

public class CollectListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private LabelList collectSource;
    private ArrayList<Label> items;
    /**
     * Ids of the labels to draw as checked; null means no label is checked.
     */
    private ArrayList<Integer> checkedIds;
    private ArrayList<Integer> unCheckedIcons;
    private ArrayList<Integer> checkedIcons;
    /**
     * Color names; a name's index here selects the icon at the same index in both icon lists.
     */
    private ArrayList<String> names;

    public CollectListAdapter(LabelList source, ArrayList<Integer> checkedIds, ArrayList<Integer> unCheckedIcons, ArrayList<Integer> checkedIcons, ArrayList<String> names) {
        this.collectSource = source;
        this.checkedIds = checkedIds;
        this.unCheckedIcons = unCheckedIcons;
        this.names = names;
        this.checkedIcons = checkedIcons;
        // Labels are read once here; with a null source the list stays null and only the create
        // row is shown.
        if (collectSource != null) {
            items = collectSource.getLabels();
        }
    }

    private OnCollectItemClickListener itemClickListener;
    private OnCreateFavoriteListener createFavoriteListener;

    public void setOnItemClickListener(OnCollectItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnCreateFavoriteListener(OnCreateFavoriteListener listener) {
        createFavoriteListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // The view type comes from getItemViewType, which only ever returns 0 or 1, so the null
        // fallback is not reached in practice.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.create_favorite_view, parent, false);
            holder = new CreateFavoriteViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.collect_dialog_view, parent, false);
            // Only label rows use the adapter as click listener; the create row gets its listener
            // on its text during binding.
            view.setOnClickListener(this);
            holder = new CollectViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The create row's handler is attached on every bind and reads createFavoriteListener at
        // click time, so a listener set later still receives the click.
        if (holder instanceof CreateFavoriteViewHolder) {
            ((CreateFavoriteViewHolder) holder).favoriteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createFavoriteListener.onCreateFavoriteClick();
                }
            });
        } else if (holder instanceof CollectViewHolder) {
            CollectViewHolder collectHolder = (CollectViewHolder) holder;
            // The adapter position is stored in the tag for onClick to read back. It is rewritten
            // on each bind because recycled holders carry an old position.
            collectHolder.itemView.setTag(position);
            if (items != null) {
                // position 0 is the "create favorite" row
                Label item = items.get(position - 1);
                String name = item.getName();
                String colorText = item.getColor();
                collectHolder.nameText.setText(name);
                // A label counts as checked if any id in checkedIds equals its id; duplicate ids
                // change nothing.
                boolean isChecked = false;
                if (checkedIds != null) {
                    for (int labelId : checkedIds) {
                        if (labelId == item.getId()) {
                            isChecked = true;
                        }
                    }
                }
                if (isChecked) {
                    // Example: with names ["red","blue"] and color "blue", index is 1, so
                    // checkedIcons.get(1) is drawn. A color not in names gives -1 and falls back
                    // to icon 0.
                    int index = names.indexOf(colorText);
                    if (index == -1) {
                        collectHolder.checkBox.setImageResource(checkedIcons.get(0));
                    } else {
                        collectHolder.checkBox.setImageResource(checkedIcons.get(index).intValue());
                    }
                } else {
                    // Same color lookup as the checked case, but it draws from the unchecked icon
                    // list.
                    int index = names.indexOf(colorText);
                    if (index == -1) {
                        collectHolder.checkBox.setImageResource(unCheckedIcons.get(0));
                    } else {
                        collectHolder.checkBox.setImageResource(unCheckedIcons.get(index));
                    }

                }
            }
        }
    }

    @Override
    public int getItemCount() {
        if (items != null) {

            // Example: three labels give four rows, at positions 0 to 3, with the labels at
            // positions 1 to 3.
            return items.size() + 1;
        }
        return 1;
    }


    @Override
    public void onClick(View view) {
        // Subtracting one from the tagged position gives the label index, used for both the id
        // lookup and the reported position. Example: tapping position 2 reports the label at index
        // 1 with position 1.
        int position = (int) view.getTag();
        itemClickListener.onItemClick(items.get(position - 1).getId(), position - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first row is the create-favorite type; every other position is a label row.
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    private class CollectViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageView checkBox;

        public CollectViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.collect_text);
            checkBox = (ImageView) itemView.findViewById(R.id.collect_checkbox);
        }
    }

    private class CreateFavoriteViewHolder extends RecyclerView.ViewHolder {
        TextView favoriteText;

        public CreateFavoriteViewHolder(View itemView) {
            super(itemView);
            favoriteText = (TextView) itemView.findViewById(R.id.create_fav_tv);
        }
    }

    public interface OnCollectItemClickListener {
        /**
         * collectId is the label's id; position is its index in the label list, not its adapter
         * position.
         */
        void onItemClick(int collectId, int position);
    }

    public interface OnCreateFavoriteListener {
        void onCreateFavoriteClick();
    }

}
