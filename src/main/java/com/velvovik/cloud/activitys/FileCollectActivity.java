/*
 * Shows the files of one favourites list, or of the recent files, named by the Label in the
 * "favorites_item" extra. The list itself is a FavoriteFragment. Its settings menu opens
 * CollectSettingActivity from this activity with request code 1: result 1300 means the list was
 * deleted and closes this screen, and result 1302 carries the new name under "favorites_text" for
 * the title and the colour under "favorites_DRAWABLE". The activity is declared singleTop, so a
 * caller that returns here with CLEAR_TOP and no extras keeps the list that is open.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.Label;
import com.velvovik.cloud.fragmentitem.FavoriteFragment;
import com.velvovik.library.activitys.ToolbarActivity;

public class FileCollectActivity extends ToolbarActivity {

    private Label favoritesItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_collect);

        favoritesItem = getIntent().getParcelableExtra("favorites_item");
        if (favoritesItem == null) {
            finish();
            return;
        }
        setTitle(favoritesItem.getName());

        Fragment restored = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        if (restored instanceof FavoriteFragment) {
            ((FavoriteFragment) restored).setFavoritesItem(favoritesItem);
        } else {
            FavoriteFragment favoriteFragment = FavoriteFragment.newInstance();
            // Must be set before the fragment loads, because it fixes the list id.
            favoriteFragment.setFavoritesItem(favoritesItem);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_holder, favoriteFragment)
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == 1300) {
                // The list was deleted in its settings.
                finish();
            } else if (resultCode == 1302 && data != null) {
                String name = data.getStringExtra("favorites_text");
                if (!TextUtils.isEmpty(name)) {
                    favoritesItem.setName(name);
                    setTitle(name);
                }
                String color = data.getStringExtra("favorites_DRAWABLE");
                if (!TextUtils.isEmpty(color)) {
                    favoritesItem.setColor(color);
                }
            }
        }
    }
}
