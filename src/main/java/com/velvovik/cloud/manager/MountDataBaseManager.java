/*
 * Keeps a local SQLite cache in the database behind DatabaseHelper.getMounts, holding mounts
 * (compare_mounts), enterprises (compare_ent), a shortcut list stored as one JSON string
 * (compare_short_cuts), and per-folder member and group permission strings. Readers map cursor
 * columns through the index constants at the bottom, so each column array and its indexes must
 * keep the same order. syncMounts and syncEnts diff incoming lists against the cached rows, upsert
 * what changed and delete what vanished in one transaction. publishLibraries pushes the cached
 * mounts, teams and roles to LibraryStore and OrgDataManager. Most methods synchronize on the
 * inherited lock, and their nested calls rely on Java monitors being reentrant.
 */
package com.velvovik.cloud.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.Label;
import com.velvovik.cloud.data.LabelList;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.data.ShortCutsData;
import com.velvovik.cloud.data.ShortCutsListData;
import com.velvovik.cloud.database.DatabaseHelper;
import com.velvovik.cloud.database.SQLiteUtil;
import com.velvovik.cloud.util.CacheStorage;
import com.velvovik.library.AppController;
import com.velvovik.library.data.FileInfo;
import com.velvovik.library.data.LibraryData;
import com.velvovik.library.data.MountPropertyData;
import com.velvovik.library.data.TeamData;
import com.velvovik.library.net.LibraryStore;
import com.velvovik.library.net.OrgDataManager;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Cache methods synchronize on the lock field inherited from BaseDao. Holding it across a read
 * followed by a write keeps the existence check and the insert or update that follows from
 * interleaving with another locked method of this class.
 */
public class MountDataBaseManager extends BaseDao {

    /**
     * Upserts one mount row keyed on its mount id; a query on mountid decides between update and
     * insert. Callers pass an already open database, so this runs inside any transaction they
     * began, as syncMounts does. Optional fields are put only when they pass their sentinel test.
     * On update a skipped field keeps its stored value, and on insert it gets whatever the table
     * gives an unset column.
     */
    private void insertOrUpdateMount(LibraryMember libraryMember, SQLiteDatabase database) {
        synchronized (lock) {
            AppLog.logWarn("sql", "insert mountId:" + libraryMember.getMountId());

            // The mount id is concatenated as an integer, so no argument binding is involved, and
            // a mount id of 0 still builds a valid selection.
            String selection = "mountid =" + libraryMember.getMountId();
            // Only the row count is used, so all columns are fetched (null projection) just to
            // test whether the row exists.
            Cursor cursor = SQLiteUtil.getInstance().query("compare_mounts", null, selection, null, null, database, null, null);

            ContentValues contentValues = new ContentValues();

            // Mount and org ids are written only when positive; on update a 0 leaves the stored id
            // untouched.
            if (libraryMember.getMountId() > 0) {
                contentValues.put("mountid ", libraryMember.getMountId());
            }

            if (!TextUtils.isEmpty(libraryMember.getMemberName())) {
                contentValues.put("name", libraryMember.getMemberName());
            }

            if (libraryMember.getOrgId() > 0) {
                contentValues.put("orgid", libraryMember.getOrgId());
            }

            if (!TextUtils.isEmpty(libraryMember.getLibraryName())) {
                contentValues.put("orgname ", libraryMember.getLibraryName());
            }

            // Counts use -1 as their skip marker: 0 and up are written, and -1 is left out.
            if (libraryMember.getMemberCount() > -1) {
                contentValues.put("membercount", libraryMember.getMemberCount());
            }

            // Sizes use -2 as the skip marker rather than -1. A size of -1 passes the > -2 test
            // and is stored, while -2 leaves the stored size as it was. Example: getSizeOrgTotal()
            // == -1 writes orgtotal = -1, and == -2 writes nothing.
            if (libraryMember.getSizeOrgTotal() > -2) {
                contentValues.put("orgtotal", libraryMember.getSizeOrgTotal());
            }

            if (libraryMember.getSizeOrgUse() > -2) {
                contentValues.put("orguse", libraryMember.getSizeOrgUse());
            }

            if (libraryMember.getSizeUse() > -2) {
                contentValues.put("use", libraryMember.getSizeUse());
            }

            if (libraryMember.getSizeTotal() > -2) {
                contentValues.put("total", libraryMember.getSizeTotal());
            }

            // Description and logo URL are put unconditionally, so a null or empty value
            // overwrites what was cached.
            contentValues.put("orgdescription", libraryMember.getOrgDescription());

            contentValues.put("orglogurl", libraryMember.getOrgLogoUrl());

            if (libraryMember.getMemberType() > -1) {
                contentValues.put("membertype", libraryMember.getMemberType());
            }

            // Property JSON is written only when non-empty, so an update without a property keeps
            // the cached one. publishLibraries later parses this column.
            if (!TextUtils.isEmpty(libraryMember.getProperty())) {
                contentValues.put("property", libraryMember.getProperty());
            }


            // Org type and add time are written only when positive; queryMounts sorts on both
            // columns.
            if (libraryMember.getOrgType() > 0) {
                contentValues.put("orgtype", libraryMember.getOrgType());
            }

            if (libraryMember.getAddDateline() > 0) {
                contentValues.put("adddateline", libraryMember.getAddDateline());
            }
            // The ent id is put unconditionally because 0 is a meaningful value; publishLibraries
            // treats ent id 0 as a personal library.
            contentValues.put("entid", libraryMember.getEntId());

            // The owner member id is skipped when it is 0 or negative.
            if (libraryMember.getOwnerMemberId() > 0) {
                contentValues.put("ownmemberid", libraryMember.getOwnerMemberId());

            }

            // Group count, role ids and the two storage fields are written as given, with no
            // sentinel test.
            contentValues.put("groupcount", libraryMember.getGroupCount());

            contentValues.put("roleids", libraryMember.getRoleString());

            contentValues.put("storagepoint", libraryMember.getStoragePoint());

            contentValues.put("storageethernet", libraryMember.getStorageEthernet());


            // The joined column list, in MOUNT_COLUMNS order, is handed to the insert helper
            // together with the values.
            String columnsString = TextFormatter.join(MOUNT_COLUMNS, ",");

            // If a row with this mount id exists, it is updated in place using the same selection;
            // otherwise a new row is inserted.
            if (cursor != null && cursor.getCount() > 0) {
                SQLiteUtil.getInstance().update("compare_mounts", contentValues, selection, null, database);
            } else {
                SQLiteUtil.getInstance().insert("compare_mounts", columnsString, contentValues, database);
            }

            // The cursor is closed only after the write, since its count decided which write to
            // make.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Stores the whole shortcut list as one JSON string in the list column of compare_short_cuts
     * and treats that table as a single row. The update has no selection, so every row gets the
     * same value.
     */
    private void saveShortCuts(String jsonString, SQLiteDatabase database) {
        synchronized (lock) {
            AppLog.logWarn("sql", "update shortcuts:" + jsonString);

            Cursor cursor = SQLiteUtil.getInstance().query("compare_short_cuts", null, null, null, null, database, null, null);
            ContentValues contentValues = new ContentValues();

            // An empty string puts no value at all, which leaves nothing to change on update.
            if (!TextUtils.isEmpty(jsonString)) {
                contentValues.put("list", jsonString);
            }

            // With any existing row the JSON is updated in place, and only an empty table gets an
            // insert, which keeps the table at one row.
            if (cursor != null && cursor.getCount() > 0) {
                SQLiteUtil.getInstance().update("compare_short_cuts", contentValues, null, null, database);
            } else {
                SQLiteUtil.getInstance().insert("compare_short_cuts", "list", contentValues, database);
            }

            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Looks a mount up by id and returns an unfilled LibraryMember when nothing matches.
     */
    public LibraryMember getMountById(int mountId) {
        return queryMount(mountId, 0);
    }

    /**
     * Passes 0 as the mount id so queryMount falls through to the org id selection; the result is
     * the first row found for that org.
     */
    public LibraryMember getMountByOrgId(int orgId) {
        return queryMount(0, orgId);
    }

    /**
     * Reads the first matching mount into a new LibraryMember. A closed database, a null cursor or
     * zero rows all return that object unfilled instead of null. Sizes, the add time and role ids
     * are not read here.
     */
    private LibraryMember queryMount(int mountId, int orgId) {

        synchronized (lock) {
            LibraryMember libraryMember = new LibraryMember();
            DatabaseHelper databaseHelper = DatabaseHelper.getMounts(AppController.getInstance());
            SQLiteDatabase database = databaseHelper.getReadableDatabase();
            if (database == null || !database.isOpen()) {
                return libraryMember;
            }

            // A positive mount id wins over the org id. Example: queryMount(12, 5) selects mountid
            // =12, queryMount(0, 5) selects orgid=5, and queryMount(-1, 5) also falls back to
            // orgid=5.
            String selection = mountId > 0 ? "mountid =" + mountId : "orgid=" + orgId;
            Cursor cursor = SQLiteUtil.getInstance().query("compare_mounts", MOUNT_COLUMNS, selection, null, null, database, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) {
                    cursor.close();
                }
                return libraryMember;
            }

            // Only the first row is used even when an org id matches several mounts, and since no
            // order is given, which row comes first is up to SQLite.
            if (cursor.moveToFirst()) {
                libraryMember.setMountId(cursor.getInt(MOUNT_ID_COLUMN));

                libraryMember.setMemberName(cursor.getString(MOUNT_NAME_COLUMN));
                libraryMember.setLibraryName(cursor.getString(ORG_NAME_COLUMN));
                libraryMember.setOrgDescription(cursor.getString(ORG_DESCRIPTION_COLUMN));
                libraryMember.setOrgLogoUrl(cursor.getString(ORG_LOGO_URL_COLUMN));

                libraryMember.setMemberType(cursor.getInt(MOUNT_MEMBER_TYPE_COLUMN));
                libraryMember.setMemberName(cursor.getString(MOUNT_NAME_COLUMN));

                libraryMember.setOrgType(cursor.getInt(ORG_TYPE_COLUMN));
                libraryMember.setOrgId(cursor.getInt(ORG_ID_COLUMN));
                libraryMember.setProperty(cursor.getString(MOUNT_PROPERTY_COLUMN), true);

                libraryMember.setEntId(cursor.getInt(MOUNT_ENT_ID_COLUMN));
                libraryMember.setMemberCount(cursor.getInt(MOUNT_MEMBER_COUNT_COLUMN));

                libraryMember.setOwnerMemberId(cursor.getInt(OWN_MEMBER_ID_COLUMN));

                libraryMember.setGroupCount(cursor.getInt(GROUP_COUNT_COLUMN));
                libraryMember.setStoragePoint(cursor.getString(STORAGE_POINT_COLUMN));

                libraryMember.setStorageEthernet(cursor.getInt(STORAGE_ETHERNET_COLUMN));

            }
            cursor.close();
            return libraryMember;
        }
    }


    /**
     * Compares the mount id read back from the cache with 0, so a stored row whose mount id is 0
     * or below counts as absent.
     */
    public boolean hasMount(int mountId) {
        return getMountById(mountId).getMountId() > 0;
    }

    /**
     * The org name is bound as an argument, while the ent id is concatenated. String.valueOf turns
     * a null name into the text "null", so a null matches only an org literally named that.
     */
    public boolean hasOrgNameInEnt(String orgName, int entId) {
        DatabaseHelper databaseHelper = DatabaseHelper.getMounts(AppController.getInstance());
        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        if (database == null || !database.isOpen()) {
            return false;
        }

        Cursor cursor = SQLiteUtil.getInstance().query("compare_mounts", MOUNT_COLUMNS, "orgname =? AND entid=" + entId, new String[]{String.valueOf(orgName)}, null, database, null, null);
        if (cursor != null) {
            boolean isExisted = cursor.getCount() > 0;
            cursor.close();
            return isExisted;
        }

        return false;
    }

    /**
     * Sets the expired flag to 1 or 0 on an existing ent row. When no row has this ent id, nothing
     * is inserted and the call changes nothing.
     */
    public void updateEntExpiredState(int entId, boolean isExpired) {
        synchronized (lock) {
            AppLog.logWarn("MountDataBaseManager", "updateEntExpiredState: entId:" + entId + ":" + isExpired);
            DatabaseHelper application = DatabaseHelper.getMounts(AppController.getInstance());
            SQLiteDatabase database = application.getReadableDatabase();
            if (database == null || !database.isOpen()) {
                return;
            }
            String selection = "entid=" + entId;

            // The single-column query only checks that the row exists before updating it.
            Cursor cursor = SQLiteUtil.getInstance().query("compare_ent", new String[]{"expired"}, selection, null, null, database, null, null);

            ContentValues contentValues = new ContentValues();
            contentValues.put("expired", isExpired ? 1 : 0);
            if (cursor != null && cursor.getCount() > 0) {
                SQLiteUtil.getInstance().update("compare_ent", contentValues, selection, null, database);
            }

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns 0 when the database is closed, when no row matches, or when the stored entid is 0,
     * so callers cannot tell these cases apart.
     */
    public int getEntIdByMountId(int mountId) {
        synchronized (lock) {
            DatabaseHelper databaseHelper = DatabaseHelper.getMounts(AppController.getInstance());
            SQLiteDatabase database = databaseHelper.getReadableDatabase();

            if (database == null || !database.isOpen()) {
                return 0;
            }

            String selection = "mountid =" + mountId;
            Cursor cursor = SQLiteUtil.getInstance().query("compare_mounts", new String[]{"entid"}, selection, null, null, database, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) {
                    cursor.close();
                }
                return 0;
            }

            int entId = 0;
            if (cursor.moveToFirst()) {
                entId = cursor.getInt(0);
            }
            cursor.close();
            return entId;
        }
    }

    /**
     * Deletes every mount row of the org, which can be more than one since the table holds one row
     * per mount.
     */
    public void deleteMountsByOrgId(int orgId) {
        synchronized (lock) {
            DatabaseHelper databaseHelper = DatabaseHelper.getMounts(AppController.getInstance());
            SQLiteDatabase database = databaseHelper.getReadableDatabase();
            if (database == null || !database.isOpen()) {
                return;
            }

            SQLiteUtil.getInstance().delete("compare_mounts", "orgid=" + orgId, (String[]) null, database);
        }
    }

    /**
     * Removes all cached mounts of an enterprise. The compare_ent row itself is removed
     * separately, by deleteEnt.
     */
    public void deleteMountsByEntId(int entId) {
        synchronized (lock) {
            DatabaseHelper databaseHelper = DatabaseHelper.getMounts(AppController.getInstance());
            SQLiteDatabase database = databaseHelper.getReadableDatabase();

            if (database == null || !database.isOpen()) {
                return;
            }

            SQLiteUtil.getInstance().delete("compare_mounts", "entid=" + entId, (String[]) null, database);
        }
    }

    public void deleteEnt(int entId) {
        synchronized (lock) {
            DatabaseHelper databaseHelper = DatabaseHelper.getMounts(AppController.getInstance());
            SQLiteDatabase database = databaseHelper.getReadableDatabase();
            if (database == null || !database.isOpen()) {
                return;
            }

            SQLiteUtil.getInstance().delete("compare_ent", "entid=" + entId, (String[]) null, database);
        }
    }

    /**
     * Writes one mount outside any transaction; insertOrUpdateMount takes the lock itself.
     */
    public void saveMount(LibraryMember libraryMember) {
        DatabaseHelper databaseHelper = DatabaseHelper.getMounts(AppController.getInstance());
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        if (database == null || !database.isOpen()) {
            return;
        }
        insertOrUpdateMount(libraryMember, database);
    }

    /**
     * selection and groupBy are raw SQL fragments from the caller, used without binding, and null
     * means no filter or no grouping. Rows come back sorted by orgtype descending, then
     * adddateline ascending. Example: rows (orgtype 1, time 50), (0, 10) and (1, 20) return as (1,
     * 20), (1, 50), (0, 10).
     */
    public ArrayList<LibraryMember> queryMounts(String selection, String groupBy) {

        synchronized (lock) {
            DatabaseHelper databaseHelper = DatabaseHelper.getMounts(AppController.getInstance());
            SQLiteDatabase database = databaseHelper.getReadableDatabase();
            ArrayList<LibraryMember> array = new ArrayList<>();
            if (database == null || !database.isOpen()) {
                return array;
            }

            Cursor cursor = SQLiteUtil.getInstance().query("compare_mounts", MOUNT_COLUMNS, selection, null, groupBy, database, "orgtype DESC,adddateline ASC", null);
            if (cursor == null) {
                return array;
            }

            LibraryMember libraryMember;
            int mountId;
            String mountName;
            String mountOrgName;
            int mountOrgId;
            long sizeTotal;
            long sizeUse;
            long sizeOrgUse;
            long sizeOrgTotal;
            String orgLogoUrl;
            String orgDescription;
            int mountMemberType;
            String mountProperty;
            int mountOrgType;
            long mountAddDateline;
            int mountEntId;
            int memberCount;
            int storageEthernet;
            int ownerMemberId;
            int groupCount;
            String storagePoint;

            // On an empty cursor, isAfterLast is already true after moveToFirst, so the loop body
            // never runs and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                mountId = cursor.getInt(MOUNT_ID_COLUMN);
                mountName = cursor.getString(MOUNT_NAME_COLUMN);
                mountOrgName = cursor.getString(ORG_NAME_COLUMN);
                mountOrgId = cursor.getInt(ORG_ID_COLUMN);
                sizeTotal = cursor.getLong(MOUNT_TOTAL_COLUMN);
                sizeUse = cursor.getLong(MOUNT_USE_COLUMN);
                sizeOrgUse = cursor.getLong(ORG_USE_COLUMN);
                sizeOrgTotal = cursor.getLong(ORG_TOTAL_COLUMN);
                orgLogoUrl = cursor.getString(ORG_LOGO_URL_COLUMN);
                orgDescription = cursor.getString(ORG_DESCRIPTION_COLUMN);
                mountMemberType = cursor.getInt(MOUNT_MEMBER_TYPE_COLUMN);
                mountProperty = cursor.getString(MOUNT_PROPERTY_COLUMN);
                mountOrgType = cursor.getInt(ORG_TYPE_COLUMN);
                mountAddDateline = cursor.getLong(MOUNT_ADD_DATELINE_COLUMN);
                mountEntId = cursor.getInt(MOUNT_ENT_ID_COLUMN);
                memberCount = cursor.getInt(MOUNT_MEMBER_COUNT_COLUMN);
                ownerMemberId = cursor.getInt(OWN_MEMBER_ID_COLUMN);

                groupCount = cursor.getInt(GROUP_COUNT_COLUMN);
                storagePoint = cursor.getString(STORAGE_POINT_COLUMN);

                storageEthernet = cursor.getInt(STORAGE_ETHERNET_COLUMN);

                // Uses the full constructor, so unlike queryMount the sizes and add time are
                // filled in; role ids are not read.
                libraryMember = new LibraryMember(mountId, mountName, mountOrgId, mountEntId, mountOrgName, sizeUse, sizeTotal, sizeOrgUse,
                        sizeOrgTotal, orgLogoUrl, orgDescription, mountMemberType, mountProperty, mountOrgType, mountAddDateline
                        , memberCount, ownerMemberId, groupCount, storagePoint, storageEthernet);

                array.add(libraryMember);
                cursor.moveToNext();
            }
            cursor.close();
            return array;
        }
    }

    /**
     * Groups mounts by enterprise id, covering the ents the cache lists as active plus the pseudo
     * entry 0 from queryEnts(true). Mounts whose ent id matches none of those are left out, and an
     * ent with no matching mounts gets no key.
     */
    public SparseArray<ArrayList<LibraryMember>> getMountsGroupedByEnt() {
        synchronized (lock) {
            SparseArray<ArrayList<LibraryMember>> entMounts = new SparseArray<>();
            // Skips rows with org id 0 and rows whose member type equals the BOOKER ordinal. The
            // test compares enum ordinals, so reordering MemberRole changes which rows are
            // filtered.
            ArrayList<LibraryMember> libraryMembers = queryMounts("orgid!=0 AND membertype!=" + LibraryMember.MemberRole.BOOKER.ordinal(), null);
            // queryEnts(true) puts the pseudo ent 0 first, which is how mounts with entid 0 get a
            // group of their own.
            ArrayList<EnterpriseInfo> ents = queryEnts(true);
            for (LibraryMember mount : libraryMembers) {
                for (EnterpriseInfo ent : ents) {
                    if (mount.getEntId() == ent.getEntId()) {
                        int entId = ent.getEntId();
                        // Each ent's list is created on its first mount, so the SparseArray only
                        // holds keys that have at least one mount.
                        if (entMounts.get(entId) == null) {
                            entMounts.put(entId, new ArrayList<>());
                        }

                        entMounts.get(ent.getEntId()).add(mount);
                    }
                }
            }
            return entMounts;
        }
    }

    /**
     * Lists cached enterprises with state 1, optionally led by a pseudo entry with ent id 0 named
     * from the tab_title_my_cloud_lib string.
     */
    public ArrayList<EnterpriseInfo> queryEnts(boolean withMine) {
        synchronized (lock) {
            DatabaseHelper application = DatabaseHelper.getMounts(AppController.getInstance());
            SQLiteDatabase database = application.getReadableDatabase();
            ArrayList<EnterpriseInfo> entList = new ArrayList<>();
            // The pseudo entry is added before the database check, so with withMine set, even a
            // closed database yields a one-element list.
            if (withMine) {
                EnterpriseInfo my = new EnterpriseInfo();
                my.setEntId(0);
                my.setEntName(AppController.getInstance().getString(R.string.tab_title_my_cloud_lib));
                entList.add(0, my);
            }

            if (database == null || !database.isOpen()) {
                return entList;
            }

            // Only rows with state 1 are listed. syncEnts writes only such rows, and getEntIds
            // uses the same filter.
            String selection = "state=1";

            Cursor cursor = SQLiteUtil.getInstance().query("compare_ent", ENT_COLUMNS, selection, null, null, database, null, null);
            if (cursor == null) {
                return entList;
            }

            int entId;
            String entName;
            String entAddTime;
            String entProperty;
            int entAddDateline;
            boolean enableManageMember;
            boolean enableCreateOrg;
            boolean enablePublishNotice;
            boolean entAdmin;
            boolean entSuperAdmin;
            String entRoles;
            int memberCount;
            int state;
            int productId;
            int trial;
            EnterpriseInfo enterpriseData;
            int isExpired;
            int superMemberId;
            int history_limit;


            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                entId = cursor.getInt(ENT_ID_COLUMN);
                entName = cursor.getString(ENT_NAME_COLUMN);
                entAddTime = cursor.getString(ENT_ADD_TIME_COLUMN);
                entProperty = cursor.getString(ENT_PROPERTY_COLUMN);
                entAddDateline = cursor.getInt(ENT_ADD_DATELINE_COLUMN);
                entRoles = cursor.getString(ENT_ROLES_COLUMN);

                // Flags are stored as 1 or 0 by insertOrUpdateEnt and updateEnt, and any value
                // other than 1 reads as false.
                enableManageMember = cursor.getInt(ENT_MANAGE_MEMBER_COLUMN) == 1;
                enableCreateOrg = cursor.getInt(ENT_CREATE_ORG_COLUMN) == 1;
                enablePublishNotice = cursor.getInt(ENT_PUBLISH_NOTICE_COLUMN) == 1;
                entAdmin = cursor.getInt(ENT_ADMIN_COLUMN) == 1;
                entSuperAdmin = cursor.getInt(ENT_SUPER_ADMIN_COLUMN) == 1;
                memberCount = cursor.getInt(ENT_MEMBER_COUNT_COLUMN);
                state = cursor.getInt(ENT_STATE_COLUMN);

                productId = cursor.getInt(ENT_PRODUCT_ID_COLUMN);
                trial = cursor.getInt(ENT_TRIAL_COLUMN);

                isExpired = cursor.getInt(ENT_EXPIRED_COLUMN);
                superMemberId = cursor.getInt(ENT_SUPER_MEMBER_ID_COLUMN);
                history_limit = cursor.getInt(ENT_HISTORY_LIMIT_COLUMN);


                // membername, memberemail and memberaccount are not read here; getEntById is the
                // reader that fills them.
                enterpriseData = new EnterpriseInfo(entId, entName, entProperty, entAddTime, entAddDateline
                        , entRoles, enableManageMember, enableCreateOrg, enablePublishNotice, entAdmin, entSuperAdmin, memberCount
                        , state, productId, isExpired, trial, superMemberId, history_limit);

                entList.add(enterpriseData);
                cursor.moveToNext();
            }
            cursor.close();
            return entList;
        }
    }

    /**
     * Returns the mixed item list parsed from the stored JSON, minus favorite ids that the
     * favorites in CacheStorage no longer contain. Items are LibraryMember objects or integer ids.
     * With no stored row the list is empty.
     */
    public ArrayList<Object> getShortCutsList() {
        synchronized (lock) {
            DatabaseHelper databaseHelper = DatabaseHelper.getMounts(AppController.getInstance());
            SQLiteDatabase database = databaseHelper.getReadableDatabase();
            ArrayList<Object> cutsList = new ArrayList<>();
            if (database == null || !database.isOpen()) {
                return cutsList;
            }
            Cursor cursor = SQLiteUtil.getInstance().query("compare_short_cuts", SHORT_CUTS_COLUMNS, null, null, null, database, null, null);
            if (cursor == null) {
                return cutsList;
            }

            cursor.moveToFirst();

            ShortCutsListData shortCutsListData;
            long favoriteId;
            boolean hasFavorite;

            while (!cursor.isAfterLast()) {
                // Each row replaces cutsList rather than adding to it, so with several rows only
                // the last one that parses is returned. A row for which fromJsonString yields null
                // leaves the list as it was.
                shortCutsListData = ShortCutsListData.fromJsonString((cursor.getString(LIST_COLUMN)));
                if (shortCutsListData != null) {
                    cutsList = shortCutsListData.getItems();

                    // Favorites are read from CacheStorage once per row. When none are cached,
                    // favoriteList is empty and no item is dropped.
                    LabelList labelList = CacheStorage.loadFavorites();
                    ArrayList<Label> favoriteList = new ArrayList<>();
                    if (labelList != null) {
                        favoriteList = labelList.getLabels();
                    }

                    // Drop favorite shortcuts whose label is no longer in the cached favorites
                    if (cutsList != null && favoriteList != null && cutsList.size() > 0 && favoriteList.size() > 0) {

                        for (Iterator<Object> iterator = cutsList.iterator(); iterator.hasNext(); ) {

                            Object item = iterator.next();
                            // Mount items are never filtered; only integer ids are checked against
                            // the favorites.
                            if ((item instanceof LibraryMember)) {
                                continue;
                            }
                            // Any item that is not a LibraryMember is cast to Integer and widened
                            // to long for the id comparison.
                            favoriteId = (Integer) item;

                            // Ids of 0 or below are kept as they are. Example: items [mount, 3, 7,
                            // 0] with favorites {3} become [mount, 3, 0], with 7 removed through
                            // the iterator.
                            if (favoriteId > 0) {
                                hasFavorite = false;
                                for (Label labelData : favoriteList) {
                                    if (labelData.getId() == favoriteId) {
                                        hasFavorite = true;
                                        break;
                                    }
                                }

                                if (!hasFavorite) {
                                    iterator.remove();
                                }
                            }
                        }

                    }

                }
                cursor.moveToNext();
            }
            cursor.close();
            return cutsList;
        }

    }

    /**
     * Reads the stored list, puts shortCutsData at its front and writes the whole list back as
     * JSON. The item is added inside the row loop, so when the table has no row, nothing is added
     * and the list written is empty.
     */
    public void addShortCut(ShortCutsData shortCutsData) {
        synchronized (lock) {
            DatabaseHelper databaseHelper = DatabaseHelper.getMounts(AppController.getInstance());
            SQLiteDatabase database = databaseHelper.getWritableDatabase();
            ArrayList<ShortCutsData> list = new ArrayList<>();
            if (database == null || !database.isOpen()) {
                return;
            }
            ShortCutsListData shortCutsListData;
            Cursor cursor = SQLiteUtil.getInstance().query("compare_short_cuts", SHORT_CUTS_COLUMNS, null, null, null, database, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                shortCutsListData = ShortCutsListData.fromJsonString((cursor.getString(LIST_COLUMN)));
                if (shortCutsListData != null) {
                    list = shortCutsListData.getAllShortCuts();
                }
                // Index 0 puts the newest shortcut first in the stored order.
                list.add(0, shortCutsData);
                cursor.moveToNext();
            }
            ContentValues contentValues = new ContentValues();
            Gson gson = new Gson();
            // Gson serializes the ShortCutsData list into the list column, which readers parse
            // through ShortCutsListData.fromJsonString.
            contentValues.put("list", gson.toJson(list));
            // There is no selection, so the new JSON is written to every row of the table.
            SQLiteUtil.getInstance().update("compare_short_cuts", contentValues, null, null, database);
            cursor.close();
        }
    }

    /**
     * Removes the first stored shortcut whose value equals the given one's and writes the rest
     * back. A value not present leaves the list unchanged, but the list is still rewritten.
     */
    public void removeShortCut(ShortCutsData shortCutsData) {
        synchronized (lock) {
            DatabaseHelper databaseHelper = DatabaseHelper.getMounts(AppController.getInstance());
            SQLiteDatabase database = databaseHelper.getWritableDatabase();
            ArrayList<ShortCutsData> list = new ArrayList<>();
            if (database == null || !database.isOpen()) {
                return;
            }
            ShortCutsListData shortCutsListData;
            Cursor cursor = SQLiteUtil.getInstance().query("compare_short_cuts", SHORT_CUTS_COLUMNS, null, null, null, database, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                shortCutsListData = ShortCutsListData.fromJsonString((cursor.getString(LIST_COLUMN)));
                if (shortCutsListData != null) {
                    list = shortCutsListData.getAllShortCuts();
                }

                for (ShortCutsData item : list) {
                    // The match is on getValue alone, so every other field of the argument is
                    // ignored.
                    if (item.getValue() == shortCutsData.getValue()) {
                        // The break right after remove ends the for-each before its iterator
                        // advances again. Without it, the next step could throw
                        // ConcurrentModificationException. It also means only one match is
                        // removed.
                        list.remove(item);
                        break;
                    }
                }

                cursor.moveToNext();
            }
            ContentValues contentValues = new ContentValues();
            Gson gson = new Gson();
            contentValues.put("list", gson.toJson(list));
            SQLiteUtil.getInstance().update("compare_short_cuts", contentValues, null, null, database);
            cursor.close();
        }
    }

    /**
     * Returns the group shortcuts of the stored list; getShortCutMounts treats their values as
     * mount ids.
     */
    public ArrayList<ShortCutsData> getShortCuts() {
        synchronized (lock) {
            DatabaseHelper databaseHelper = DatabaseHelper.getMounts(AppController.getInstance());
            SQLiteDatabase database = databaseHelper.getReadableDatabase();
            ArrayList<ShortCutsData> list = new ArrayList<>();
            if (database == null || !database.isOpen()) {
                return list;
            }
            Cursor cursor = SQLiteUtil.getInstance().query("compare_short_cuts", SHORT_CUTS_COLUMNS, null, null, null, database, null, null);
            if (cursor == null) {
                return list;
            }

            cursor.moveToFirst();

            ShortCutsListData shortCutsListData;
            while (!cursor.isAfterLast()) {
                shortCutsListData = ShortCutsListData.fromJsonString((cursor.getString(LIST_COLUMN)));
                if (shortCutsListData != null) {
                    list = shortCutsListData.getGroupShortCuts();
                }
                cursor.moveToNext();
            }
            cursor.close();
            return list;
        }

    }

    /**
     * Returns the folder shortcuts of the stored list; getShortCutEntIds treats their values as
     * ent ids.
     */
    public ArrayList<ShortCutsData> getShortCutFiles() {
        synchronized (lock) {
            DatabaseHelper databaseHelper = DatabaseHelper.getMounts(AppController.getInstance());
            SQLiteDatabase database = databaseHelper.getReadableDatabase();
            ArrayList<ShortCutsData> fileList = new ArrayList<>();
            if (database == null || !database.isOpen()) {
                return fileList;
            }
            Cursor cursor = SQLiteUtil.getInstance().query("compare_short_cuts", SHORT_CUTS_COLUMNS, null, null, null, database, null, null);
            if (cursor == null) {
                return fileList;
            }

            cursor.moveToFirst();

            ShortCutsListData shortCutsListData;
            while (!cursor.isAfterLast()) {
                shortCutsListData = ShortCutsListData.fromJsonString((cursor.getString(LIST_COLUMN)));
                if (shortCutsListData != null) {
                    fileList = shortCutsListData.getFolderShortCuts();
                }
                cursor.moveToNext();
            }
            cursor.close();
            return fileList;
        }

    }

    /**
     * Returns the ids of ents with state 1, in whatever order SQLite gives them, with no pseudo
     * entry 0.
     */
    public ArrayList<Integer> getEntIds() {
        synchronized (lock) {
            DatabaseHelper databaseHelper = DatabaseHelper.getMounts(AppController.getInstance());
            SQLiteDatabase database = databaseHelper.getReadableDatabase();
            ArrayList<Integer> entIds = new ArrayList<>();
            if (database == null || !database.isOpen()) {
                return entIds;
            }

            String selection = "state=1";
            Cursor cursor = SQLiteUtil.getInstance().query("compare_ent", new String[]{"entid"}, selection, null, null, database, null, null);
            if (cursor == null) {
                return new ArrayList<>();
            }

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                entIds.add(cursor.getInt(0));
                cursor.moveToNext();
            }
            cursor.close();
            return entIds;
        }
    }

    /**
     * Fills a new EnterpriseInfo from the row with this ent id. A closed database or a missing row
     * returns the object unfilled, while a null cursor returns null, so callers must handle both
     * outcomes.
     */
    public EnterpriseInfo getEntById(int selectedEntId) {
        synchronized (lock) {
            DatabaseHelper application = DatabaseHelper.getMounts(AppController.getInstance());
            SQLiteDatabase database = application.getReadableDatabase();
            EnterpriseInfo result = new EnterpriseInfo();
            if (database == null || !database.isOpen()) {
                return result;
            }

            String selection = "entid=" + selectedEntId;
            Cursor cursor = SQLiteUtil.getInstance().query("compare_ent", ENT_COLUMNS, selection, null, null, database, null, null);
            if (cursor == null) {
                return null;
            }

            if (cursor.moveToFirst()) {
                String entName = cursor.getString(ENT_NAME_COLUMN);
                String entAddTime = cursor.getString(ENT_ADD_TIME_COLUMN);
                String entProperty = cursor.getString(ENT_PROPERTY_COLUMN);
                int entAddDateline = cursor.getInt(ENT_ADD_DATELINE_COLUMN);
                String entRoles = cursor.getString(ENT_ROLES_COLUMN);
                boolean enableManageMember = cursor.getInt(ENT_MANAGE_MEMBER_COLUMN) == 1;
                boolean enableCreateOrg = cursor.getInt(ENT_CREATE_ORG_COLUMN) == 1;
                boolean enablePublishNotice = cursor.getInt(ENT_PUBLISH_NOTICE_COLUMN) == 1;
                boolean entAdmin = cursor.getInt(ENT_ADMIN_COLUMN) == 1;
                boolean entSuperAdmin = cursor.getInt(ENT_SUPER_ADMIN_COLUMN) == 1;
                String memberName = cursor.getString(ENT_MEMBER_NAME_COLUMN);
                int memberCount = cursor.getInt(ENT_MEMBER_COUNT_COLUMN);
                int state = cursor.getInt(ENT_STATE_COLUMN);
                int productId = cursor.getInt(ENT_PRODUCT_ID_COLUMN);
                int trial = cursor.getInt(ENT_TRIAL_COLUMN);
                int isExpired = cursor.getInt(ENT_EXPIRED_COLUMN);
                int superMemberId = cursor.getInt(ENT_SUPER_MEMBER_ID_COLUMN);
                int history_limit = cursor.getInt(ENT_HISTORY_LIMIT_COLUMN);
                String memberEmail = cursor.getString(ENT_MEMBER_EMAIL_COLUMN);
                String memberAccount = cursor.getString(ENT_MEMBER_ACCOUNT_COLUMN);

                // The ent id comes from the argument rather than the column; the two agree because
                // the selection matched on it.
                result.setEntId(selectedEntId);
                result.setEntName(entName);
                result.setProperty(entProperty);
                result.setAddTime(entAddTime);
                result.setAddDateline(entAddDateline);
                result.setRoles(entRoles);
                result.setEnableManageMember(enableManageMember);
                result.setEnableCreateOrg(enableCreateOrg);
                result.setEnablePublishNotice(enablePublishNotice);
                result.setEntAdmin(entAdmin);
                result.setEntSuperAdmin(entSuperAdmin);
                result.setMemberCount(memberCount);
                result.setMemberName(memberName);
                result.setState(state);
                result.setProductId(productId);
                result.setTrial(trial);
                result.setIsExpired(isExpired);
                result.setSuperMemberId(superMemberId);
                result.setHistoryLimit(history_limit);
                result.setMemberEmail(memberEmail);
                result.setMemberAccount(memberAccount);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Returns the id of the first ent whose entname equals the given name exactly, or 0. The name
     * is bound as an argument, and String.valueOf turns a null into the text "null".
     */
    public int getEntIdByName(String entName) {
        synchronized (lock) {
            DatabaseHelper databaseHelper = DatabaseHelper.getMounts(AppController.getInstance());
            SQLiteDatabase database = databaseHelper.getReadableDatabase();
            int entId = 0;
            if (database == null || !database.isOpen()) {
                return entId;
            }

            String selection = "entname=?";
            Cursor cursor = SQLiteUtil.getInstance().query("compare_ent", ENT_COLUMNS, selection, new String[]{String.valueOf(entName)}, null, database, null, null);
            if (cursor == null) {
                return entId;
            }

            if (cursor.moveToFirst()) {
                entId = cursor.getInt(ENT_ID_COLUMN);
            }
            cursor.close();
            return entId;
        }
    }

    /**
     * Parses one ent's roles JSON column through EnterpriseInfo.setRoles and getEntRoles. Returns
     * an empty list when the database is closed or the ent has no row.
     */
    public ArrayList<EntRoleData> getEntRoles(int entId) {
        synchronized (lock) {
            DatabaseHelper databaseHelper = DatabaseHelper.getMounts(AppController.getInstance());
            SQLiteDatabase database = databaseHelper.getReadableDatabase();
            ArrayList<EntRoleData> enterpriseRoles = new ArrayList<>();
            if (database == null || !database.isOpen()) {
                return enterpriseRoles;
            }

            String selection = "entid=" + entId;
            Cursor cursor = SQLiteUtil.getInstance().query("compare_ent", ENT_COLUMNS, selection, null, null, database, null, null);
            if (cursor == null) {
                return enterpriseRoles;
            }

            if (cursor.moveToFirst()) {
                EnterpriseInfo entData = new EnterpriseInfo();
                entData.setRoles(cursor.getString(ENT_ROLES_COLUMN));
                enterpriseRoles = entData.getEntRoles();
            }
            cursor.close();
            return enterpriseRoles;
        }
    }

    /**
     * Returns the membername column (ENT_MEMBER_NAME_COLUMN) of the ent's row, or an empty string
     * when the row is missing or the database is closed.
     */
    public String getEntName(int selectedEntId) {
        synchronized (lock) {
            DatabaseHelper databaseHelper = DatabaseHelper.getMounts(AppController.getInstance());
            SQLiteDatabase database = databaseHelper.getReadableDatabase();
            String result = "";
            if (database == null || !database.isOpen()) {
                return result;
            }

            String selection = "entid=" + selectedEntId;
            Cursor cursor = SQLiteUtil.getInstance().query("compare_ent", ENT_COLUMNS, selection, null, null, database, null, null);
            if (cursor != null) {
                int count = cursor.getCount();
                if (count > 0) {
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(ENT_MEMBER_NAME_COLUMN);
                    }
                }
                cursor.close();
            }
            return result;
        }
    }

    /**
     * Maps each role id to its role name for one ent, then adds key -1 for the owner label from
     * the string resources. The -1 entry is put last, so it replaces any stored role whose id is
     * -1.
     */
    public SparseArray<String> getRoleNameMap(int entId, Context context) {
        SparseArray<String> result = new SparseArray<>();
        ArrayList<EntRoleData> roles = getEntRoles(entId);
        for (EntRoleData role : roles) {
            result.put(role.getId(), role.getName());
        }
        result.put(-1, context.getString(R.string.lib_setting_owner_text));
        return result;
    }

    /**
     * Matches org names that contain keyword anywhere, and % or _ inside the keyword act as LIKE
     * wildcards; SQLite's LIKE ignores ASCII case by default. showCount is concatenated into
     * LIMIT, and SQLite treats a negative limit as no limit.
     */
    public ArrayList<LibraryMember> searchMounts(String keyword, int showCount) {
        synchronized (lock) {
            DatabaseHelper databaseHelper = DatabaseHelper.getMounts(AppController.getInstance());
            SQLiteDatabase database = databaseHelper.getReadableDatabase();
            Cursor cursor = SQLiteUtil.getInstance().rawQuery("SELECT " + TextFormatter.join(MOUNT_COLUMNS, ",") + " FROM compare_mounts WHERE orgname " +
                    " LIKE ? LIMIT " + showCount, new String[]{"%" + keyword + "%"}, database);

            ArrayList<LibraryMember> array = new ArrayList<>();
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    LibraryMember libraryMember;

                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // Fills most mount fields through setters; owner member id, group count,
                        // role ids and the storage fields are not read.
                        libraryMember = new LibraryMember();
                        libraryMember.setMountId(cursor.getInt(MOUNT_ID_COLUMN));
                        libraryMember.setMemberName(cursor.getString(MOUNT_NAME_COLUMN));
                        libraryMember.setLibraryName(cursor.getString(ORG_NAME_COLUMN));
                        libraryMember.setOrgId(cursor.getInt(ORG_ID_COLUMN));
                        libraryMember.setSizeTotal(cursor.getLong(MOUNT_TOTAL_COLUMN));
                        libraryMember.setSizeUse(cursor.getLong(MOUNT_USE_COLUMN));
                        libraryMember.setSizeOrgUse(cursor.getLong(ORG_USE_COLUMN));
                        libraryMember.setSizeOrgTotal(cursor.getLong(ORG_TOTAL_COLUMN));
                        libraryMember.setOrgLogoUrl(cursor.getString(ORG_LOGO_URL_COLUMN));
                        libraryMember.setOrgDescription(cursor.getString(ORG_DESCRIPTION_COLUMN));
                        libraryMember.setMemberType(cursor.getInt(MOUNT_MEMBER_TYPE_COLUMN));
                        libraryMember.setProperty(cursor.getString(MOUNT_PROPERTY_COLUMN), true);
                        libraryMember.setOrgType(cursor.getInt(ORG_TYPE_COLUMN));
                        libraryMember.setAddDateline(cursor.getLong(MOUNT_ADD_DATELINE_COLUMN));
                        libraryMember.setEntId(cursor.getInt(MOUNT_ENT_ID_COLUMN));
                        libraryMember.setMemberCount(cursor.getInt(MOUNT_MEMBER_COUNT_COLUMN));
                        array.add(libraryMember);

                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            return array;
        }
    }

    /**
     * Fills the caller's LibraryMember from the row with this mount id and returns true. When no
     * row matches it returns false and leaves the object untouched. The storage point is not read.
     */
    public boolean loadMount(int mountId, LibraryMember libraryMember) {
        synchronized (lock) {
            SQLiteDatabase db = DatabaseHelper.getMounts(AppController.getInstance()).getReadableDatabase();
            Cursor cursor = SQLiteUtil.getInstance().query("compare_mounts", MOUNT_COLUMNS, "mountid =" + mountId, null, null, db, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    // The mount id is set from the argument, which equals the stored one because
                    // the selection matched it.
                    libraryMember.setMountId(mountId);
                    libraryMember.setMemberName(cursor.getString(MOUNT_NAME_COLUMN));
                    libraryMember.setLibraryName(cursor.getString(ORG_NAME_COLUMN));
                    libraryMember.setOrgId(cursor.getInt(ORG_ID_COLUMN));
                    libraryMember.setSizeTotal(cursor.getLong(MOUNT_TOTAL_COLUMN));
                    libraryMember.setSizeUse(cursor.getLong(MOUNT_USE_COLUMN));
                    libraryMember.setSizeOrgUse(cursor.getLong(ORG_USE_COLUMN));
                    libraryMember.setSizeOrgTotal(cursor.getLong(ORG_TOTAL_COLUMN));
                    libraryMember.setOrgLogoUrl(cursor.getString(ORG_LOGO_URL_COLUMN));
                    libraryMember.setOrgDescription(cursor.getString(ORG_DESCRIPTION_COLUMN));
                    libraryMember.setMemberType(cursor.getInt(MOUNT_MEMBER_TYPE_COLUMN));
                    libraryMember.setProperty(cursor.getString(MOUNT_PROPERTY_COLUMN), true);
                    libraryMember.setOrgType(cursor.getInt(ORG_TYPE_COLUMN));
                    libraryMember.setAddDateline(cursor.getLong(MOUNT_ADD_DATELINE_COLUMN));
                    libraryMember.setEntId(cursor.getInt(MOUNT_ENT_ID_COLUMN));
                    libraryMember.setMemberCount(cursor.getInt(MOUNT_MEMBER_COUNT_COLUMN));
                    libraryMember.setOwnerMemberId(cursor.getInt(OWN_MEMBER_ID_COLUMN));
                    libraryMember.setGroupCount(cursor.getInt(GROUP_COUNT_COLUMN));
                    libraryMember.setRoleString(cursor.getString(ROLE_IDS_COLUMN));
                    libraryMember.setStorageEthernet(cursor.getInt(STORAGE_ETHERNET_COLUMN));
                    cursor.close();
                    return true;
                }
                cursor.close();
            }
            return false;
        }
    }

    /**
     * Renames the org on every cached mount row that belongs to it. The key is spelled as in
     * MOUNT_COLUMNS, trailing space included.
     */
    public void updateOrgName(int orgId, String orgName) {
        synchronized (lock) {
            SQLiteDatabase database = DatabaseHelper.getMounts(AppController.getInstance()).getWritableDatabase();
            if (database == null || !database.isOpen()) {
                return;
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put("orgname ", orgName);
            database.update("compare_mounts", contentValues, "orgid=" + orgId, null);
        }
    }

    /**
     * Does the same per-org update for the logo URL, using the orglogurl key that
     * insertOrUpdateMount also writes.
     */
    public void updateOrgLogoUrl(int orgId, String logoUrl) {
        synchronized (lock) {
            SQLiteDatabase database = DatabaseHelper.getMounts(AppController.getInstance()).getWritableDatabase();
            if (database == null || !database.isOpen()) {
                return;
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put("orglogurl", logoUrl);
            database.update("compare_mounts", contentValues, "orgid=" + orgId, null);
        }
    }

    /**
     * Upserts one permission string per mount and full path in member_folder_permission; the
     * memberid column is not written.
     */
    public void saveMemberFolderPermission(int mountId, String fullPath, String permission) {
        synchronized (lock) {
            SQLiteDatabase database = DatabaseHelper.getMounts(AppController.getInstance()).getWritableDatabase();
            if (database == null || !database.isOpen()) {
                return;
            }

            // The mount id is concatenated and the path is bound through ?, so the same selection
            // and argument array can be reused for the update.
            String selection = "mountid=" + mountId + " AND fullpath= ?";
            Cursor cursor = SQLiteUtil.getInstance().query("member_folder_permission", MEMBER_FOLDER_COLUMNS, selection, new String[]{fullPath}, null, database, null, null);

            ContentValues contentValues = new ContentValues();
            contentValues.put("mountid", mountId);
            contentValues.put("fullpath", fullPath);
            contentValues.put("permission", permission);

            if (cursor != null && cursor.getCount() > 0) {
                SQLiteUtil.getInstance().update("member_folder_permission", contentValues, selection, new String[]{fullPath}, database);
            } else {
                SQLiteUtil.getInstance().insert("member_folder_permission", TextFormatter.join(MEMBER_FOLDER_COLUMNS, ","), contentValues, database);
            }

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the permission stored for this mount and path, or an empty string when there is none
     * or the database is closed.
     */
    public String getMemberFolderPermission(int mountId, String fullPath) {
        synchronized (lock) {
            String permission = "";
            SQLiteDatabase database = DatabaseHelper.getMounts(AppController.getInstance()).getReadableDatabase();
            if (database == null || !database.isOpen()) {
                return permission;
            }

            String selection = "mountid=" + mountId + " AND fullpath= ?";
            Cursor cursor = SQLiteUtil.getInstance().query("member_folder_permission", MEMBER_FOLDER_COLUMNS, selection, new String[]{fullPath}, null, database, null, null);

            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    permission = cursor.getString(MEMBER_PERMISSION_COLUMN);
                }

                cursor.close();
            }

            return permission;
        }
    }

    /**
     * Group counterpart of saveMemberFolderPermission, writing group_folder_permission under the
     * same mount-and-path key; the group id column is not written.
     */
    public void saveGroupFolderPermission(int mountId, String fullPath, String permission) {
        synchronized (lock) {
            SQLiteDatabase database = DatabaseHelper.getMounts(AppController.getInstance()).getWritableDatabase();
            if (database == null || !database.isOpen()) {
                return;
            }

            String selection = "mountid=" + mountId + " AND fullpath= ?";
            Cursor cursor = SQLiteUtil.getInstance().query("group_folder_permission", GROUP_FOLDER_COLUMNS, selection, new String[]{fullPath}, null, database, null, null);

            ContentValues contentValues = new ContentValues();
            contentValues.put("mountid", mountId);
            contentValues.put("fullpath", fullPath);
            contentValues.put("permission", permission);

            if (cursor != null && cursor.getCount() > 0) {
                SQLiteUtil.getInstance().update("group_folder_permission", contentValues, selection, new String[]{fullPath}, database);
            } else {
                SQLiteUtil.getInstance().insert("group_folder_permission", TextFormatter.join(GROUP_FOLDER_COLUMNS, ","), contentValues, database);
            }

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the stored group permission for this mount and path, or an empty string when there
     * is none or the database is closed.
     */
    public String getGroupFolderPermission(int mountId, String fullPath) {
        synchronized (lock) {
            String permission = "";
            SQLiteDatabase database = DatabaseHelper.getMounts(AppController.getInstance()).getReadableDatabase();
            if (database == null || !database.isOpen()) {
                return permission;
            }

            String selection = "mountid=" + mountId + " AND fullpath= ?";
            Cursor cursor = SQLiteUtil.getInstance().query("group_folder_permission", GROUP_FOLDER_COLUMNS, selection, new String[]{fullPath}, null, database, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    permission = cursor.getString(GROUP_PERMISSION_COLUMN);
                }

                cursor.close();
            }
            return permission;
        }
    }


    /**
     * Replaces the stored shortcut JSON inside a transaction. If saveShortCuts throws, the error
     * is only logged and endTransaction runs without the success mark, so the write is rolled back
     * and the caller gets no signal.
     */
    public void saveShortCutsList(String shortCutsStr) {
        synchronized (lock) {
            DatabaseHelper databaseHelper = DatabaseHelper.getMounts(AppController.getInstance());
            SQLiteDatabase database = databaseHelper.getWritableDatabase();
            if (database == null || !database.isOpen()) {
                return;
            }

            database.beginTransaction();
            try {
                saveShortCuts(shortCutsStr, database);
                // The transaction is marked successful only after saveShortCuts returns normally.
                database.setTransactionSuccessful();
            } catch (Exception e) {
                AppLog.logError("MountDataBaseManager", "initShortCutsTable:" + e.getMessage());
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Hands the stored libraries, teams and team roles on to the stores the chat, the drawer and
     * the member screens read (LibraryStore, OrgDataManager).
     */
    public void publishLibraries() {
        ArrayList<LibraryData> libraries = new ArrayList<>();
        // Grouping goes through getMountsGroupedByEnt, so only mounts with a non-zero org id, a
        // member type other than BOOKER, and an ent that is active or 0 become libraries.
        SparseArray<ArrayList<LibraryMember>> groups = getMountsGroupedByEnt();
        for (int i = 0; i < groups.size(); i++) {
            for (LibraryMember mount : groups.valueAt(i)) {
                // Ent id 0 marks a personal library; every other ent id makes a team library.
                LibraryData library = new LibraryData(mount.getMountId(), mount.getLibraryName(), mount.getEntId(),
                        mount.getEntId() == 0 ? LibraryData.TYPE_PERSONAL : LibraryData.TYPE_TEAM);
                try {
                    // The mount's property JSON is parsed into permission data. Any exception from
                    // parsing is caught, and the library then carries no property data.
                    library.setPropertyData(FileInfo.from(MountPropertyData.fromJson(new JSONObject(mount.getProperty()))));
                } catch (Exception e) {
                    // no stored permissions: none granted
                }
                libraries.add(library);
            }
        }
        // Libraries are handed over before teams, and each team's roles are pushed to
        // OrgDataManager while the team list is being built.
        LibraryStore.setLibraries(libraries);
        ArrayList<TeamData> teams = new ArrayList<>();
        // queryEnts(false) leaves out the pseudo entry 0, so the personal tab title is passed to
        // setTeams separately instead.
        for (EnterpriseInfo ent : queryEnts(false)) {
            teams.add(new TeamData(ent.getEntId(), ent.getEntName()));
            OrgDataManager.setRoles(ent.getEntId(), getEntRoles(ent.getEntId()));
        }
        LibraryStore.setTeams(teams, AppController.getInstance().getString(R.string.tab_title_my_cloud_lib));
    }

    /**
     * Makes compare_mounts match membersList in one transaction. Rows equal to an incoming member
     * are left alone, changed or new members are upserted, and cached rows with no incoming
     * counterpart are deleted. membersList is modified in place: unchanged members are removed
     * from it.
     */
    public void syncMounts(ArrayList<LibraryMember> membersList) {

        synchronized (lock) {
            DatabaseHelper databaseHelper = DatabaseHelper.getMounts(AppController.getInstance());
            SQLiteDatabase database = databaseHelper.getWritableDatabase();

            // queryMounts takes the same lock again; Java monitors are reentrant, so this nested
            // call does not block.
            ArrayList<LibraryMember> cacheMounts = queryMounts(null, null);
            ArrayList<LibraryMember> sameList = new ArrayList<>();

            for (Iterator<LibraryMember> cacheIterator = cacheMounts.iterator(); cacheIterator.hasNext(); ) {

                LibraryMember mountCache = cacheIterator.next();

                for (LibraryMember mountNew : membersList) {
                    // Equality is tested before the id. An identical member goes into sameList,
                    // while a member with the same id but different fields only leaves cacheMounts
                    // and is rewritten by the upsert below. What counts as equal is up to
                    // LibraryMember.equals.
                    if (mountCache.equals(mountNew)) {
                        cacheIterator.remove();
                        sameList.add(mountNew);
                        break;
                    }

                    // After this loop, cacheMounts holds only rows whose mount id appears in no
                    // incoming member. Example: cache {1, 2, 3} and incoming {1 unchanged, 2
                    // changed, 4} leave cacheMounts {3} and sameList {1}.
                    if (mountCache.getMountId() == mountNew.getMountId()) {
                        cacheIterator.remove();
                        break;
                    }
                }
            }
            AppLog.logWarn("sql", "initMountsTable:same list:" + sameList.size());

            // Drops unchanged members from the incoming list. Continuing the example, membersList
            // becomes {2, 4}; those two are upserted and mount 3 is deleted.
            for (Iterator<LibraryMember> newIterator = membersList.iterator(); newIterator.hasNext(); ) {
                LibraryMember tempNew = newIterator.next();

                for (LibraryMember tempSame : sameList) {
                    if (tempSame.equals(tempNew)) {
                        newIterator.remove();
                        break;
                    }
                }
            }

            // If the writable database is closed, the diff above is discarded and nothing is
            // written.
            if (database == null || !database.isOpen()) {
                return;
            }

            // Upserts and deletes share one transaction; on any exception it ends unmarked and the
            // whole sync is rolled back.
            database.beginTransaction();
            try {
                LibraryMember libraryMember;
                for (Iterator<LibraryMember> iterator = membersList.iterator(); iterator.hasNext(); ) {
                    libraryMember = iterator.next();
                    insertOrUpdateMount(libraryMember, database);
                }

                for (Iterator<LibraryMember> iterator = cacheMounts.iterator(); iterator.hasNext(); ) {
                    libraryMember = iterator.next();
                    if (libraryMember != null) {
                        String where = "mountid =" + libraryMember.getMountId();
                        SQLiteUtil.getInstance().delete("compare_mounts", where, (String[]) null, database);
                    }
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                AppLog.logError("MountDataBaseManager", "initMountsTable:" + e.getMessage());
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Sets only the entsuperadmin flag of an existing ent row; a missing row is not created.
     */
    public void updateEntSuperAdmin(boolean isSuperAdmin, int entId) {
        synchronized (lock) {
            SQLiteDatabase database = DatabaseHelper.getMounts(AppController.getInstance()).getReadableDatabase();

            Cursor cursor = SQLiteUtil.getInstance().query("compare_ent", null, "entid=" + entId, null, null, database, null, null);
            ContentValues contentValues = new ContentValues();

            contentValues.put("entsuperadmin", isSuperAdmin ? 1 : 0);

            if (cursor != null && cursor.getCount() != 0) {
                String selection = "entid=" + entId;
                SQLiteUtil.getInstance().update("compare_ent", contentValues, selection, null, database);
            }

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Writes every ent column from enterpriseData, updating the row with this ent id or inserting
     * one. Boolean flags become 1 or 0, matching how readers test == 1.
     */
    private void insertOrUpdateEnt(EnterpriseInfo enterpriseData, SQLiteDatabase database) {
        synchronized (lock) {
            Cursor cursor = SQLiteUtil.getInstance().query("compare_ent", null, "entid=" + enterpriseData.getEntId(), null, null, database, null, null);
            ContentValues contentValues = new ContentValues();

            contentValues.put("entid", enterpriseData.getEntId());
            contentValues.put("entname", enterpriseData.getEntName());
            contentValues.put("adddateline", enterpriseData.getAddDateline());
            contentValues.put("addtime", enterpriseData.getAddTime());
            contentValues.put("property", enterpriseData.getProperty());
            contentValues.put("roles", enterpriseData.getRoles());
            contentValues.put("enablemanagemember", enterpriseData.isEnableManageMember() ? 1 : 0);
            contentValues.put("enablecreateorg", enterpriseData.isEnableCreateOrg() ? 1 : 0);
            contentValues.put("enablepublishnotice", enterpriseData.isEnablePublishNotice() ? 1 : 0);
            contentValues.put("entadmin", enterpriseData.isEntAdmin() ? 1 : 0);
            contentValues.put("entsuperadmin", enterpriseData.isEntSuperAdmin() ? 1 : 0);
            contentValues.put("membername", enterpriseData.getMemberName());
            contentValues.put("membercount", enterpriseData.getMemberCount());
            contentValues.put("state", enterpriseData.getState());
            contentValues.put("productid", enterpriseData.getProductId());
            contentValues.put("expired", enterpriseData.getIsExpired());
            contentValues.put("trial", enterpriseData.getTrial());

            contentValues.put("super_member_id", enterpriseData.getSuperMemberId());
            contentValues.put("history_limit", enterpriseData.getHistoryLimit());
            contentValues.put("memberemail", enterpriseData.getMemberEmail());
            contentValues.put("memberaccount", enterpriseData.getMemberAccount());


            if (cursor != null && cursor.getCount() != 0) {
                String selection = "entid=" + enterpriseData.getEntId();
                SQLiteUtil.getInstance().update("compare_ent", contentValues, selection, null, database);

            } else {
                // The joined ENT_COLUMNS list is passed to the insert helper together with the
                // values.
                String[] fullColumns = ENT_COLUMNS;
                String columnsStr = TextFormatter.join(fullColumns, ",");
                SQLiteUtil.getInstance().insert("compare_ent", columnsStr, contentValues, database);
            }

            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Edits one role inside an ent's stored roles JSON. Any role with the same id is removed
     * first; ADD and UPDATE then append the given role, and DEL appends nothing. Example: roles
     * [1, 2] with an UPDATE of role 2 become [1, 2'], the edited role moving to the end, while a
     * DEL of role 1 leaves [2].
     */
    public void updateEntRole(EntRoleData entRoleData, int entId, EntRoleAction action) {
        synchronized (lock) {
            // getEntRoles takes the same lock re-entrantly and returns an empty list when the ent
            // has no row.
            ArrayList<EntRoleData> roles = getEntRoles(entId);

            SQLiteDatabase database = DatabaseHelper.getMounts(AppController.getInstance()).getWritableDatabase();
            Cursor cursor = SQLiteUtil.getInstance().query("compare_ent", null, "entid=" + entId, null, null, database, null, null);

            // Every role with a matching id is removed, so duplicates stored earlier collapse to a
            // single entry after ADD or UPDATE.
            for (Iterator<EntRoleData> iterator = roles.iterator(); iterator.hasNext(); ) {
                if (iterator.next().getId() == entRoleData.getId()) {
                    iterator.remove();
                }
            }

            // DEL has no case here because its work is the removal above.
            switch (action) {
                case UPDATE:
                case ADD:
                    roles.add(entRoleData);
                    break;
            }

            // Each role is turned into a map, and Gson then serializes the list into the JSON
            // array the roles column holds.
            ArrayList<HashMap<String, Object>> rolesArray = new ArrayList<>();
            EntRoleData item;

            for (Iterator<EntRoleData> iterator = roles.iterator(); iterator.hasNext(); ) {
                item = iterator.next();
                rolesArray.add(item.toJsonHashMap());
            }
            ContentValues contentValues = new ContentValues();

            Gson gson = new Gson();
            String jsonString = gson.toJson(rolesArray);

            contentValues.put("roles", jsonString);

            // The JSON is written, and the roles pushed to OrgDataManager, only when the ent row
            // exists; otherwise the call changes nothing.
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    SQLiteUtil.getInstance().update("compare_ent", contentValues, "entid=" + entId, null, database);
                    // OrgDataManager receives the same list that was just written, keeping its
                    // roles in step with the cache.
                    OrgDataManager.setRoles(entId, roles);
                }
                cursor.close();
            }
        }
    }

    /**
     * Makes compare_ent match entList in one transaction, as syncMounts does for mounts. Identical
     * ents are left as they are, others with state 1 are upserted, and cached ents that no
     * incoming entry equals or shares an id with are deleted. entList is modified in place.
     */
    public void syncEnts(ArrayList<EnterpriseInfo> entList) {
        synchronized (lock) {
            DatabaseHelper application = DatabaseHelper.getMounts(AppController.getInstance());
            SQLiteDatabase database = application.getWritableDatabase();

            // Only cached ents with state 1 take part in the diff, and queryEnts(false) keeps the
            // pseudo entry 0 out of it.
            ArrayList<EnterpriseInfo> cacheEnts = queryEnts(false);
            ArrayList<EnterpriseInfo> sameList = new ArrayList<>();

            // Follows the same equality-before-id rule as syncMounts: an equal ent goes into
            // sameList, and one that only shares the id just leaves cacheEnts.
            for (Iterator<EnterpriseInfo> cacheIterator = cacheEnts.iterator(); cacheIterator.hasNext(); ) {
                EnterpriseInfo cacheEnterpriseData = cacheIterator.next();

                for (EnterpriseInfo newEnterpriseData : entList) {
                    if (cacheEnterpriseData.equals(newEnterpriseData)) {
                        cacheIterator.remove();
                        sameList.add(newEnterpriseData);
                    } else if (cacheEnterpriseData.getEntId() == newEnterpriseData.getEntId()) {
                        cacheIterator.remove();
                    }
                }
            }

            // Removes every incoming ent equal to one already cached, leaving only new or changed
            // ones to write.
            for (Iterator<EnterpriseInfo> newIterator = entList.iterator(); newIterator.hasNext(); ) {
                EnterpriseInfo tempNew = newIterator.next();

                for (EnterpriseInfo tempSame : sameList) {
                    if (tempSame.equals(tempNew)) {
                        newIterator.remove();
                    }
                }
            }


            if (database == null || !database.isOpen()) {
                return;
            }

            database.beginTransaction();
            try {
                for (EnterpriseInfo enterpriseData : entList) {
                    // Only entries with state 1 are written; an incoming entry with any other
                    // state is skipped.
                    if (enterpriseData.getState() == 1) {
                        insertOrUpdateEnt(enterpriseData, database);
                    }
                }

                // What remains in cacheEnts had no incoming counterpart and is deleted by ent id.
                // Mounts belonging to those ents are not touched here.
                for (EnterpriseInfo enterpriseData : cacheEnts) {
                    if (enterpriseData != null) {
                        SQLiteUtil.getInstance().delete("compare_ent", "entid=" + enterpriseData.getEntId(), (String[]) null, database);
                    }
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                AppLog.logError("MountDataBaseManager", "initEntsTable:" + e.getMessage());
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Updates the name, the five flag columns, member name, property and state of an existing ent
     * row. Other columns keep their values, and a missing row is not created.
     */
    public void updateEnt(EnterpriseInfo enterpriseData) {
        synchronized (lock) {
            SQLiteDatabase database = DatabaseHelper.getMounts(AppController.getInstance()).getWritableDatabase();

            Cursor cursor = SQLiteUtil.getInstance().query("compare_ent", null, "entid=" + enterpriseData.getEntId(), null, null, database, null, null);
            ContentValues contentValues = new ContentValues();

            contentValues.put("entname", enterpriseData.getEntName());
            contentValues.put("enablemanagemember", enterpriseData.isEnableManageMember() ? 1 : 0);
            contentValues.put("enablecreateorg", enterpriseData.isEnableCreateOrg() ? 1 : 0);
            contentValues.put("enablepublishnotice", enterpriseData.isEnablePublishNotice() ? 1 : 0);
            contentValues.put("entadmin", enterpriseData.isEntAdmin() ? 1 : 0);
            contentValues.put("entsuperadmin", enterpriseData.isEntSuperAdmin() ? 1 : 0);
            contentValues.put("membername", enterpriseData.getMemberName());
            contentValues.put("property", enterpriseData.getProperty());
            contentValues.put("state", enterpriseData.getState());

            if (cursor != null && cursor.getCount() != 0) {
                String selection = "entid=" + enterpriseData.getEntId();
                SQLiteUtil.getInstance().update("compare_ent", contentValues, selection, null, database);
            }

            if (cursor != null) {
                cursor.close();
            }

        }
    }


    /**
     * Checks the mounts built by getShortCutMounts, so each call reads the shortcut JSON and then
     * one mount row per group shortcut.
     */
    public boolean isMountInShortCuts(int mountId) {
        ArrayList<LibraryMember> shortCutMounts = getShortCutMounts();
        if (shortCutMounts.size() == 0) {
            return false;
        }

        for (LibraryMember member : shortCutMounts) {
            if (mountId == member.getMountId()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares against the values of the folder shortcuts; entId == integer unboxes each Integer,
     * so the comparison is by value.
     */
    public boolean isEntInShortCuts(int entId) {
        ArrayList<Integer> shortCutEntIds = getShortCutEntIds();
        if (shortCutEntIds.size() <= 0) {
            return false;
        }

        for (Integer integer : shortCutEntIds) {
            if (entId == integer) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds one LibraryMember per group shortcut by loading its mount row, keeping those whose
     * mount id ends up positive, in the stored shortcut order.
     */
    public ArrayList<LibraryMember> getShortCutMounts() {
        ArrayList<LibraryMember> shortCutMounts = new ArrayList<>();
        ArrayList<ShortCutsData> mountIds = getShortCuts();
        for (int i = 0; i < mountIds.size(); i++) {
            int mountId = mountIds.get(i).getValue();
            LibraryMember libraryMember = new LibraryMember();
            loadMount(mountId, libraryMember);
            if (libraryMember.getMountId() > 0) {
                shortCutMounts.add(libraryMember);
            }
        }

        return shortCutMounts;
    }

    /**
     * Copies each folder shortcut's value into a list of ent ids, keeping order and duplicates.
     */
    public ArrayList<Integer> getShortCutEntIds() {
        ArrayList<Integer> result = new ArrayList<>();
        ArrayList<ShortCutsData> shortCutFiles = getShortCutFiles();
        for (int i = 0; i < shortCutFiles.size(); i++) {
            int entId = shortCutFiles.get(i).getValue();
            result.add(entId);
        }
        return result;
    }

    /**
     * Actions for updateEntRole; DEL is carried out by the removal that runs for every action.
     */
    public enum EntRoleAction {
        ADD, UPDATE, DEL
    }

    /**
     * Indexes into ENT_COLUMNS, valid only for cursors queried with that projection. They must
     * follow its order, so adding a column in the middle shifts every later index.
     */
    public static int ENT_ID_COLUMN = 0;
    public static int ENT_NAME_COLUMN = 1;
    public static int ENT_ADD_TIME_COLUMN = 2;
    public static int ENT_PROPERTY_COLUMN = 3;
    public static int ENT_ADD_DATELINE_COLUMN = 4;
    public static int ENT_ROLES_COLUMN = 5;
    public static int ENT_MANAGE_MEMBER_COLUMN = 6;
    public static int ENT_CREATE_ORG_COLUMN = 7;
    public static int ENT_PUBLISH_NOTICE_COLUMN = 8;
    public static int ENT_ADMIN_COLUMN = 9;
    public static int ENT_SUPER_ADMIN_COLUMN = 10;
    public static int ENT_MEMBER_NAME_COLUMN = 11;
    public static int ENT_MEMBER_COUNT_COLUMN = 12;
    public static int ENT_STATE_COLUMN = 13;
    public static int ENT_PRODUCT_ID_COLUMN = 14;
    public static int ENT_EXPIRED_COLUMN = 15;
    public static int ENT_TRIAL_COLUMN = 16;
    public static int ENT_SUPER_MEMBER_ID_COLUMN = 17;
    public static int ENT_HISTORY_LIMIT_COLUMN = 18;
    public static int ENT_MEMBER_EMAIL_COLUMN = 19;
    public static int ENT_MEMBER_ACCOUNT_COLUMN = 20;
    /**
     * Serves as the projection and the insert column list for compare_ent, and its order defines
     * the ENT_*_COLUMN indexes above.
     */
    public static final String[] ENT_COLUMNS = new String[]{
            "entid",
            "entname",
            "addtime",
            "property",
            "adddateline",
            "roles",
            "enablemanagemember",
            "enablecreateorg",
            "enablepublishnotice",
            "entadmin",
            "entsuperadmin",
            "membername",
            "membercount",
            "state",
            "productid",
            "expired",
            "trial",
            "super_member_id",
            "history_limit",
            "memberemail",
            "memberaccount"
    };

    /**
     * Index of list within SHORT_CUTS_COLUMNS, the only column the shortcut queries read.
     */
    public static int LIST_COLUMN = 0;
    public static final String[] SHORT_CUTS_COLUMNS = new String[]{
            "list"
    };

    /**
     * Indexes into MEMBER_FOLDER_COLUMNS (MEMBER_*) and GROUP_FOLDER_COLUMNS (GROUP_*). Both
     * arrays put the id at 2 and the permission at 3, so the pairs share values.
     */
    public static int FULL_PATH_COLUMN = 1;
    public static int GROUP_ID_COLUMN = 2;
    public static int MEMBER_PERMISSION_COLUMN = 3;
    public static int MEMBER_ID_COLUMN = 2;
    public static int GROUP_PERMISSION_COLUMN = 3;
    /**
     * Projection and insert column list for member_folder_permission, whose rows are looked up by
     * mountid and fullpath.
     */
    private static final String[] MEMBER_FOLDER_COLUMNS = new String[]{
            "mountid",
            "fullpath",
            "memberid",
            "permission"
    };
    /**
     * Same layout for group_folder_permission, with the group id column at index 2.
     */
    private static final String[] GROUP_FOLDER_COLUMNS = new String[]{
            "mountid",
            "fullpath",
            "groudid",
            "permission"
    };

    /**
     * These indexes address MOUNT_COLUMNS.
     */
    public static int MOUNT_ID_COLUMN = 0;
    public static int MOUNT_NAME_COLUMN = 1;
    public static int MOUNT_USE_COLUMN = 2;
    public static int MOUNT_TOTAL_COLUMN = 3;
    public static int ORG_ID_COLUMN = 4;
    public static int ORG_NAME_COLUMN = 5;
    public static int ORG_USE_COLUMN = 6;
    public static int ORG_TOTAL_COLUMN = 7;
    public static int ORG_LOGO_URL_COLUMN = 8;
    public static int ORG_DESCRIPTION_COLUMN = 9;
    public static int MOUNT_MEMBER_TYPE_COLUMN = 10;
    public static int MOUNT_PROPERTY_COLUMN = 11;
    public static int ORG_TYPE_COLUMN = 12;
    public static int MOUNT_ADD_DATELINE_COLUMN = 13;
    public static int MOUNT_ENT_ID_COLUMN = 14;
    public static int ALLOW_NOTIFY_COLUMN = 15;
    public static int MOUNT_MEMBER_COUNT_COLUMN = 16;
    /**
     * Index 17 ("memberinitflag") has no constant.
     */
    public static int OWN_MEMBER_ID_COLUMN = 18;
    public static int GROUP_COUNT_COLUMN = 19;
    public static int ROLE_IDS_COLUMN = 20;
    public static int STORAGE_POINT_COLUMN = 21;

    /**
     * 22 is the last index, matching the 23 entries of MOUNT_COLUMNS; a column appended there
     * would take index 23.
     */
    public static int STORAGE_ETHERNET_COLUMN = 22;
    public static int RESERVED_COLUMN_INDEX = 0;

    /**
     * Column names for file rows; a query with this projection returns the columns in this array's
     * order.
     */
    public static final String[] FILE_COLUMNS = new String[]{
            "path",
            "parent",
            "dir",
            "filehash",
            "filesize",
            "uuidhash",
            "lasttime",
            "lastid",
            "lastname",
            "creatortime",
            "creatorid",
            "creatorname",
            "lock",
            "locktime",
            "lockid",
            "lockname",
            "status",
            "version",
            "diskversion",
            "actlast",
            "file_url",
            "photo_dateline",
            "favorites"
    };

    /**
     * Serves as the projection for every mount query and, joined with commas, as the insert column
     * list; its order fixes the MOUNT_*_COLUMN and ORG_*_COLUMN indexes. The mountid and orgname
     * entries carry a trailing space, matching the keys insertOrUpdateMount and updateOrgName put.
     */
    public static final String[] MOUNT_COLUMNS = new String[]{
            "mountid ",
            "name",
            "use",
            "total",
            "orgid",
            "orgname ",
            "orguse",
            "orgtotal",
            "orglogurl",
            "orgdescription",
            "membertype",
            "property",
            "orgtype",
            "adddateline",
            "entid",
            "allownotify",
            "membercount",
            "memberinitflag",
            "ownmemberid",
            "groupcount",
            "roleids",
            "storagepoint",
            "storageethernet"

    };


    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, and JVM class
     * initialization runs once even when first calls arrive concurrently.
     */
    private static class InstanceHolder {
        private static final MountDataBaseManager INSTANCE = new MountDataBaseManager();
    }

    /**
     * The constructor is private so that getInstance is the only way in and every caller shares
     * one instance and its lock.
     */
    private MountDataBaseManager() {
    }

    public static MountDataBaseManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

}
