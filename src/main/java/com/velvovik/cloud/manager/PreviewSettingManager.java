package com.velvovik.cloud.manager;

import android.content.Context;
import android.os.AsyncTask;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.SettingListData;
import com.velvovik.cloud.util.CacheStorage;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.callback.ActionCallback;
import com.velvovik.library.util.ToastUtils;

/**
 * Process-wide singleton, created lazily by the holder class when getInstance is first called.
 */
public class PreviewSettingManager {
    private AsyncTask loadTask;


    private static class SingletonHolder{
        private static final PreviewSettingManager INSTANCE = new PreviewSettingManager();
    }

    private PreviewSettingManager() {
    }


    public static PreviewSettingManager getInstance(){
        return SingletonHolder.INSTANCE;
    }

    /**
     * Runs actionCallback.onAction on the main thread once settings are available. It fetches
     * them only when FileTypeUtils.extensionMap is still null. onAction runs even if the fetch
     * fails; in that case only a toast is shown.
     */
    public void loadPreviewSettings(final Context context, final ActionCallback actionCallback){
        if (FileTypeUtils.extensionMap == null) {
            // The dialog is given loadTask after that field is assigned below, so it gets this
            // call's task.
            loadTask = new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... voids) {
                    return CloudApi.getInstance().getSettings();
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    ToastUtils.dismissProgressDialog(context);
                    // A null result or any code other than 200 counts as a failure.
                    boolean isDataReady = o != null && ((SettingListData) o).getCode() == 200;
                    if (!isDataReady) {
                        ToastUtils.showToast(R.string.tip_get_preview_setting_fail);
                    }
                    actionCallback.onAction();
                }
            }.execute();
            ToastUtils.showProgressDialog(context,context.getString(R.string.tip_is_handling), loadTask);

        } else {
            actionCallback.onAction();
        }
    }

    /**
     * Fills extensionMap from the locally cached settings. With no cache, the map keeps its
     * current value, which may be null, and loadPreviewSettings will then fetch from the server.
     */
    public void cachePreviewSettings() {
        SettingListData cache = CacheStorage.loadPreviewSetting();
        if (cache != null) {
            FileTypeUtils.extensionMap = cache.getPreviewArrayMap();
        }
    }

}
