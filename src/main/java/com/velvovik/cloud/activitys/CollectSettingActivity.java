/*
 * Screen for changing one favourites entry passed in the launching intent: its name, its colour,
 * whether it is pinned as a shortcut, and deleting it. Clicks start requests through CloudApi, and
 * the activity is the response callback for pin, unpin and delete, while the colour change uses
 * its own inline callback. Successful colour changes and deletes run refreshFavorites, which
 * reloads account info and then hands a result code back to the caller. The four task fields hold
 * the pending requests so that onDestroy can cancel them.
 */
package com.velvovik.cloud.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.CollectDialogAdapter;
import com.velvovik.cloud.data.Label;
import com.velvovik.cloud.data.ShortCutsData;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.progress.ColorPalette;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

public class CollectSettingActivity extends ToolbarActivity implements View.OnClickListener,
        BaseHttpEngine.ResponseCallback {
    private RelativeLayout nameLayout;//收藏名
    private RelativeLayout colorLayout;//收藏颜色
    private String name;//收藏表名
    private TextView nameText;//收藏名
    private Label favoritesItem;//收藏项
    /**
     * Id of the entry. The values -1 and -10 switch off editing in onCreate, and the -10 case also
     * changes the wording of the pin toasts.
     */
    private int itemId;
    private RelativeLayout topLayout;//置顶布局
    private RelativeLayout deleteLayout;//删除布局
    private TextView topText;
    /**
     * Read once from MountDataBaseManager at start-up. It is not updated after a pin or unpin
     * succeeds, because the screen finishes at that point.
     */
    private boolean isTop;
    private ImageView colorIcon;

    /**
     * Each request task is kept only so onDestroy can cancel it. CloudApi may return null, and
     * then no progress indicator is shown.
     */
    private AsyncTask setTopTask;//置顶任务
    private AsyncTask cancelTopTask;//取消置顶任务
    private AsyncTask deleteTask;//删除任务
    private AsyncTask colorTask;//修改颜色任务

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_collect_setting);
        setTitle(R.string.title_setting);
        // Must run before findViews and the view setup below, because name, itemId and isTop all
        // come from the intent item.
        loadItemFromIntent();
        findViews();
        nameText.setText(name);
        if (isTop) {
            topText.setText(R.string.lib_setting_to_top_cancel);
        } else {
            topText.setText(R.string.lib_setting_to_top);
        }
        ImageView arrow = (ImageView) findViewById(R.id.iv_favorites_setting_name_arrow);
        // For the two special ids, colour, delete and rename are hidden or disabled, so only the
        // pin row stays usable.
        if (itemId == -1 || itemId == -10) {
            colorLayout.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.GONE);
            arrow.setVisibility(View.GONE);
            nameLayout.setEnabled(false);
        }
        // Id -10 gets no colour icon at all, so colorIcon keeps no tag in that case.
        if (itemId != -10) {
            showColorIcon();
        }
    }

    /**
     * For id -1 the item's weight is used directly as a drawable resource. For other ids the
     * colour name is looked up in the palette, and the drawable at the same position is shown.
     */
    private void showColorIcon() {
        if (itemId == -1) {
            colorIcon.setImageResource(favoritesItem.getWeight());
        } else {
            ArrayList<String> arrayColor = ColorPalette.getColorNames(this);
            ArrayList<Integer> arrayColorDrawable = ColorPalette.getColorDrawables();
            // The name list and the drawable list are parallel and share indexes. A colour missing
            // from the palette gives index -1, and then the first drawable is used instead of
            // throwing.
            int index = arrayColor.indexOf(favoritesItem.getColor());
            // The raw colour is stored as the tag even when it is not found in the palette.
            // onActivityResult and refreshFavorites read it back as the current colour.
            colorIcon.setTag(favoritesItem.getColor());
            if (index == -1) {
                colorIcon.setImageResource(arrayColorDrawable.get(0));
            } else {
                colorIcon.setImageResource(arrayColorDrawable.get(index));
            }
        }
    }

    private void findViews() {
        nameLayout = (RelativeLayout) findViewById(R.id.rl_favorites_setting_name);
        colorLayout = (RelativeLayout) findViewById(R.id.rl_favorites_setting_color);
        nameText = (TextView) findViewById(R.id.tv_favorites_setting_name);
        topLayout = (RelativeLayout) findViewById(R.id.rl_favorites_setting_top);
        deleteLayout = (RelativeLayout) findViewById(R.id.rl_favorites_setting_delete);
        topText = (TextView) findViewById(R.id.tv_favorites_setting_top);
        colorIcon = (ImageView) findViewById(R.id.iv_favorites_setting_color);
        nameLayout.setOnClickListener(this);
        colorLayout.setOnClickListener(this);
        topLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
    }

    private void loadItemFromIntent() {
        favoritesItem = getIntent().getParcelableExtra("favorites_item");
        // This name is also sent as the name argument when the colour changes.
        name = favoritesItem.getName();
        itemId = favoritesItem.getId();
        isTop = MountDataBaseManager.getInstance().isEntInShortCuts(itemId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_favorites_setting_name:
                //修改名称
                Intent intent = new Intent(this, CollectNameModifyActivity.class);
                intent.putExtra("favorites_item", favoritesItem);
                // Request code 0 is the one onActivityResult checks for before reading the new
                // name.
                startActivityForResult(intent, 0);
                break;
            case R.id.rl_favorites_setting_color:
                //选择颜色
                showColorDialog();
                break;
            case R.id.rl_favorites_setting_top:
                // One row toggles the pin. The action chosen depends on isTop, and the outcome
                // comes back through onResult with action 130 or 131.
                if (isTop) {
                    cancelTopTask = CloudApi.getInstance().deleteShortcut(this, itemId, 1);
                    if (cancelTopTask != null) {
                        ToastUtils.showProgress(this, getString(R.string.lib_setting_dialog_loading), cancelTopTask);
                    }
                } else {
                    setTopTask = CloudApi.getInstance().addShortcut(this, itemId, 1);
                    if (setTopTask != null) {
                        ToastUtils.showProgress(this, getString(R.string.lib_setting_dialog_loading), setTopTask);
                    }
                }
                break;
            case R.id.rl_favorites_setting_delete:
                // A pinned entry cannot be deleted from here. The user is told to unpin it first,
                // and no dialog is shown.
                if (isTop) {
                    ToastUtils.showToast(getString(R.string.cancel_sticky));
                } else {
                    showDeleteDialog();
                }
                break;
        }
    }

    private void showDeleteDialog() {
        DialogBuilder builder = DialogBuilder.create(this);
        builder.setTitle(getString(R.string.delete)).setMessage(getString(R.string.dialog_message_delete_favorites));
        // Not cancelable, so the dialog only closes through one of its two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(new DialogBuilder.ButtonCallback() {
            @Override
            public void onClick(DialogInterface dialog) {
                dialog.dismiss();
                // The result comes back to this activity's onResult under action 212.
                deleteTask = CloudApi.getInstance().deleteFavorites(CollectSettingActivity.this, itemId);
                if (deleteTask != null) {
                    ToastUtils.showProgress(CollectSettingActivity.this, getString(R.string.tip_is_deleting), deleteTask);
                }
            }
        });
        builder.setNegativeButton(new DialogBuilder.ButtonCallback() {
            @Override
            public void onClick(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        builder.build().show();
    }

    /**
     * Colour values, display names and drawables come as three lists that are read with the same
     * position i. The adapter shows drawables and names, and the chosen position picks the colour
     * value that is sent to the server.
     */
    private void showColorDialog() {
        final ArrayList<String> arrayColor = ColorPalette.getColorNames(this);
        final ArrayList<String> arrayColorName = ColorPalette.getFavoriteNames(this);
        final ArrayList<Integer> arrayColorDrawable = ColorPalette.getColorDrawables();
        View v = getLayoutInflater().inflate(R.layout.dialog_list, null);
        ListView colorListView = (ListView) v.findViewById(R.id.dialog_list);
        colorListView.setAdapter(new CollectDialogAdapter(this,
                arrayColorDrawable, arrayColorName));
        final DialogBuilder builder = DialogBuilder.create(this)
                .setTitle(R.string.color_text)
                .setView(v);
        // The dialog is shown before the item listener is attached. The builder is kept so that
        // the click handler can dismiss the same dialog.
        builder.build().show();
        colorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                // The dialog is closed before the request starts, so a second pick cannot start a
                // second colour request.
                builder.getDialog().dismiss();
                // The inline callback replaces the activity's onResult for this request only. A
                // code of 1 closes the progress indicator and returns early, and only action 211
                // is handled after that.
                colorTask = CloudApi.getInstance().setFavorites(new BaseHttpEngine.ResponseCallback() {
                    @Override
                    public void onResult(int action, Object object, int code) {
                        //网络不可用
                        if (code == 1) {
                            ToastUtils.dismissProgress(CollectSettingActivity.this);
                            ToastUtils.showToast(R.string.tip_net_is_not_available);
                            return;
                        }
                        //修改颜色
                        if (action == 211) {
                            ToastUtils.dismissProgress(CollectSettingActivity.this);
                            if (object != null) {
                                Label label = (Label) object;
                                if (label.getCode() == 200) {
                                    // The icon, its tag and the item are updated only after the
                                    // server replies with 200. The tag must match the item so that
                                    // later results report the new colour.
                                    colorIcon.setImageResource(arrayColorDrawable.get(i));
                                    colorIcon.setTag(arrayColor.get(i));
                                    favoritesItem.setColor(arrayColor.get(i));
                                    refreshFavorites(211);
                                } else {
                                    ToastUtils.showToast(label.getErrorMsg());
                                }
                            } else {
                                ToastUtils.showToast(R.string.tip_connect_server_failed);
                            }
                        }
                    }
                }, itemId, name, arrayColor.get(i));
                if (colorTask != null) {
                    ToastUtils.showProgress(CollectSettingActivity.this, getString(R.string.lib_setting_dialog_loading), colorTask);
                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the rename screen is handled. A cancelled rename leaves
        // the name and the result unchanged.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            name = data.getStringExtra("collect_name");
            nameText.setText(name);
            favoritesItem.setName(name);
            // The tag was set by showColorIcon or by a colour change. Result 1302 carries both the
            // new name and this colour, so the caller can update both.
            String color = (String) colorIcon.getTag();//图标颜色
            Intent intent = new Intent();
            intent.putExtra("favorites_text", name);
            intent.putExtra("favorites_DRAWABLE", color);
            setResult(1302, intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels each pending request and clears its reference, so no callback runs later against
        // a destroyed screen.
        super.onDestroy();
        if (setTopTask != null) {
            setTopTask.cancel(true);
            setTopTask = null;
        }
        if (cancelTopTask != null) {
            cancelTopTask.cancel(true);
            cancelTopTask = null;
        }
        if (deleteTask != null) {
            deleteTask.cancel(true);
            deleteTask = null;
        }
        if (colorTask != null) {
            colorTask.cancel(true);
            colorTask = null;
        }
    }

    @Override
    public void onResult(int action, Object object, int code) {
        // The progress indicator is closed first for every response, whatever the outcome.
        ToastUtils.dismissProgress(CollectSettingActivity.this);
        //网络不可用
        if (code == 1) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
        }
        if (action == 130) {
            //设置置顶
            if (object != null) {
                // On code 200 the shortcut is stored in the local database and a refresh broadcast
                // is sent before the screen finishes. Any other code shows the server's error
                // text, and the screen stays open.
                ShortCutsData data = (ShortCutsData) object;
                if (data.getCode() == 200) {
                    MountDataBaseManager.getInstance().addShortCut(data);
                    LibraryFragment.sendRefreshBroadcast(this, true);
                    // The toast uses the same format string either way. Only the inserted label
                    // differs: one label for -10 and another for every other id.
                    if (itemId == -10) {
                        ToastUtils.showToast(String.format(getString(R.string.collect_setting_to_top_toast), getString(R.string.file_last_visit)));
                    } else {
                        ToastUtils.showToast(String.format(getString(R.string.collect_setting_to_top_toast), getString(R.string.lib_menu_favorite)));
                    }
                    finish();
                } else {
                    ToastUtils.showToast(data.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        } else if (action == 131) {
            //取消置顶
            if (object != null) {
                ShortCutsData data = (ShortCutsData) object;
                if (data.getCode() == 200) {
                    // Mirrors the pin branch, but removes the shortcut from the local database.
                    MountDataBaseManager.getInstance().removeShortCut(data);
                    LibraryFragment.sendRefreshBroadcast(this, true);
                    if (itemId == -10) {
                        ToastUtils.showToast(String.format(getString(R.string.collect_setting_to_top_cancel_toast), getString(R.string.file_last_visit)));
                    } else {
                        ToastUtils.showToast(String.format(getString(R.string.collect_setting_to_top_cancel_toast), getString(R.string.lib_menu_favorite)));
                    }
                    finish();
                } else {
                    ToastUtils.showToast(data.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        } else if (action == 212) {
            //删除
            if (object != null) {
                ResponseData data = (ResponseData) object;
                if (data.getCode() == 200) {
                    // A successful delete does not finish here. refreshFavorites finishes the
                    // screen only if account info reloads.
                    refreshFavorites(212);
                } else {
                    ToastUtils.showToast(data.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        }
    }

    /**
     * Reloads account info off the main thread, then sends a refresh broadcast and sets the
     * result. If the fetch returns null, nothing is broadcast, no result is set and the screen
     * stays open, even after a delete.
     */
    public void refreshFavorites(final int action) {
        new AsyncTask<Void, Void, Object>() {

            @Override
            protected Object doInBackground(Void... voids) {
                return CloudApi.getInstance().fetchAccountInfo(CollectSettingActivity.this);
            }

            @Override
            protected void onPostExecute(Object object) {
                super.onPostExecute(object);
                if (null != object) {
                    LibraryFragment.sendRefreshBroadcast(CollectSettingActivity.this, false);
                    if (action == 212) {
                        Intent intent = new Intent();
                        // Code 1300 tells the caller that the entry was deleted, and the screen
                        // then finishes.
                        setResult(1300, intent);
                        finish();
                    } else if (action == 211) {
                        // After a colour change the screen stays open. Result 1302 carries the
                        // current name and the colour from the icon tag, which the colour callback
                        // has just set.
                        String color = (String) colorIcon.getTag();//图标颜色
                        String name = (String) nameText.getText();//收藏列表名称
                        Intent intent = new Intent();
                        intent.putExtra("favorites_DRAWABLE", color);
                        intent.putExtra("favorites_text", name);
                        setResult(1302, intent);
                    }
                }
            }
        }.execute();
    }
}
