/*
 * Builds MemberItem records for list adapters from a message's sender metadata and the enterprise
 * id of its dialog, which is fetched through ChatDataBaseManager, and keeps them in a SparseArray
 * for reuse.
 */
package com.velvovik.cloud.adapter;

import android.util.SparseArray;
import android.widget.BaseAdapter;

import com.velvovik.cloud.data.Dialog2;
import com.velvovik.cloud.data.DialogMessage;
import com.velvovik.cloud.data.EnterpriseDialogInfo;
import com.velvovik.cloud.data.MemberItem;
import com.velvovik.cloud.manager.ChatDataBaseManager;

public abstract class AbstractInfoAdapter extends BaseAdapter {

    private SparseArray<MemberItem> infos = new SparseArray<>();

    // Cached per member id; created on first request
    protected MemberItem getOrCreateInfo(String dialogId, int memberId, DialogMessage message) {
        // Only memberId is the key, so a later call with another dialogId or message gets the
        // first record unchanged; a message without metadata gives an empty name.
        if (infos.get(memberId) == null) {
            String memberName;
            EnterpriseDialogInfo info = message.getMetadata();
            if (info != null) {
                memberName = info.getSenderName();
            } else {
                memberName = "";
            }
            Dialog2 dialog = ChatDataBaseManager.getInstance().getDialog(dialogId);
            MemberItem memberItem = new MemberItem();
            memberItem.setMemberId(memberId);
            memberItem.setName(memberName);
            memberItem.setEntId(dialog.getEntId());
            infos.put(memberId, memberItem);
        }
        return infos.get(memberId);
    }
}
