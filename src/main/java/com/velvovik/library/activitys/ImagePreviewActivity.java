/*
 * Shows a swipeable full-screen preview of picked media and switches the bottom controls between
 * photo and video modes; subclasses supply onImageTap for taps on a photo. The items come from the
 * "extra_image_items" intent extra, or from the shared ImageDataManager when that extra is absent,
 * and the start page comes from "selected_image_position". Setup order matters: overlay and
 * no-swipe-back flags are set before the base onCreate reads them, the toolbar's custom view is
 * installed before initViews looks up views inside it, and the views must exist before the adapter
 * listeners touch them.
 */
package com.velvovik.library.activitys;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.library.R;
import com.velvovik.library.adapter.PhotoPagerAdapter;
import com.velvovik.library.data.ImageItem;
import com.velvovik.library.imagepicker.ImageDataManager;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.views.ViewPagerFixed;

import java.util.ArrayList;

public abstract class ImagePreviewActivity extends ToolbarActivity {

    protected ImageDataManager imageManager;

    protected ArrayList<ImageItem> imageItems;
    protected ArrayList<ImageItem> selectedImages;
    /**
     * Copy of the manager's selection taken when the screen opens; the page listener reads its
     * size to decide whether to update controls.
     */
    protected ArrayList<ImageItem> selectedImagesSnapshot;

    protected View toolbar;
    protected TextView describeText;
    private ImageView downButton;
    protected TextView videoSizeText;
    protected ImageView playButton;
    protected ViewPagerFixed viewPager;
    protected CheckBox originCheckBox;
    protected PhotoPagerAdapter previewAdapter;
    /**
     * Index of the page shown first; it defaults to 0 when the intent has no position extra.
     */
    protected int currentPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both flags must be set before super.onCreate, because ToolbarActivity reads them there
        // to choose the overlay holder layout and to skip the swipe-back helper.
        setOverlay(true);
        setNoSwipeBack(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yk_activity_image_preview);
        setupPreviewToolbar();
        initViews();

        // The manager is fetched after the views exist, and its lists are then shared with the
        // adapter.
        imageManager = ImageDataManager.getInstance();
        currentPosition = getIntent().getIntExtra("selected_image_position", 0);
        ArrayList<ImageItem> images = (ArrayList<ImageItem>) getIntent().getSerializableExtra("extra_image_items");
        if (images != null) {
            imageItems = images;
        } else {
            imageItems = imageManager.getImageItems();
        }
        // selectedImages is the manager's own list, so edits to it change the shared selection;
        // the snapshot below is a separate list.
        selectedImages = imageManager.getSelectedImages();
        selectedImagesSnapshot = new ArrayList<>(selectedImages);

        // The adapter holds the same imageItems list reference the listeners index into.
        previewAdapter = new PhotoPagerAdapter(this, imageItems);
        previewAdapter.setTapListener(new PhotoPagerAdapter.PhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float v, float v2) {
                onImageTap();
            }
        });
        previewAdapter.setPageListener(new PhotoPagerAdapter.PageListener() {
            @Override
            public void onPageSelected(int position) {
                // The adapter passes item 0's type, not a page position: type 1 (a video)
                // switches to video controls and shows item 0's size.
                if (position == 1) {
                    playButton.setVisibility(View.VISIBLE);
                    originCheckBox.setVisibility(View.GONE);
                    videoSizeText.setVisibility(View.VISIBLE);
                    if (imageItems.size() != 0) {
                        ImageItem imageItem = imageItems.get(0);
                        String size = Formatter.formatFileSize(ImagePreviewActivity.this, imageItem.fileSize);
                        videoSizeText.setText(size);
                    }
                } else {
                    playButton.setVisibility(View.GONE);
                    originCheckBox.setVisibility(View.VISIBLE);
                    videoSizeText.setVisibility(View.GONE);
                }
            }
        });
        viewPager.setAdapter(previewAdapter);
        // Jumping without animation to the start page; an index of 2 shows the third item at once.
        viewPager.setCurrentItem(currentPosition, false);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Controls follow the type of the item shown on the selected page.
                if (selectedImagesSnapshot.size() == 0 || !imageManager.isSelectionEnabled()) {
                    return;
                }
                if (imageItems.get(position).type == 1) {
                    playButton.setVisibility(View.VISIBLE);
                    originCheckBox.setVisibility(View.GONE);
                } else {
                    playButton.setVisibility(View.GONE);
                    originCheckBox.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The counter shows a 1-based position over the total, so position 2 of 10 items displays
        // "3" and "10"; it is set here from the starting position.
        describeText.setText(getString(R.string.preview_image_count, (currentPosition + 1) + "", imageItems.size() + ""));
    }

    /**
     * Moves the toolbar down by the status-bar height, since the overlay layout draws under the
     * status bar, then swaps the title for a custom action-bar view.
     */
    private void setupPreviewToolbar() {
        toolbar = findViewById(R.id.toolbar);
        LinearLayout.LayoutParams toolbarParams = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
        // The cast assumes the toolbar's parent is a LinearLayout; any other parent type throws
        // ClassCastException here.
        toolbarParams.topMargin = TextFormatter.getStatusBarHeight(this);

        toolbar.setLayoutParams(toolbarParams);

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setCustomView(R.layout.yk_toolbar_custom_imagepicker);
    }

    /**
     * Must run after setupPreviewToolbar, because getCustomView returns the view installed there;
     * describeText and downButton live in that custom view, the rest in the activity layout.
     */
    private void initViews() {
        View actionBarView = getSupportActionBar().getCustomView();
        setDivideLineVisible(false);
        setToolbarBackground(R.color.color_0);

        describeText = (TextView) actionBarView.findViewById(R.id.imagepicker_toolbar_describe_tv);
        downButton = (ImageView) actionBarView.findViewById(R.id.imagepicker_toolbar_down_iv);
        // INVISIBLE keeps the button's space in the toolbar layout while hiding it.
        downButton.setVisibility(View.INVISIBLE);

        originCheckBox = (CheckBox) findViewById(R.id.imagepicker_preview_origin_cb);
        videoSizeText = (TextView) findViewById(R.id.imagepicker_video_size_tv);
        playButton = (ImageView) findViewById(R.id.imagepicker_preview_play_iv);
        viewPager = (ViewPagerFixed) findViewById(R.id.imagepicker_preview_viewpager);
    }

    /**
     * Called for every tap on a photo page, through the adapter's tap listener.
     */
    public abstract void onImageTap();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returning true marks every menu item as handled, including ones other than home.
        return true;
    }
}
