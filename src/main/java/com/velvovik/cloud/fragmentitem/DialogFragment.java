/*
 * Shows the chat dialog list read from ChatDataBaseManager and opens the matching screen when a
 * row is tapped. The adapter is built once through loadData, guarded by the inherited loaded
 * flag, and is later refreshed in place by refreshList when the database reports a change through
 * onDataChanged. Opening a dialog sets pendingReload, which makes onDataChanged skip refreshes
 * until an OK announcement result or setPendingReload clears it. onResult turns failed HTTP
 * replies into toasts.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.AnnouncementActivity;
import com.velvovik.cloud.activitys.DialogMessageActivity;
import com.velvovik.cloud.activitys.FileRemindActivity;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.activitys.SearchActivity;
import com.velvovik.cloud.adapter.MessageAdapter;
import com.velvovik.cloud.auth.SocketIOManager;
import com.velvovik.cloud.data.Dialog2;
import com.velvovik.cloud.manager.BroadcastActions;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;
import java.util.Locale;

public class DialogFragment extends BaseFragment
        implements
        AdapterView.OnItemClickListener,
        ChatDataBaseManager.UpdateListener,
        BaseHttpEngine.ResponseCallback {

    @BindView(R.id.list)
    ListView mListView;
    @BindView(R.id.empty)
    TextView mEmptyView;
    private MessageAdapter adapter;

    /**
     * While true, database change callbacks are ignored; set on every row tap, cleared by an OK
     * announcement result or by setPendingReload.
     */
    private boolean pendingReload;

    /**
     * A network failure returns before the request id is checked; replies for other request ids
     * are ignored.
     */
    @Override
    public void onResult(int i, Object arg, int errorcode) {
        // 1: network not available
        if(errorcode == 1){
            ToastUtils.showToast(R.string.tip_net_is_not_available);
            return;
        }
        // 167: clean unread request of a dialog
        if (i == 167) {
            if (arg != null) {
                ResponseData responseData = (ResponseData) arg;
                // Any code other than 200 shows the server's own message; a null reply means no
                // response came back.
                if (responseData.getCode() != 200) {
                    ToastUtils.showToastText(responseData.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // The dialog's type string picks the screen: announcements start for a result under
        // request 1017, which onActivityResult handles, and reminders and ordinary dialogs receive
        // the Dialog2 under dialog_data.
        Dialog2 dialog2 = (Dialog2) parent.getItemAtPosition(position);
        if (dialog2.getType().equals("notice")) {
            Intent intent = new Intent(getActivity(), AnnouncementActivity.class);
            startActivityForResult(intent, 1017);
        } else if (dialog2.getType().equals("remind")) {
            Intent intent = new Intent(getActivity(), FileRemindActivity.class);
            intent.putExtra("dialog_data", dialog2);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), DialogMessageActivity.class);
            intent.putExtra("dialog_data", dialog2);
            startActivity(intent);
        }
        // Set after the screen starts, so updates that arrive while it is open do not refresh this
        // list.
        pendingReload = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_dialog_fragment, container, false);
        setHasOptionsMenu(true);

        initViews(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On the first run the current locale language is stored. When the language has changed
        // since the last store, the last messages are refreshed before the new language is saved,
        // so the adapter built next reads them.
        if(VelvovikConfig.getLoginLanguage(getActivity()) == null){
            VelvovikConfig.setLoginLanguage(getActivity(), Locale.getDefault().getLanguage());
        }else if(!VelvovikConfig.getLoginLanguage(getActivity()).equals(Locale.getDefault().getLanguage())){
            ChatDataBaseManager.getInstance().refreshLastMessages();
            VelvovikConfig.setLoginLanguage(getActivity(), Locale.getDefault().getLanguage());
        }
        loadData();
        // Registered after the adapter exists, so onDataChanged has a list to refresh.
        ChatDataBaseManager.getInstance().setUpdateListener(this);
    }

    @Override
    public void onDestroyView() {
        ChatDataBaseManager.getInstance().setUpdateListener(null);
        super.onDestroyView();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_message, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.btn_menu_search: {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("search_limits", 2);
                startActivity(intent);
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void loadData() {
        // Builds only while loaded is false, so repeated calls keep the same adapter.
        if (!loaded) {
            ArrayList<Dialog2> messageArrayList = ChatDataBaseManager.getInstance().getChatDialogs();
            messageArrayList.addAll(ChatDataBaseManager.getInstance().getNoticeDialogs());
            adapter = new MessageAdapter(getActivity(), messageArrayList);
            mListView.setAdapter(adapter);
            loaded = true;
        }
    }

    @Override
    public void refresh() {
        // Clearing loaded makes loadData replace the adapter with a freshly built one.
        if (loaded) {
            loaded = false;
        }
        loadData();
    }


    public void refreshList() {
        if (adapter != null) {
            ArrayList<Dialog2> messageArrayList = ChatDataBaseManager.getInstance().getChatDialogs();
            messageArrayList.addAll(ChatDataBaseManager.getInstance().getNoticeDialogs());
            // An empty result leaves the current rows and text unchanged; clearing the empty view
            // text removes the loading tip set in initViews.
            if (messageArrayList.size() > 0) {
                adapter.setMessages(messageArrayList);
                adapter.notifyDataSetChanged();
                mEmptyView.setText("");
            }
        } else {
            refresh();
        }
    }

    private void initViews(View view) {
        ButterKnife.bind(this, view);
        mListView.setOnItemClickListener(this);
        mListView.setEmptyView(mEmptyView);
        // The loading tip appears only while the network is up but the socket is not yet
        // connected.
        if (TextFormatter.isNetworkAvailable() && !SocketIOManager.getInstance().isConnected()) {
            mEmptyView.setText(R.string.tip_is_loading);
        }

        registerForContextMenu(mListView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the announcement screen refreshes the list and the host's
        // indicator, and re-enables change callbacks.
        if (requestCode == 1017 && resultCode == Activity.RESULT_OK) {
            refreshList();
            ((MainViewActivity) getActivity()).refreshUnreadCount();
            pendingReload = false;
        }
    }

    public void setPendingReload(boolean pendingReload) {
        this.pendingReload = pendingReload;
    }

    @Override
    public void onDataChanged() {
        // The callback may arrive while the fragment is detached, hence the activity null check;
        // the host must be a MainViewActivity for the cast.
        if (!pendingReload) {
            refreshList();
            if (getActivity() != null) {
                ((MainViewActivity) getActivity()).refreshUnreadCount();
            }
        }
    }

    /**
     * Static and needing only a context, so any component can send it; the intent carries no
     * extras.
     */
    public static void sendRefreshBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction(BroadcastActions.ACTION_REFRESH_DIALOG);
        context.sendBroadcast(intent);
    }

    /**
     * Same pattern as sendRefreshBroadcast, but with the title refresh action.
     */
    public static void sendUpdateBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction(BroadcastActions.ACTION_REFRESH_DIALOG_TITLE);
        context.sendBroadcast(intent);
    }


}
