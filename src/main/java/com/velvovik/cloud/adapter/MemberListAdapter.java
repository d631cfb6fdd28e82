/*
 * Shows MemberData rows with avatar, name, a description line and state markers, on top of
 * BaseMemberAdapter's text filtering. The mode set in the constructor picks the description: 0
 * shows role names, 1 or 2 show the email, and 3 shows permission names. Modes 1 and 2 also let a
 * filter match by email alone, and mode 3 skips state marking. The constructor, setItems and
 * appendItems sort with CommonContactStore.MemberComparator. Role names come from the map built by
 * setEntId; setItems rebuilds it in mode 0 when the enterprise id is positive. Row clicks report
 * their position through OnMemberClickListener.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.AppConstants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.EntRoleListData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.manager.CommonContactStore;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.CacheStorage;
import com.velvovik.library.util.TextFormatter;

import java.util.ArrayList;
import java.util.Collections;

public class MemberListAdapter extends BaseMemberAdapter<MemberData> implements View.OnClickListener {

    private LayoutInflater inflater;
    private Context context;
    private int mode;
    private OnMemberClickListener listener;

    private SparseArray<String> roleNames;
    private EnterpriseInfo owner;
    private int entId;

    public MemberListAdapter(Context context, ArrayList<MemberData> items, int mode, OnMemberClickListener listener, EnterpriseInfo owner) {
        super(mode == 2 || mode == 1);
        this.inflater = LayoutInflater.from(context);
        // Assigned directly rather than through setItems, so allItems stays null and the first
        // filter pass snapshots this list.
        this.items = items;
        this.context = context;
        this.mode = mode;
        this.listener = listener;
        this.owner = owner;

        if (this.items != null) {
            Collections.sort(this.items, new CommonContactStore.MemberComparator());
        }
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            int position = (Integer) view.getTag();
            listener.onMemberClick(MemberListAdapter.this, view, position);
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return items == null ? null : items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        MemberViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.yk_member_list_item, null);
            holder = new MemberViewHolder();

            holder.descView = (TextView) view.findViewById(R.id.yk_member_list_desc_tv);
            holder.avatarView = (ImageView) view.findViewById(R.id.yk_member_list_avatar_iv);
            holder.nameView = (TextView) view.findViewById(R.id.yk_member_list_name_tv);
            holder.superMemberView = (TextView) view.findViewById(R.id.yk_member_list_super_member_tv);
            holder.statusView = (ImageView) view.findViewById(R.id.yk_member_status_iv);
            holder.inactivatedView = (TextView) view.findViewById(R.id.yk_member_status_inactivated_tv);
            holder.itemLayout = view.findViewById(R.id.yk_member_list_item_ll);
            // The click handler is attached only when a listener exists at inflation time; row
            // views built without one never report clicks.
            if (listener != null) {
                holder.itemLayout.setOnClickListener(this);
            }
            view.setTag(holder);

        } else {
            holder = (MemberViewHolder) view.getTag();
        }

        // Re-tagged on every bind because a recycled view may now show a different position.
        holder.itemLayout.setTag(i);
        MemberData member = items.get(i);

        /** 数据有效性判断 */
        holder.itemLayout.setActivated(false);
        // Together with the reset above, these lines clear the state markers a recycled row may
        // carry before the member's own state is applied.
        holder.statusView.setVisibility(View.VISIBLE);
        holder.inactivatedView.setVisibility(View.GONE);
        holder.statusView.setBackgroundResource(R.drawable.ic_right_nav);
        // State 1 is shown as normal; in any mode but 3, other states mark the row activated, with
        // state 2 showing the inactivated label and any other state the disabled icon.
        if (member.getState() != 1 && mode != 3) {
            holder.itemLayout.setActivated(true);
            if (member.getState() == 2) {
                holder.statusView.setVisibility(View.GONE);
                holder.inactivatedView.setVisibility(View.VISIBLE);
            } else {
                holder.statusView.setBackgroundResource(R.drawable.yk_member_state_ic_disable);
            }
        }

        if (mode != 0 && owner != null) {
            if (member.getMemberId() == owner.getSuperMemberId()) {
                holder.superMemberView.setVisibility(View.VISIBLE);
            } else {
                holder.superMemberView.setVisibility(View.GONE);
            }
        }

        holder.nameView.setText(highlight(context,member.getName(),member.getMemberLetter()));
        holder.descView.setVisibility(View.VISIBLE);
        if (mode == 0) {
            // Mode 0 relies on roleNames, which setEntId fills.
            holder.descView.setText(getRoleText(member));
        } else if (mode == 2 ||
                mode == 1) {
            holder.descView.setText(highlight(context,member.getEmail(),""));
        } else if (mode == 3) {
            holder.descView.setText(getPermissionNames(member.getPermissions()));
        }

        AvatarLoader.getInstance().loadAvatar(context, member, holder.avatarView);

        return view;
    }

    private String getPermissionNames(ArrayList<String> permissions) {
        return TextFormatter.formatList(context, permissions, AppConstants.PERMISSION_NAMES);
    }

    private String getRoleText(MemberData member) {
        String value = "";
        // Copied to a local because setEntId and setItems can replace the field.
        SparseArray<String> roleNames = this.roleNames;

        // With a positive enterprise id, the names for each id in roleArr are joined, and ids
        // without a name are skipped. For example, roleArr [3, 7] with only 3 named "Admin" builds
        // ",Admin", trimmed to "Admin". Otherwise the member type is the lookup key.
        if (this.entId > 0) {
            if (member.getRoleArr() != null && member.getRoleArr().size() > 0) {
                for (Integer roleId : member.getRoleArr()) {
                    String roleName = roleNames.get(roleId);

                    if (!TextUtils.isEmpty(roleName)) {
                        value += "," + roleName;
                    }
                }
                //去掉第一个","
                if (!TextUtils.isEmpty(value)) {
                    value = value.substring(1);
                }
            } else if (member.getLibraryRoleId() == -1) {
                // Only a library role id of -1 is looked up; any other value with no role array
                // gives an empty string.
                value = roleNames.get(member.getLibraryRoleId());
            }

        } else {
            value = roleNames.get(member.getMemberType());
        }

        return value;
    }

    @Override
    public ArrayList<MemberData> getItems() {
        return items;
    }

    @Override
    public void setItems(ArrayList<MemberData> items) {
        super.setItems(items);
        if (this.items != null) {
            Collections.sort(this.items, new CommonContactStore.MemberComparator());
        }
        if (mode == 0 && entId > 0) {
            // Rebuilds role names for the current enterprise so newly loaded members resolve to
            // current names.
            this.roleNames = MountDataBaseManager.getInstance().getRoleNameMap(entId, context);
        }
    }

    /**
     * Sorts only the new batch, in the caller's own list, then appends it. For example, existing
     * [A, C] plus [B] gives [A, C, B]. Nothing happens when no list is set, and the call does not
     * redraw.
     */
    public void appendItems(ArrayList<MemberData> items) {
        if (this.items != null) {
            Collections.sort(items, new CommonContactStore.MemberComparator());
            this.items.addAll(items);
        }
    }

    private static class MemberViewHolder {
        private TextView descView;
        private TextView nameView;
        private TextView inactivatedView;
        private TextView superMemberView;

        private ImageView avatarView;
        private ImageView statusView;

        private View itemLayout;
    }

    public void setEntId(int entId) {
        this.entId = entId;
        // A positive id loads names from the mount database for that enterprise; otherwise the
        // cached enterprise role list is used.
        if (entId > 0) {
            roleNames = MountDataBaseManager.getInstance().getRoleNameMap(entId, context);
        } else {
            EntRoleListData roleListData = CacheStorage.loadEntRoleList();

            if (roleListData != null && roleListData.getList() != null) {
                this.roleNames = roleListData.generateRoleMapName();
            } else {
                // An empty map makes every role lookup return null when no cached list exists.
                this.roleNames = new SparseArray<>();
            }

        }
    }

    public interface OnMemberClickListener {
        void onMemberClick(MemberListAdapter adapter, View view, int position);
    }
}
