/*
 * Lets a library owner pick the library's logo. The "lib_logos" extra holds the logo URLs to show
 * and "lib_logo_values" the values the server knows them by, in the same order; "org_id" names the
 * library. A tap sends CloudApi.updateLibraryLogo with the tapped value; the reply, task 95, stores
 * the new URL locally, refreshes the library page and returns the tapped position under
 * "lib_logo_URL" with RESULT_OK.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.data.ImageSource;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

public class LibIconActivity extends ToolbarActivity implements AdapterView.OnItemClickListener,
        BaseHttpEngine.ResponseCallback {

    /**
     * Holds the URLs the grid shows; logoValues at the same position is what a tap sends, so both
     * lists must keep the same order.
     */
    private ArrayList<String> logoUrls;
    private ArrayList<String> logoValues;
    private int orgId;
    /**
     * The tapped position whose request is in flight, or -1 before any tap; onResult uses it to
     * pick the URL to store and the position to return.
     */
    private int selectedIndex = -1;
    /**
     * Set while a logo request runs and cleared by onResult, so it blocks further taps and tells
     * onDestroy what to cancel.
     */
    private AsyncTask updateTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestProgressSpinner();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_icon);
        setTitle(R.string.scr_title_lib_icon);

        logoUrls = getIntent().getStringArrayListExtra("lib_logos");
        logoValues = getIntent().getStringArrayListExtra("lib_logo_values");
        orgId = getIntent().getIntExtra("org_id", 0);
        // If either extra is missing, both lists become empty together, so the grid shows no logos
        // and no tap can index into them.
        if (logoUrls == null || logoValues == null) {
            logoUrls = new ArrayList<>();
            logoValues = new ArrayList<>();
        }

        GridView gridView = (GridView) findViewById(R.id.lib_icon_grid);
        gridView.setAdapter(new LogoAdapter());
        gridView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored while a request runs, so selectedIndex cannot change under a pending
        // reply. Taps past the end of logoValues are also ignored: the grid counts logoUrls, so
        // with 5 URLs and 4 values, tapping position 4 does nothing.
        if (updateTask != null || position >= logoValues.size()) {
            return;
        }
        selectedIndex = position;
        enableProgress(true);
        updateTask = CloudApi.getInstance().updateLibraryLogo(this, orgId, logoValues.get(position));
    }

    @Override
    public void onResult(int requestId, Object result, int errorType) {
        // Every reply, good or bad, first hides the spinner and clears the task, so taps work
        // again before the outcome is checked.
        enableProgress(false);
        updateTask = null;
        // An errorType of 1 means no network; a null result without that error means the server
        // gave no answer.
        if (errorType == 1) {
            ToastUtils.show(R.string.tip_net_is_not_available);
        } else if (result == null) {
            ToastUtils.show(R.string.tip_connect_server_failed);
        } else if (requestId == 95) {
            ResponseData response = (ResponseData) result;
            if (response.getCode() == 200) {
                MountDataBaseManager.getInstance().updateOrgLogoUrl(orgId, logoUrls.get(selectedIndex));
                LibraryFragment.sendRefreshBroadcast(this, true);
                Intent intent = new Intent();
                // The caller gets the tapped position as an int under this key, not the URL
                // itself.
                intent.putExtra("lib_logo_URL", selectedIndex);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                ToastUtils.show(response.getErrorMsg());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request still running when the screen goes away is cancelled, with interruption
        // allowed.
        if (updateTask != null) {
            updateTask.cancel(true);
        }
    }

    /**
     * One square image per logo URL.
     */
    private class LogoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return logoUrls.size();
        }

        @Override
        public Object getItem(int position) {
            return logoUrls.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // A recycled cell is reused only if it is an ImageView; otherwise a new square cell is
            // built with the list_item_image_size dimension on each side.
            if (convertView instanceof ImageView) {
                imageView = (ImageView) convertView;
            } else {
                imageView = new ImageView(LibIconActivity.this);
                int size = getResources().getDimensionPixelSize(R.dimen.list_item_image_size);
                imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            // The image is loaded on every call, recycled cells included, so a reused cell shows
            // the URL for its new position.
            AvatarLoader.getInstance().loadAvatarByType(LibIconActivity.this, ImageSource.AvatarType.LIBRARY,
                    logoUrls.get(position), imageView);
            return imageView;
        }
    }
}
