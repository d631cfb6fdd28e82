package com.velvovik.library.net;

import android.util.SparseArray;

import com.velvovik.library.data.LibraryData;
import com.velvovik.library.data.TeamData;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's libraries and teams held in memory for the screens that list them; the app puts
 * them here (setLibraries, setTeams) whenever it has loaded them.
 */
public final class LibraryStore {
    private static final Object LOCK = new Object();
    private static final ArrayList<LibraryData> libraries = new ArrayList<>();
    private static final ArrayList<TeamData> teams = new ArrayList<>();
    /** The name of the pseudo-team of personal libraries (id 0). */
    private static String personalName = "";

    private LibraryStore() {
    }

    /**
     * Replaces the known libraries.
     */
    public static void setLibraries(List<LibraryData> list) {
        synchronized (LOCK) {
            libraries.clear();
            if (list != null) {
                libraries.addAll(list);
            }
        }
    }

    /**
     * Replaces the known teams; personalName names the group of personal libraries.
     */
    public static void setTeams(List<TeamData> list, String personal) {
        synchronized (LOCK) {
            teams.clear();
            if (list != null) {
                teams.addAll(list);
            }
            personalName = personal == null ? "" : personal;
        }
    }

    /**
     * The libraries grouped by team id (0: personal), each group in the order they were set.
     */
    public static SparseArray<ArrayList<LibraryData>> getLibraryGroups() {
        SparseArray<ArrayList<LibraryData>> groups = new SparseArray<>();
        synchronized (LOCK) {
            for (LibraryData library : libraries) {
                ArrayList<LibraryData> group = groups.get(library.getEntId());
                if (group == null) {
                    group = new ArrayList<>();
                    groups.put(library.getEntId(), group);
                }
                group.add(library);
            }
        }
        return groups;
    }

    /**
     * The teams; with withPersonal, the personal group (id 0) comes first when it holds
     * libraries.
     */
    public static ArrayList<TeamData> getTeams(boolean withPersonal) {
        ArrayList<TeamData> result = new ArrayList<>();
        synchronized (LOCK) {
            if (withPersonal) {
                for (LibraryData library : libraries) {
                    if (library.getEntId() == 0) {
                        result.add(new TeamData(0, personalName));
                        break;
                    }
                }
            }
            result.addAll(teams);
        }
        return result;
    }

    /**
     * The library of mountId; null when it is not known.
     */
    public static LibraryData getLibrary(int mountId) {
        synchronized (LOCK) {
            for (LibraryData library : libraries) {
                if (library.getMountId() == mountId) {
                    return library;
                }
            }
        }
        return null;
    }
}
