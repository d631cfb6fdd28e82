/*
 * Shows chat messages found by a search. Each row gives the message content shortened around the
 * search keyword and highlighted, the owning dialog's name and avatar, and the message date.
 * Dialogs are fetched from ChatDataBaseManager and cached in dataMap by dialog id, filled by the
 * constructor and by setItems. getView only reads that cache.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.Dialog2;
import com.velvovik.cloud.data.DialogMessage;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.library.adapter.SearchHighlightAdapter;
import com.velvovik.library.util.TextFormatter;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchChatAdapter extends SearchHighlightAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<DialogMessage> items;
    private HashMap<String, Dialog2> dataMap;

    /**
     * items must be non-null here, since the constructor walks it.
     */
    public SearchChatAdapter(ArrayList<DialogMessage> items, Context context, String keyword) {
        this.items = items;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        setSearchKeyword(keyword);
        // Dialogs are looked up here; items passed later through setItems are looked up there.
        dataMap = new HashMap<>();
        // Every message's dialog id is queried, repeats included, and each lookup overwrites the
        // cached entry for that id.
        for(DialogMessage message : items) {
            Dialog2 dialog = ChatDataBaseManager.getInstance().getDialog(message.getDialogId());
            dataMap.put(message.getDialogId(), dialog);
        }
    }

    @Override
    public int getCount() {
        if(items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchChatViewHolder holder = null;

        if(convertView == null) {
            holder = new SearchChatViewHolder();
            convertView = inflater.inflate(R.layout.search_chat_item, null);
            holder.imageView = convertView.findViewById(R.id.search_chat_img_iv);
            holder.dateView = (TextView)convertView.findViewById(R.id.search_chat_dateline_tv);
            holder.titleView = (TextView)convertView.findViewById(R.id.search_chat_title_tv);
            holder.lastMessageView = (TextView)convertView.findViewById(R.id.search_chat_last_message_tv);
            convertView.setTag(holder);
        }else{
            holder = (SearchChatViewHolder)convertView.getTag();
        }

        DialogMessage message = items.get(position);
        // CloudUtils.ellipsizeName trims the content around the keyword before it is passed to the
        // inherited highlight method.
        String messageString = CloudUtils.ellipsizeName(searchKeyword, message.getContent());
        holder.lastMessageView.setText(highlight(context, messageString, ""));
        String dialogTitle = "";
        Dialog2 dialog = dataMap.get(message.getDialogId());
        // A dialog missing from the database leaves the title empty and hides the avatar.
        if(dialog != null) {
            dialogTitle = dialog.getName();
            holder.imageView.setVisibility(View.VISIBLE);
            AvatarLoader.getInstance().loadAvatar(context, dialog, holder.imageView);
        } else {
            holder.imageView.setVisibility(View.INVISIBLE);
        }
        holder.titleView.setText(dialogTitle);
        holder.dateView.setText(TextFormatter.formatDate(message.getDateline(), context));

        return convertView;
    }

    /**
     * Swaps the list without redrawing. A null list is accepted and shows zero rows.
     */
    public void setItems(ArrayList<DialogMessage> items) {
        this.items = items;
        if(items != null) {
            for(DialogMessage message : items) {
                // A dialog id that was not found earlier is stored with a null value, and
                // containsKey is still true for it, so it is not queried again.
                if(!dataMap.containsKey(message.getDialogId())) {
                    Dialog2 dialog = ChatDataBaseManager.getInstance().getDialog(message.getDialogId());
                    dataMap.put(message.getDialogId(), dialog);
                }
            }
        }
    }

    /**
     * Cached child views of one search row, stored as that row view's tag.
     */
    private static class SearchChatViewHolder {
        private View imageView;
        private TextView dateView;
        private TextView titleView;
        private TextView lastMessageView;
    }
}
