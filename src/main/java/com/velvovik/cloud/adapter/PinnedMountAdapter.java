/*
 * Shows libraries grouped under pinned enterprise headers. Sections follow the order of the groups
 * list, and each section's rows come from mountsByGroup, keyed by that enterprise's id. The
 * section count comes from the map while positions resolve through the list, so both should hold
 * the same enterprises. It refreshes itself when ChatDataBaseManager reports a data change.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.manager.ChatDataBaseManager;

import java.util.ArrayList;
import java.util.Comparator;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

//团队资料库
public class PinnedMountAdapter extends SectionedBaseAdapter implements ChatDataBaseManager.UpdateListener {
	/**
	 * Keyed by enterprise id, not by section position; getGroup turns a position into an id first.
	 */
	private SparseArray<ArrayList<LibraryMember>> mountsByGroup;
	private ArrayList<EnterpriseInfo> groups;
	private Context context;
	private LayoutInflater inflater;

	public PinnedMountAdapter(Context context, SparseArray<ArrayList<LibraryMember>> mountsByGroup, ArrayList<EnterpriseInfo> groups) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.mountsByGroup = mountsByGroup;
		this.groups = groups;
	}

	@Override
	public Object getItem(int groupPosition, int childPosition) {
		// Returns null rather than throwing when the section position is beyond groups or the
		// enterprise has no entry in the map.
		EnterpriseInfo group = getGroup(groupPosition);
		if (group == null) {
			return null;
		}
		int groupId = group.getEntId();
		ArrayList<LibraryMember> children = this.getGroupChildren(groupId);
		if (children != null) {
			return children.get(childPosition);
		}
		return null;
	}

	@Override
	public long getItemId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getSectionCount() {
		// Counts map entries; a section position with no matching group reports zero rows through
		// the null from getGroup.
		return mountsByGroup.size();
	}

	@Override
	public int getCountForSection(int groupPosition) {
		EnterpriseInfo group = this.getGroup(groupPosition);
		if (group == null) {
			return 0;
		}
		int groupId = group.getEntId();
		ArrayList<LibraryMember> children = this.getGroupChildren(groupId);
		if (children != null) {
			return this.mountsByGroup.get(groupId).size();
		}
		return 0;
	}

	@Override
	public View getItemView(int groupPosition, int childPosition, View convertView,
			ViewGroup parent) {
		MountItemHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.mount_item, null);
			holder = new MountItemHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.team_item_name);
			holder.picView = (ImageView) convertView.findViewById(R.id.team_item_pic_iv);
			holder.selectedView = convertView.findViewById(R.id.team_item_selected_view);
			convertView.setTag(holder);
		} else {
			holder = (MountItemHolder) convertView.getTag();
		}

		// Unlike getItem, this reads groups and the map directly, so it relies on the position
		// being valid and the enterprise having a list.
		int groupId = groups.get(groupPosition).getEntId();
		LibraryMember data = this.mountsByGroup.get(groupId).get(childPosition);
		holder.nameView.setText(data.getLibraryName());
		AvatarLoader.getInstance().loadMemberAvatar(context, data, holder.picView);
		// The marker is shown only for libraries flagged as shared.
		holder.selectedView.setVisibility(data.isShared() ? View.VISIBLE : View.GONE);
		return convertView;
	}

	@Override
	public View getSectionHeaderView(int groupPosition, View convertView, ViewGroup parent) {
		MountHeaderHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.slidingmenu_header_item, null);
			holder = new MountHeaderHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.sliding_menu_item_header);
			convertView.setTag(holder);
		} else {
			holder = (MountHeaderHolder) convertView.getTag();
		}
		holder.titleView.setText(groups.get(groupPosition).getEntName());
		return convertView;
	}



	static class MountHeaderHolder {
		TextView titleView;
	}

	static class MountItemHolder {
		TextView nameView;
		ImageView picView;
		View selectedView;
	}




	@Override
	public void onDataChanged() {
		notifyDataSetChanged();
	}

	private ArrayList<LibraryMember> getGroupChildren(int groupId) {
		return mountsByGroup.get(groupId);
	}

	private EnterpriseInfo getGroup(int groupPosition) {
		// A position outside groups becomes null, and the callers above turn that into zero rows
		// or a null item.
		try {
			return groups.get(groupPosition);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}

	}


	/**
	 * Orders enterprises by id, smallest first: ids 7, 3, 12 sort to 3, 7, 12. Both arguments must
	 * be EnterpriseInfo, or the casts throw ClassCastException.
	 */
	public static class RoleOrderComparator implements Comparator<Object> {
		@Override
		public int compare(Object object1, Object object2) {
			EnterpriseInfo ent1 = (EnterpriseInfo) object1;
			EnterpriseInfo ent2 = (EnterpriseInfo) object2;
			if (ent1.getEntId() > ent2.getEntId()) {
				return 1;
			} else if (ent1.getEntId() < ent2.getEntId()) {
				return -1;
			} else {
				return 0;
			}
		}
	}
}
