/*
 * Drives a selection bar made of a horizontal list of chosen members or groups, an optional role
 * row and a confirm button, all found inside the container given to bindViews. bindViews must run
 * first: setItems does nothing before it, and setConfirmClickListener needs the button it finds.
 * Each setItems call swaps in the list to show and shows or hides the bar's parts depending on
 * whether the list is empty. With two or more items it also scrolls to the last one. Item taps are
 * passed to every registered SelectListener.
 */
package com.velvovik.cloud.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.data.MemberBase;
import com.velvovik.library.views.HorizontalListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SelectContainerView<T extends MemberBase> implements AdapterView.OnItemClickListener {

    private LinearLayout container;
    private HorizontalListView listView;
    private Context context;
    private Button confirmButton;
    private MemberListAdapter<T> adapter;
    private SelectConfig config;
    private LinearLayout roleContainer;
    private TextView roleNameView;
    /**
     * Listeners are keyed by name, so adding one under an existing key replaces the earlier
     * listener.
     */
    private HashMap<String, SelectListener<T>> listeners = new HashMap<>();

    public SelectContainerView(Context context, SelectConfig config) {
        this.context = context;
        this.config = config;
    }

    public interface SelectDataSource<V extends MemberBase> {
        FileItem2 getFileData();

        ArrayList<V> getSelectedItems();

        ArrayList<MemberData> getMemberItems();

        int getSourceType();

        int getEntId();

        void setItems(ArrayList<V> members);

        void addListener(SelectListener listener, String key);

        int getSelectMode();
    }

    public interface SelectListener<M extends MemberBase> {
        void onItemPicked(M item);
    }

    public void addListener(SelectListener listener, String key) {
        listeners.put(key, listener);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The tapped item is fetched from the adapter and handed to each listener. HashMap
        // iteration gives no fixed order among listeners.
        T item = (T) adapterView.getItemAtPosition(position);
        for (Map.Entry<String, SelectListener<T>> entry : listeners.entrySet()) {
            entry.getValue().onItemPicked(item);
        }
    }

    public interface SelectConfig {
        boolean isRoleVisible();
    }

    public void bindViews(LinearLayout container) {
        this.container = container;
        roleContainer = (LinearLayout) this.container.findViewById(R.id.select_container_role_ll);
        listView = (HorizontalListView) this.container.findViewById(R.id.select_container_member_selected_hls);
        // The list and the role row start hidden until setItems receives a non-empty list.
        listView.setVisibility(View.GONE);
        roleNameView = (TextView) this.container.findViewById(R.id.select_container_member_role_name_tv);
        roleContainer.setVisibility(View.GONE);
        confirmButton = (Button) this.container.findViewById(R.id.select_container_member_selected_confirm_btn);
    }

    public void setRoleName(String rolename) {
        if (roleNameView != null) {
            roleNameView.setText(rolename);
        }
    }

    public void setItems(ArrayList<T> items) {
        if (listView == null) {
            return;
        }
        // An empty list hides the list, the role row (when enabled) and the confirm button, and
        // disables the button. Any item makes them visible.
        listView.setVisibility(items.size() == 0 ? View.GONE : View.VISIBLE);
        if (roleContainer != null) {
            // When the config says roles are not visible, the role row is never touched here and
            // stays GONE from bindViews.
            if (config.isRoleVisible()) {
                roleContainer.setVisibility(items.size() == 0 ? View.GONE : View.VISIBLE);
            }
        }
        // The adapter is created on the first call and reused afterwards, with the new list
        // swapped in and a refresh requested.
        if (adapter == null) {
            adapter = new MemberListAdapter<T>(this.context, items);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        } else {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
        final int lastIndex = items.size() - 1;
        // With a single item lastIndex is 0, so no scroll is posted. For example, 4 items post
        // setSelection(3).
        if (lastIndex > 0) {
            // Scroll to the newest item once the list has laid out
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(lastIndex);
                }
            });
        }
        confirmButton.setVisibility(items.size() == 0 ? View.GONE : View.VISIBLE);
        confirmButton.setEnabled(items.size() > 0);
    }

    public void setConfirmClickListener(View.OnClickListener onClickListener) {
        // Requires bindViews to have run, because confirmButton is only assigned there.
        confirmButton.setOnClickListener(onClickListener);

    }

    private static class MemberListAdapter<E extends MemberBase> extends BaseAdapter {

        private ArrayList<E> items;
        private Context context;
        private LayoutInflater inflater;

        public MemberListAdapter(Context context, ArrayList<E> items) {
            this.context = context;
            // The adapter keeps the caller's list itself, not a copy, so later changes to it
            // appear after the next notifyDataSetChanged.
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        public void setItems(ArrayList<E> items) {
            this.items = items;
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
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Rows are recycled. A new row is inflated and its holder stored in its tag, while a
            // reused row gets its holder back from the tag.
            if (view == null) {
                view = this.inflater.inflate(R.layout.select_container_item, null);
                viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) view.findViewById(R.id.select_container_item_group_tv);
                viewHolder.avatarView = (ImageView) view.findViewById(R.id.select_container_item_member_iv);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            E item = this.items.get(i);
            if (item instanceof MemberData) {
                MemberData memberData = (MemberData) item;
                // An unchecked member shows only its avatar, marked as selected. A checked member
                // leaves the row's views as they were.
                if (!memberData.isChecked()) {
                    AvatarLoader.getInstance().loadAvatar(context, memberData, viewHolder.avatarView);
                    viewHolder.nameView.setVisibility(View.GONE);
                    viewHolder.avatarView.setVisibility(View.VISIBLE);
                    viewHolder.avatarView.setSelected(true);
                }
            } else if (item instanceof GroupData) {
                // A group shows its group code as text with no avatar. Any other MemberBase type
                // leaves the row unchanged.
                GroupData groupData = (GroupData) item;
                viewHolder.nameView.setText(groupData.getGroupCode());
                viewHolder.nameView.setVisibility(View.VISIBLE);
                viewHolder.avatarView.setVisibility(View.GONE);
            }
            return view;
        }
    }

    private static class ViewHolder {
        ImageView avatarView;
        TextView nameView;
    }
}
