/*
 * Applies change notifications about the account, enterprises, roles, groups, orgs and devices to
 * the local mount and chat databases, then tells the UI to reload. Each message's metadata JSON is
 * routed by its act string to a handler. Handlers either write the databases directly, or raise
 * needXxx flags and queue org ids in pendingOrgs. refreshPending turns the flags into broadcasts
 * and starts background reloads. A live socket message runs it after each message, while a batch
 * from dealDataList is processed first and refreshed once at the end. Batched expiry and renew
 * events are held in delayedActions and applied in flushDelayedActions, just before that final
 * refresh.
 */
package com.velvovik.cloud.manager;

import android.os.AsyncTask;
import android.util.SparseArray;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.activitys.LibMemberActivity;
import com.velvovik.cloud.data.AccountInfoData;
import com.velvovik.cloud.data.DialogMessage;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.fragmentitem.ContactListFragment;
import com.velvovik.cloud.fragmentitem.DialogFragment;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.fragmentitem.SettingFragment;
import com.velvovik.cloud.util.CacheStorage;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.exception.ServerException;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance keeps the flags between calls, so a flag raised by one message stays set
 * until some refresh pass clears it.
 */
public class DataDifferentialHelper {

    /**
     * Org ids whose library info must be fetched again. The list is also the lock for every read
     * and write of it, including the background fetch loop.
     */
    private final ArrayList<OrgRef> pendingOrgs = new ArrayList<>();
    /**
     * The needXxx flags are raised by handlers and cleared by refreshPending once the matching
     * broadcast is sent. Repeats collapse, so many messages of one kind give a single refresh.
     */
    private boolean needDialogRefresh;

    private boolean needMemberRefresh;

    private boolean needAccountRefresh;

    /**
     * needEntReload is cleared only when the reload task finishes. isReloading is set while that
     * task's background work runs, which keeps a second reload from starting.
     */
    private boolean needEntReload;
    private boolean isReloading;

    /**
     * Requests a reload of enterprise info (initEntInfo) without reloading the enterprise list
     * itself.
     */
    private boolean needGroupRefresh;

    /**
     * Held back while a reload is due, because the reload task sends its own library refresh.
     */
    private boolean needListRefresh;

    /**
     * Keyed by enterprise id, so each enterprise has at most one deferred expire or renew event.
     */
    private final SparseArray<DelayedAction> delayedActions = new SparseArray<>();

    /**
     * Holds the message dateline and the act string, which is either "ent_renew" or "ent_expired".
     */
    private static class DelayedAction {
        public DelayedAction(long timestamp, String action) {
            this.timestamp = timestamp;
            this.action = action;
        }

        long timestamp;
        String action;
    }

    /**
     * Duplicate ids are not filtered out, so the same org can be fetched more than once in one
     * pass.
     */
    private static class OrgRef {
        OrgRef(int orgId) {
            this.orgId = orgId;
        }

        int orgId;
    }

    private DataDifferentialHelper() {
    }

    private static class InstanceHolder {
        private static final DataDifferentialHelper INSTANCE = new DataDifferentialHelper();
    }

    /**
     * The holder class is initialised on first call, and class initialisation makes that single
     * creation thread-safe.
     */
    public static DataDifferentialHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Batch messages go through with isSocket false: expiry and renew are deferred, api_member is
     * ignored and nothing refreshes per message. The flush runs before refreshPending so that the
     * flags it raises go out in the same pass.
     */
    public void dealDataList(ArrayList<DialogMessage> affairList) {
        for (DialogMessage message : affairList) {
            dealDataDifferentialData(message, false);
        }

        flushDelayedActions();

        refreshPending();
    }

    /**
     * Synchronized, so socket and batch messages never interleave inside a handler. If the
     * metadata fails to parse, the method returns with no change and no refresh, even for a socket
     * message.
     */
    public synchronized void dealDataDifferentialData(DialogMessage dialogMessage, boolean isSocket) {
        AppLog.logWarn("DataDifferentialHelper", "dealDataDifferentialData:" + "isSocket:" + isSocket);
        JSONObject dataJson = null;
        try {
            dataJson = new JSONObject(dialogMessage.getMetadataJson());
        } catch (JSONException e) {
            AppLog.logError("DataDifferentialHelper", "json parse exception:");
        }

        if (dataJson == null) {
            return;
        }
        String act = dialogMessage.getAct();

        // An act with no matching case changes nothing, but a socket message still reaches the
        // refresh below.
        switch (act) {
            case "modify_member":
                modifyMember(dataJson);
                break;
            case "modify_ent":
                modifyEnt(dataJson);
                break;
            case "join_ent":
                joinEnt(dataJson);
                break;
            case "modify_ent_member":
                modifyEntMember(dataJson);
                break;
            case "quit_ent":
                quitEnt(dataJson);
                break;
            case "add_ent_role":
                addEntRole(dataJson);
                break;
            case "modify_ent_role":
                modifyEntRole(dataJson);
                break;
            case "del_ent_role":
                delEntRole(dataJson);
                break;
            case "join_group":
                joinGroup(dataJson);
                break;
            case "quit_group":
                quitGroup(dataJson);
                break;
            case "modify_org":
                modifyOrg(dataJson);
                break;
            case "join_org":
                joinOrg(dataJson);
                break;
            case "quit_org":
                quitOrg(dataJson);
                break;
            case "modify_org_role":
                modifyOrgRole(dataJson);
                break;
            case "modify_org_state":
                modifyOrgState(dataJson);
                break;
            case "join_org_group":
                joinOrgGroup(dataJson);
                break;
            case "quit_org_group":
                quitOrgGroup(dataJson);
                break;
            case "modify_org_group_role":
                modifyOrgGroupRole(dataJson);
                break;
            case "modify_member_ent":
                modifyMemberEnt(dataJson);
                break;
            // A live event is written at once. A batched one is only recorded, and the newest per
            // enterprise wins.
            case "ent_expired":
                if (isSocket) {
                    modifyExpired(dataJson);
                } else {
                    preDealDelayExpired(dataJson, dialogMessage.getDateline());
                }
                break;
            case "ent_renew":
                if (isSocket) {
                    modifyRenew(dataJson);
                } else {
                    preDealDelayRenew(dataJson, dialogMessage.getDateline());
                }
                break;
            case "modify_ent_device":
                modifyEntDevice(dataJson);
                break;
            // Acted on only when live. A batched api_member is dropped.
            case "api_member":
                if (isSocket) {
                    apiMember(dataJson);
                }
                break;
        }

        if (isSocket) {
            refreshPending();
        }
    }

    /**
     * Turns raised flags into broadcasts, then starts at most two background jobs: an enterprise
     * reload and a fetch of queued orgs. Each flag is cleared once its work is sent or started.
     */
    private void refreshPending() {
        if (needDialogRefresh) {
            DialogFragment.sendRefreshBroadcast(GKApplication.getInstance());
            needDialogRefresh = false;
        }
        if (needMemberRefresh) {
            ContactListFragment.sendRefreshBroadcast(GKApplication.getInstance());
            needMemberRefresh = false;
        }
        if (needAccountRefresh) {
            SettingFragment.sendAvatarChangedBroadcast(GKApplication.getInstance());
            needAccountRefresh = false;
        }

        // The library list refresh waits while an enterprise or group reload is due, because that
        // reload's onPostExecute broadcasts a library refresh itself. The flag stays set until a
        // later pass with no reload due.
        if (needListRefresh && !needEntReload && !needGroupRefresh) {
            LibraryFragment.sendRefreshBroadcast(GKApplication.getInstance(), true);
            needListRefresh = false;
        }

        // Only one reload runs at a time. isReloading is set in the background and cleared in
        // onPostExecute on the main thread. A call during a reload therefore leaves the flags set
        // for a later pass.
        if ((needEntReload || needGroupRefresh) && !isReloading) {
            // Queued org ids are discarded before the reload starts, so the per-org fetch below
            // finds an empty list in this call.
            synchronized (pendingOrgs) {
                pendingOrgs.clear();
            }
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    synchronized (pendingOrgs) {
                        isReloading = true;
                        try {
                            // initEnterprises runs only for an enterprise reload, while
                            // initEntInfo runs for both kinds. A ServerException is logged, and
                            // the broadcasts in onPostExecute still go out.
                            if (needEntReload) {
                                CloudApi.getInstance().initEnterprises();
                            }
                            CloudApi.getInstance().initEntInfo();
                        } catch (ServerException e) {
                            AppLog.logError("DataDifferentialHelper", e.getErrorDescription());
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    isReloading = false;
                    // The contact and dialog lists refresh only after an enterprise reload, not
                    // after a group-only one.
                    if (needEntReload) {
                        ContactListFragment.sendRefreshBroadcast(GKApplication.getInstance());
                        DialogFragment.sendRefreshBroadcast(GKApplication.getInstance());
                    }
                    LibraryFragment.sendRefreshBroadcast(GKApplication.getInstance(), true);
                    needEntReload = false;
                }
            }.execute();
            needGroupRefresh = false;
        }

        if (pendingOrgs.size() > 0) {
            new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... params) {
                    synchronized (pendingOrgs) {
                        for (OrgRef orgRef : pendingOrgs) {
                            // Each org is fetched with 0 as the first argument. Only a reply with
                            // code 200 is stored, with its member type set to the EDITOR ordinal,
                            // and then announced by mount id to the file list and member screens.
                            LibraryMember mount = CloudApi.getInstance().getLibraryInfo(0, orgRef.orgId);
                            if (mount != null && mount.getCode() == 200) {
                                mount.setMemberType(LibraryMember.MemberRole.EDITOR.ordinal());
                                MountDataBaseManager.getInstance().saveMount(mount);
                                FileListActivity.sendMountBroadcast(GKApplication.getInstance(), mount.getMountId());
                                LibMemberActivity.sendRefreshBroadcast(mount.getMountId(), GKApplication.getInstance());
                            }
                            // A 100 ms pause between fetches: five queued orgs take at least half
                            // a second plus fetch time. The lock is held all the while, so
                            // handlers that queue orgs wait until it ends.
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Cleared only after the loop, so every id queued before the lock was
                        // taken is fetched exactly once in this run.
                        pendingOrgs.clear();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object aVoid) {
                    super.onPostExecute(aVoid);
                    // On the main thread it raises the list and member flags and runs
                    // refreshPending again. With pendingOrgs now empty, no new org fetch starts
                    // unless ids were queued in the meantime.
                    needListRefresh = true;
                    needMemberRefresh = true;
                    refreshPending();
                }
            }.execute();
        }
    }

    /**
     * Adopts the joined enterprise as current only when none is set (id 0). A reload is requested
     * in every case, even if the payload fails to parse.
     */
    private void joinEnt(JSONObject dataJson) {
        AppLog.logWarn("DataDifferentialHelper", "doActJoinEnt:" + dataJson);
        if (VelvovikConfig.getEntId(GKApplication.getInstance()) == 0) {
            EnterpriseInfo enterpriseInfo = EnterpriseInfo.fromJson(dataJson);
            if (enterpriseInfo != null) {
                int entId = enterpriseInfo.getEntId();
                VelvovikConfig.setEntId(GKApplication.getInstance(), entId);
            }
        }
        needEntReload = true;
    }

    /**
     * Stores the updated enterprise and refreshes the library list. The member list also refreshes
     * when it is the current enterprise: an update for ent 7 while 3 is current refreshes only the
     * library list.
     */
    private void modifyEnt(JSONObject dataJson) {
        AppLog.logWarn("DataDifferentialHelper", "doActJoinEnt:" + dataJson);
        EnterpriseInfo enterpriseInfo = EnterpriseInfo.fromJson(dataJson);
        if (enterpriseInfo != null) {
            MountDataBaseManager.getInstance().updateEnt(enterpriseInfo);
            needListRefresh = true;
            if (enterpriseInfo.getEntId() == VelvovikConfig.getEntId(GKApplication.getInstance())) {
                needMemberRefresh = true;
            }
        }
    }

    /**
     * optInt gives 0 for a missing org_id, and the > 0 check drops it. A positive id is fetched on
     * the next refresh pass.
     */
    private void modifyOrgGroupRole(final JSONObject dataJson) {
        synchronized (pendingOrgs) {
            AppLog.logWarn("DataDifferentialHelper", "doActModifyOrgGroupRole:" + dataJson);
            int orgId = dataJson.optInt("org_id");
            if (orgId > 0) {
                pendingOrgs.add(new OrgRef(orgId));
            }
        }
    }

    /**
     * Queues a positive org_id the same way as modifyOrgGroupRole.
     */
    private void joinOrgGroup(final JSONObject dataJson) {
        synchronized (pendingOrgs) {
            AppLog.logWarn("DataDifferentialHelper", "doActJoinOrgGroup:" + dataJson);
            int orgId = dataJson.optInt("org_id");
            if (orgId > 0) {
                pendingOrgs.add(new OrgRef(orgId));
            }
        }
    }

    /**
     * Acts only on the field names listed in update_fields. Without that array, nothing changes.
     */
    private void modifyEntMember(JSONObject dataJson) {
        AppLog.logWarn("DataDifferentialHelper", "doActModifyEntMember:" + dataJson);
        JSONArray jsonArray = dataJson.optJSONArray("update_fields");
        if (jsonArray != null) {
            ArrayList<String> modifyFields = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                modifyFields.add(jsonArray.optString(i));
            }
            if (modifyFields.contains("state")) {
                // state defaults to -1, so a missing value matches neither branch. 1 re-enables
                // the enterprise, adopting it as current if none is set. 0 removes its local
                // mounts and enterprise row but keeps its chats.
                int state = dataJson.optInt("state", -1);
                int entId = dataJson.optInt("ent_id");
                if (state == 1) {
                    if (VelvovikConfig.getEntId(GKApplication.getInstance()) == 0) {
                        VelvovikConfig.setEntId(GKApplication.getInstance(), entId);
                    }
                    needEntReload = true;
                } else if (state == 0) {
                    removeEnt(entId, true);
                    needListRefresh = true;
                    needMemberRefresh = true;
                }
            }

            // A change to either group_ids or member_space only raises the group refresh flag.
            if (modifyFields.contains("group_ids")) {
                needGroupRefresh = true;
            }
            if (modifyFields.contains("member_space")) {
                needGroupRefresh = true;
            }
        }
    }

    /**
     * The org id comes from the parsed LibraryMember, not from a raw key, so a payload that fails
     * to parse queues nothing.
     */
    private synchronized void joinOrg(final JSONObject dataJson) {
        synchronized (pendingOrgs) {
            AppLog.logWarn("DataDifferentialHelper", "doActJoinOrg:" + dataJson);
            LibraryMember mount = LibraryMember.fromJson(dataJson);
            if (mount != null) {
                int orgId = mount.getOrgId();
                if (orgId > 0) {
                    pendingOrgs.add(new OrgRef(orgId));
                }
            }
        }
    }

    /**
     * A full removal that also drops chats. The list and member flags are raised even if the
     * payload fails to parse.
     */
    private void quitEnt(JSONObject dataJson) {
        AppLog.logWarn("DataDifferentialHelper", "doActQuitEnt:" + dataJson);
        EnterpriseInfo enterpriseInfo = EnterpriseInfo.fromJson(dataJson);
        if (enterpriseInfo != null) {
            removeEnt(enterpriseInfo.getEntId(), false);
        }
        needListRefresh = true;
        needMemberRefresh = true;
    }

    /**
     * isDisable true keeps the enterprise's dialog tables and dialogs. false drops them.
     * Afterwards the current enterprise is reset to the first id from getEntIds, or to 0 when none
     * remain: with [8, 12] left, 8 becomes current.
     */
    private void removeEnt(int entId, boolean isDisable) {
        MountDataBaseManager.getInstance().deleteMountsByEntId(entId);
        MountDataBaseManager.getInstance().deleteEnt(entId);

        if (!isDisable) {
            ChatDataBaseManager.getInstance().dropDialogTablesByEnt(entId);
            ChatDataBaseManager.getInstance().deleteDialogsByEnt(entId);
        }

        ArrayList<Integer> entIds = MountDataBaseManager.getInstance().getEntIds();
        if (entIds.size() > 0) {
            VelvovikConfig.setEntId(GKApplication.getInstance(), entIds.get(0));
        } else {
            VelvovikConfig.setEntId(GKApplication.getInstance(), 0);
        }
    }

    /**
     * Role add and delete only write the database. Of the role handlers, only modifyEntRole also
     * requests a group refresh.
     */
    private void addEntRole(JSONObject dataJson) {
        AppLog.logWarn("DataDifferentialHelper", "doActAddEntRole:" + dataJson);
        EntRoleData entRoleData = EntRoleData.create(dataJson);
        if (entRoleData != null) {
            int entId = dataJson.optInt("ent_id");
            MountDataBaseManager.getInstance().updateEntRole(entRoleData, entId, MountDataBaseManager.EntRoleAction.ADD);
        }
    }

    private void modifyEntRole(JSONObject dataJson) {
        AppLog.logWarn("DataDifferentialHelper", "doActModifyEntRole:" + dataJson);
        EntRoleData entRoleData = EntRoleData.create(dataJson);
        if (entRoleData != null) {
            int entId = dataJson.optInt("ent_id");
            MountDataBaseManager.getInstance().updateEntRole(entRoleData, entId, MountDataBaseManager.EntRoleAction.UPDATE);
            needGroupRefresh = true;
        }
    }

    private void delEntRole(JSONObject dataJson) {
        AppLog.logWarn("DataDifferentialHelper", "doActDelEntRole:" + dataJson);
        EntRoleData entRoleData = EntRoleData.create(dataJson);
        if (entRoleData != null) {
            int entId = dataJson.optInt("ent_id");
            MountDataBaseManager.getInstance().updateEntRole(entRoleData, entId, MountDataBaseManager.EntRoleAction.DEL);
        }
    }

    /**
     * The payload is only logged. The work is the group reload that the flag triggers.
     */
    private void joinGroup(JSONObject dataJson) {
        AppLog.logWarn("DataDifferentialHelper", "doActJoinGroup:" + dataJson);
        needGroupRefresh = true;
    }

    /**
     * Also refreshes the dialog list, unlike joinGroup.
     */
    private void quitGroup(JSONObject dataJson) {
        AppLog.logWarn("DataDifferentialHelper", "doActQuitGroup:" + dataJson);
        needDialogRefresh = true;
        needGroupRefresh = true;
    }

    /**
     * Saves the mount only if it parses, but raises the refresh flags either way.
     */
    private void modifyOrg(JSONObject dataJson) {
        AppLog.logWarn("DataDifferentialHelper", "doActModifyOrg:" + dataJson);
        LibraryMember mount = LibraryMember.fromJson(dataJson);
        if (mount != null) {
            MountDataBaseManager.getInstance().saveMount(mount);
        }
        needListRefresh = true;
        needMemberRefresh = true;
    }

    /**
     * There is no id check here: a missing org_id reads as 0 and is passed to the delete as it is.
     */
    private void quitOrg(JSONObject dataJson) {
        AppLog.logWarn("DataDifferentialHelper", "doActQuitOrg:" + dataJson);
        int orgId = dataJson.optInt("org_id");
        MountDataBaseManager.getInstance().deleteMountsByOrgId(orgId);
        needListRefresh = true;
        needDialogRefresh = true;
    }

    /**
     * Queues the parsed org id when it is positive, as joinOrg does.
     */
    private void modifyOrgRole(final JSONObject dataJson) {
        synchronized (pendingOrgs) {
            AppLog.logWarn("DataDifferentialHelper", "doActModifyOrgRole:" + dataJson);
            LibraryMember mount = LibraryMember.fromJson(dataJson);
            if (mount != null) {
                int orgId = mount.getOrgId();
                if (orgId > 0) {
                    pendingOrgs.add(new OrgRef(orgId));
                }
            }
        }
    }

    /**
     * state is read with default 0, so a missing state takes the removal branch. 1 queues a fresh
     * fetch, and any other value does nothing.
     */
    private void modifyOrgState(JSONObject dataJson) {
        AppLog.logWarn("DataDifferentialHelper", "doActModifyOrgState:" + dataJson);
        int orgId = dataJson.optInt("org_id");
        int state = dataJson.optInt("state");
        if (state == 0) {
            MountDataBaseManager.getInstance().getMountByOrgId(orgId);
            MountDataBaseManager.getInstance().deleteMountsByOrgId(orgId);
            needListRefresh = true;
            needDialogRefresh = true;
        } else if (state == 1) {
            synchronized (pendingOrgs) {
                pendingOrgs.add(new OrgRef(orgId));
                needListRefresh = true;
            }
        }
    }

    /**
     * The same removal as modifyOrgState with state 0, but only for a positive org_id.
     */
    private void quitOrgGroup(JSONObject dataJson) {
        AppLog.logWarn("DataDifferentialHelper", "doActQuitOrgGroup:" + dataJson);
        int orgId = dataJson.optInt("org_id");
        if (orgId > 0) {
            MountDataBaseManager.getInstance().getMountByOrgId(orgId);
            MountDataBaseManager.getInstance().deleteMountsByOrgId(orgId);
            needListRefresh = true;
            needDialogRefresh = true;
        }
    }

    /**
     * Overwrites the cached account's email, id, name and phone. Missing keys become 0 or empty
     * strings through optInt and optString. Nothing is saved or refreshed when no account info is
     * cached.
     */
    private void modifyMember(JSONObject dataJson) {
        AppLog.logWarn("DataDifferentialHelper", "doModifyMember:" + dataJson);
        int memberId = dataJson.optInt("member_id");
        String memberName = dataJson.optString("name");
        String memberEmail = dataJson.optString("email");
        String memberPhone = dataJson.optString("phone");
        AccountInfoData accountInfo = CloudApi.getInstance().getAccountInfo();
        if (accountInfo != null) {
            accountInfo.setEmail(memberEmail);
            accountInfo.setMemberId(memberId);
            accountInfo.setMemberName(memberName);
            accountInfo.setMemberPhone(memberPhone);
            CacheStorage.saveAccountInfo(accountInfo);
            needAccountRefresh = true;
        }
    }

    /**
     * The live expiry writes the expired state at once but raises no refresh flag, unlike the
     * batched path.
     */
    private void modifyExpired(JSONObject dataJson) {
        AppLog.logWarn("DataDifferentialHelper", "doModifyExpired:" + dataJson);

        int entId = dataJson.optInt("ent_id");
        MountDataBaseManager.getInstance().updateEntExpiredState(entId, true);
    }

    /**
     * The live renew clears the expired state for the enterprise and raises no refresh flag.
     */
    private void modifyRenew(JSONObject dataJson) {
        AppLog.logWarn("DataDifferentialHelper", "doModifyRenew" + dataJson);

        int entId = dataJson.optInt("ent_id");
        MountDataBaseManager.getInstance().updateEntExpiredState(entId, false);
    }

    /**
     * optString gives "" for a missing api, so the comparisons below never see null. Paths other
     * than the two listed are ignored.
     */
    private void apiMember(JSONObject dataJson) {
        AppLog.logWarn("DataDifferentialHelper", "doApiMember" + dataJson);
        String api = dataJson.optString("api");
        if (api.equals("/1/account/info")) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    CloudApi.getInstance().fetchAccountInfo(GKApplication.getInstance());
                    return null;
                }
            }.execute();
        } else if (api.equals("/2/member/get_shortcuts")) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // The library refresh is broadcast from the background thread once the
                    // shortcuts are loaded.
                    CloudApi.getInstance().initShortcuts();
                    LibraryFragment.sendRefreshBroadcast(GKApplication.getInstance(), true);
                    return null;
                }
            }.execute();
        }
    }

    // Only the newest expire/renew event per enterprise is kept until the batch is flushed.
    private void preDealDelayRenew(JSONObject dataJson, long dateline) {
        AppLog.logWarn("DataDifferentialHelper", "preDealDelayModifyRenew" + dataJson);

        int entId = dataJson.optInt("ent_id");
        DelayedAction lastRenews = delayedActions.get(entId);
        if (lastRenews == null) {
            delayedActions.put(entId, new DelayedAction(dateline, "ent_renew"));
        } else if (dateline > lastRenews.timestamp) {
            delayedActions.put(entId, new DelayedAction(dateline, "ent_renew"));
        }
    }

    /**
     * Shares the per-enterprise slot with renew. Expired at 100, then renew at 200, replaces it.
     * An expired at 150 read later is ignored, so the flush marks the enterprise renewed. On equal
     * datelines, the first event read is kept.
     */
    private void preDealDelayExpired(JSONObject dataJson, long dateline) {
        AppLog.logWarn("DataDifferentialHelper", "preDealDelayModifyExpired:" + dataJson);

        int entId = dataJson.optInt("ent_id");
        DelayedAction lastExpires = delayedActions.get(entId);
        if (lastExpires == null) {
            delayedActions.put(entId, new DelayedAction(dateline, "ent_expired"));
        } else if (dateline > lastExpires.timestamp) {
            delayedActions.put(entId, new DelayedAction(dateline, "ent_expired"));
        }
    }

    /**
     * Walks the entries by index with keyAt and applies each kept event. If any entry exists, the
     * member, list and dialog flags are raised. If there are none, no flag changes.
     */
    private void flushDelayedActions() {
        synchronized (delayedActions) {
            if (delayedActions.size() > 0) {
                for (int i = 0; i < delayedActions.size(); i++) {
                    int entId = delayedActions.keyAt(i);
                    DelayedAction action = delayedActions.get(entId);
                    switch (action.action) {
                        case "ent_renew":
                            MountDataBaseManager.getInstance().updateEntExpiredState(entId, false);
                            break;
                        case "ent_expired":
                            MountDataBaseManager.getInstance().updateEntExpiredState(entId, true);
                            break;
                        default:
                            break;
                    }
                }
                needMemberRefresh = true;
                needListRefresh = true;
                needDialogRefresh = true;
            }
        }
    }

    /**
     * Writes the parsed enterprise through updateEnt and raises no refresh flag.
     */
    private void modifyMemberEnt(JSONObject dataJson) {
        AppLog.logWarn("DataDifferentialHelper", "doModifyMemberEnt:" + dataJson);
        EnterpriseInfo enterpriseInfo = EnterpriseInfo.fromJson(dataJson);
        MountDataBaseManager.getInstance().updateEnt(enterpriseInfo);
    }

    /**
     * Collects the keys under enable and under disable and compares them with this device's id,
     * encoded by TextFormatter.encode. A match in either list requests a group refresh. The values
     * under those keys are not read.
     */
    private void modifyEntDevice(JSONObject dataJson) {
        AppLog.logWarn("DataDifferentialHelper", "doModifyEntDevice:" + dataJson);
        if (dataJson != null) {
            String deviceId = TextFormatter.encode(TextFormatter.getDeviceId());
            JSONObject enable = dataJson.optJSONObject("enable");
            ArrayList<String> enableDevice = new ArrayList<>();
            if (enable != null) {
                Iterator<String> keys = enable.keys();
                while (keys.hasNext()) {
                    enableDevice.add(keys.next());
                }
            }
            JSONObject disable = dataJson.optJSONObject("disable");
            ArrayList<String> disableDevice = new ArrayList<>();
            if (disable != null) {
                Iterator<String> keys = disable.keys();
                while (keys.hasNext()) {
                    disableDevice.add(keys.next());
                }
            }
            if (enableDevice.size() > 0) {
                if (enableDevice.contains(deviceId)) {
                    needGroupRefresh = true;
                }
            }
            if (disableDevice.size() > 0) {
                if (disableDevice.contains(deviceId)) {
                    needGroupRefresh = true;
                }
            }
        }
    }
}
