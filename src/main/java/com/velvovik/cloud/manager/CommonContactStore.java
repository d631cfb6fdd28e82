/*
 * Keeps a local copy of common contacts and reads contact groups, using the member SQLite database
 * that DatabaseHelper.getMember opens. Every public method runs inside synchronized (lock) on the
 * single shared instance, so saves and reads from different threads never interleave.
 * saveCommonContacts replaces the whole common_contact table in one transaction. getCommonContacts
 * and searchCommonContacts turn rows back into MemberData by column position, and getContactGroup
 * does the same for one contact_group row. MemberComparator gives a display order for MemberData
 * lists.
 */
package com.velvovik.cloud.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.database.DatabaseHelper;
import com.velvovik.cloud.database.SQLiteUtil;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.AppController;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;

import java.util.ArrayList;
import java.util.Comparator;

public class CommonContactStore extends BaseDao {

    private static final String TAG = "l";

    private static final String[] MOUNT_ROLE_COLUMNS = {"entid", "mountid", "groupid", "roleid", "path"};

    private static final String[] CONTACT_COLUMNS = {"entid", "id", "name", "email", "title", "phone", "letter", "state", "outid"};

    private final static int CONTACT_COLUMN_MAX_INDEX = CONTACT_COLUMNS.length - 1;

    private static final String[] CONTACT_GROUP_BRIEF_COLUMNS = {
            "entid", "name", "id"};

    /**
     * Column order matters: getContactGroup reads by index counted back from the last one, so id
     * is 1, name 2, parentid 3, code 4, count 5 and child 6.
     */
    private final static String[] CONTACT_GROUP_COLUMNS = {
            "entid", "id", "name", "parentid", "code", "count", "child"};

    /**
     * Equals 6 for the seven columns, so for example CONTACT_GROUP_MAX_INDEX - 2 reads index 4,
     * the code column.
     */
    private final static int CONTACT_GROUP_MAX_INDEX = CONTACT_GROUP_COLUMNS.length - 1;


    private static final String[] GROUP_MEMBER_COLUMNS = {
            "entid", "id", "memberid"};

    private static final String[] MOUNT_MEMBER_COLUMNS = {"entid", "mountid", "memberid", "membertype", "roleids", "state", "addtime", "roleid"};

    /**
     * The cursor indexes in getCommonContacts and searchCommonContacts follow this order, with
     * entid 0, memberid 1 and state 8, so reordering it breaks both readers.
     */
    private static final String[] COMMON_CONTACT_COLUMNS = {"entid", "memberid", "outid", "membername", "membertitle",
            "memberemail", "memberphone", "memberletter", "state"};

    /**
     * Orders the current user first, then members with state 1, then by member letter.
     */
    public static class MemberComparator implements Comparator<Object> {
        @Override
        public int compare(Object one, Object two) {
            // Elements must be MemberData, otherwise the cast throws ClassCastException.
            MemberData lhs = (MemberData) one;
            MemberData rhs = (MemberData) two;
            // The current member id is looked up again on every comparison rather than once per
            // sort.
            int myMemberId = CloudApi.getInstance().getMemberId();
            // Only one side being the current user decides here; if both or neither are, the
            // comparison falls through to the state check.
            if (lhs.getMemberId() == myMemberId && rhs.getMemberId() != myMemberId) {
                return -1;
            }

            if (lhs.getMemberId() != myMemberId && rhs.getMemberId() == myMemberId) {
                return 1;
            }

            // Example with current id 7: lhs id 3 state 1 and rhs id 5 state 0 give -1, so lhs
            // sorts first.
            if (lhs.getState() == 1 && rhs.getState() != 1) {
                return -1;
            }

            if (lhs.getState() != 1 && rhs.getState() == 1) {
                return 1;
            }

            // The left member's letter must be non-null because compareTo is called on it; letters
            // compare lexicographically.
            return lhs.getMemberLetter().compareTo(rhs.getMemberLetter());
        }
    }

    /**
     * Private so the only instance is the one InstanceHolder creates.
     */
    private CommonContactStore() {
    }

    /**
     * The holder class is initialised on the first call, which gives lazy creation that the JVM's
     * class-initialisation locking keeps to one instance.
     */
    public static CommonContactStore getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void saveCommonContacts(ArrayList<MemberData> commonContacts) {
        synchronized (lock) {
            // A null list leaves the table untouched, but an empty list goes on and clears every
            // row.
            if (commonContacts == null) {
                return;
            }

            AppLog.logWarn("sql", "saveCommonContact list:" + commonContacts.size());

            SQLiteOpenHelper openHelper = DatabaseHelper.getMember(AppController.getContext());
            SQLiteDatabase database = openHelper.getWritableDatabase();
            // If no usable database is available, nothing is deleted or written.
            if (database == null || !database.isOpen()) {
                return;
            }

            database.beginTransaction();
            try {
                // All existing rows are removed first, so after a successful save the table holds
                // exactly the given list.
                SQLiteUtil.getInstance().delete("common_contact", null, null, database);
                for (MemberData member : commonContacts) {
                    ContentValues cv = new ContentValues();
                    cv.put("entid", member.getEntId());
                    cv.put("memberid", member.getMemberId());
                    cv.put("outid", member.getOutId());
                    cv.put("membername", member.getName());
                    cv.put("membertitle", member.getMemberTitle());
                    cv.put("memberemail", member.getEmail());
                    cv.put("memberphone", member.getPhone());
                    cv.put("memberletter", member.getMemberLetter());
                    cv.put("state", member.getState());
                    // Because the table was just emptied, this lookup finds a row only when an
                    // earlier entry in the same list had the same memberid and entid; that row is
                    // then updated, so the last duplicate wins.
                    String args = "memberid=" + member.getMemberId() + " AND entid=" + member.getEntId();
                    Cursor cursor = SQLiteUtil.getInstance().query("common_contact", COMMON_CONTACT_COLUMNS, args, null, null, database, null, null);
                    try {
                        if (cursor == null || cursor.getCount() == 0) {
                            SQLiteUtil.getInstance().insert("common_contact", TextFormatter.join(COMMON_CONTACT_COLUMNS, ","), cv, database);
                        } else {
                            SQLiteUtil.getInstance().update("common_contact", cv, args, null, database);
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                // This is reached only if every row was written; after an exception the catch
                // below skips it, and endTransaction rolls back, so the old rows stay.
                database.setTransactionSuccessful();
            } catch (Exception e) {
                AppLog.logError(TAG, "saveCommonContact:" + e.getMessage());
            } finally {
                // Done in finally so the transaction always ends, committing or rolling back.
                database.endTransaction();
            }

        }
    }

    public ArrayList<MemberData> getCommonContacts(int entId) {
        synchronized (lock) {
            ArrayList<MemberData> list = new ArrayList<>();
            SQLiteOpenHelper openHelper = DatabaseHelper.getMember(AppController.getContext());
            SQLiteDatabase database = openHelper.getReadableDatabase();
            // An entId of 0 drops the filter and returns contacts of every entid.
            Cursor cursor = SQLiteUtil.getInstance().query("common_contact",
                    COMMON_CONTACT_COLUMNS, entId == 0 ? null : "entid=" + entId, null, null,
                    database, null, null);

            if (cursor != null) {
                // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop is
                // skipped and an empty list is returned.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    MemberData member = new MemberData();
                    member.setEntId(cursor.getInt(0));
                    member.setMemberId(cursor.getInt(1));
                    member.setOutId(cursor.getString(2));
                    member.setName(cursor.getString(3));
                    member.setMemberTitle(cursor.getString(4));
                    member.setEmail(cursor.getString(5));
                    member.setPhone(cursor.getString(6));
                    member.setMemberLetter(cursor.getString(7));
                    member.setState(cursor.getInt(8));
                    list.add(member);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            return list;
        }
    }

    public  ArrayList<MemberData> searchCommonContacts(String searchKey, int limit, int entId) {
        synchronized (lock) {
            AppLog.logWarn(TAG, "searchCommonContact");
            SQLiteOpenHelper openHelper = DatabaseHelper.getMember(AppController.getContext());
            SQLiteDatabase db = openHelper.getReadableDatabase();
            ArrayList<MemberData> memberList = new ArrayList<>();
            // Quotes are doubled so the key stays inside the SQL string literal
            String escapedKey = searchKey == null ? null : searchKey.replace("'", "''");
            // The key is matched as a substring of name, letter or email only, and phone is not
            // searched; a limit of 0 means no limit, otherwise it is passed as a string.
            Cursor cursor = SQLiteUtil.getInstance().query("common_contact", COMMON_CONTACT_COLUMNS,
                    "entid=" + entId + " and (membername LIKE '%" + escapedKey
                            + "%' OR memberletter LIKE '%" + escapedKey
                            + "%' OR memberemail LIKE '%" + escapedKey
                            + "%')", null,
                    limit == 0 ? null : "" + limit, db, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String name = cursor.getString(3);
                    String phone = cursor.getString(6);
                    String mail = cursor.getString(5);
                    String letter = cursor.getString(7);
                    int id = cursor.getInt(1);
                    int memberState = cursor.getInt(8);
                    MemberData member = new MemberData();
                    // entid comes from the argument instead of column 0, and outid and title are
                    // left unset on the results.
                    member.setEntId(entId);
                    member.setName(name);
                    member.setEmail(mail);
                    member.setPhone(phone);
                    member.setMemberId(id);
                    member.setMemberLetter(letter);
                    member.setState(memberState);
                    memberList.add(member);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            return memberList;
        }
    }


    /**
     * A fresh GroupData is returned even when no row matches, so callers get default field values
     * instead of null.
     */
    public GroupData getContactGroup(int groupId, int entId) {
        synchronized (lock) {
            SQLiteOpenHelper openHelper = DatabaseHelper.getMember(AppController.getContext());
            SQLiteDatabase db = openHelper.getReadableDatabase();
            GroupData group = new GroupData();
            // Only the first row for this entid and id pair is read.
            Cursor cursor = SQLiteUtil.getInstance().query("contact_group",
                    CONTACT_GROUP_COLUMNS, "entid=" + entId + " AND id="
                            + groupId, null, null, db, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        group.setEntId(entId);
                        // The offsets map to the columns as MAX - 2 = code, MAX - 1 = count, MAX -
                        // 4 = name, MAX - 3 = parentid and MAX - 5 = id, while entid is taken from
                        // the argument.
                        group.setGroupCodes(cursor
                                .getString(CONTACT_GROUP_MAX_INDEX - 2));
                        group.setMemberCount(cursor
                                .getInt(CONTACT_GROUP_MAX_INDEX - 1));
                        group.setName(cursor.getString(CONTACT_GROUP_MAX_INDEX - 4));
                        group.setParentId(cursor.getInt(CONTACT_GROUP_MAX_INDEX - 3));
                        group.setId(cursor.getInt(CONTACT_GROUP_MAX_INDEX - 5));
                        group.setChildCount(cursor
                                .getInt(CONTACT_GROUP_MAX_INDEX));
                    }
                }
                cursor.close();
            }

            return group;
        }
    }


    /**
     * Loaded only when getInstance first touches INSTANCE.
     */
    private static class InstanceHolder {
        private final static CommonContactStore INSTANCE = new CommonContactStore();
    }
}
