/*
 * Builds the drawer's sectioned library list for a pinned-header list view. Section numbers are
 * positions in the teams list, and a section's rows are the list stored in librariesByTeam under
 * that team's entId. getItem and getCountForSection both go through getLibraries, so an
 * out-of-range section or a team with no entry gives no item and zero rows rather than an
 * exception. The selected row is kept only as a section and position pair, which is compared while
 * rows are drawn. setData neither clears that pair nor notifies the list.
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
import com.velvovik.library.data.LibraryData;
import com.velvovik.library.data.TeamData;

import java.util.ArrayList;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

/**
 * The navigation drawer's library list: one section per team (in the order of the teams list),
 * each holding that team's libraries, with one library marked as the selected one.
 */
public class NavigationAdapter extends SectionedBaseAdapter {

    private final LayoutInflater inflater;
    /** Libraries keyed by the team (enterprise) id; 0 holds the personal libraries. */
    private SparseArray<ArrayList<LibraryData>> librariesByTeam;
    private ArrayList<TeamData> teams;
    /**
     * -1 matches no real section or position, so no row shows the selected marker until
     * setSelection is called.
     */
    private int selectedSection = -1;
    private int selectedPosition = -1;

    public NavigationAdapter(Context context, SparseArray<ArrayList<LibraryData>> librariesByTeam,
                             ArrayList<TeamData> teams) {
        this.inflater = LayoutInflater.from(context);
        // setData swaps a null argument for an empty container, so the other methods never
        // null-check librariesByTeam or teams.
        setData(librariesByTeam, teams);
    }

    /**
     * Replaces the libraries and teams; the caller notifies the list.
     */
    public void setData(SparseArray<ArrayList<LibraryData>> librariesByTeam, ArrayList<TeamData> teams) {
        this.librariesByTeam = librariesByTeam != null ? librariesByTeam : new SparseArray<ArrayList<LibraryData>>();
        this.teams = teams != null ? teams : new ArrayList<TeamData>();
    }

    /**
     * Marks the library at the position as the selected one and redraws the list.
     */
    public void setSelection(int section, int position) {
        selectedSection = section;
        selectedPosition = position;
        // Redrawing lets getItemView show the marker on the new row and hide it on the old one in
        // the same pass.
        notifyDataSetChanged();
    }

    /**
     * The library at the position, or null when there is none; when there is one and select is
     * true, it also becomes the selected library.
     */
    public LibraryData selectItem(int section, int position, boolean select) {
        // getItem checks the bounds, so a bad position returns null and leaves the current
        // selection unchanged.
        LibraryData library = (LibraryData) getItem(section, position);
        if (library != null && select) {
            setSelection(section, position);
        }
        return library;
    }

    /**
     * Returns null for a section outside the teams list, and also when the team's entId has no
     * entry in the SparseArray.
     */
    private ArrayList<LibraryData> getLibraries(int section) {
        if (section < 0 || section >= teams.size()) {
            return null;
        }
        // For example, with teams [A with entId 0, B with entId 7], section 1 reads
        // librariesByTeam.get(7).
        return librariesByTeam.get(teams.get(section).getEntId());
    }

    @Override
    public Object getItem(int section, int position) {
        ArrayList<LibraryData> libraries = getLibraries(section);
        if (libraries == null || position < 0 || position >= libraries.size()) {
            return null;
        }
        return libraries.get(position);
    }

    @Override
    public long getItemId(int section, int position) {
        // The id is the position within its section, so the same ids repeat in every section.
        return position;
    }

    @Override
    public int getSectionCount() {
        return teams.size();
    }

    @Override
    public int getCountForSection(int section) {
        ArrayList<LibraryData> libraries = getLibraries(section);
        return libraries == null ? 0 : libraries.size();
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.mount_item, parent, false);
            holder = new ItemHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.team_item_name);
            holder.picView = (ImageView) convertView.findViewById(R.id.team_item_pic_iv);
            holder.selectedView = convertView.findViewById(R.id.team_item_selected_view);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }
        // When there is no library at this position, the row shows an empty name instead of
        // failing.
        LibraryData library = (LibraryData) getItem(section, position);
        holder.nameView.setText(library != null ? library.getName() : "");
        holder.picView.setImageResource(R.drawable.ic_cloud_default);
        // Both numbers must match. The same position in another section is not marked.
        boolean selected = section == selectedSection && position == selectedPosition;
        holder.selectedView.setVisibility(selected ? View.VISIBLE : View.GONE);
        return convertView;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        TextView titleView;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.slidingmenu_header_item, parent, false);
            titleView = (TextView) convertView.findViewById(R.id.sliding_menu_item_header);
            convertView.setTag(titleView);
        } else {
            titleView = (TextView) convertView.getTag();
        }
        // The section is used without a bounds check, so it must be below getSectionCount.
        titleView.setText(teams.get(section).getName());
        return convertView;
    }

    /**
     * Cached in the row's tag, so a recycled row skips the findViewById lookups.
     */
    private static class ItemHolder {
        TextView nameView;
        ImageView picView;
        View selectedView;
    }
}
