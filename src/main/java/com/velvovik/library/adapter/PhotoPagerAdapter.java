package com.velvovik.library.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.velvovik.library.data.ImageItem;
import com.velvovik.library.imagepicker.ImageDataManager;
import com.velvovik.library.util.TextFormatter;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

public class PhotoPagerAdapter extends PagerAdapter {
    private Activity activity;
    private ArrayList<ImageItem> items = new ArrayList<>();
    private int screenWidth;
    private int screenHeight;
    public PhotoTapListener tapListener;
    public PageListener pageListener;
    private boolean pageInitialized = false;
    private ImageDataManager imageManager;

    public PhotoPagerAdapter(Activity activity, ArrayList<ImageItem> items) {
        this.activity = activity;
        // items must not be null, since getCount and instantiateItem read it directly; the
        // caller's list is kept by reference.
        this.items = items;
        DisplayMetrics metrics = TextFormatter.getScreenMetrics(activity);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        imageManager = ImageDataManager.getInstance();
    }

    public void setTapListener(PhotoTapListener mListener) {
        this.tapListener = mListener;
    }

    public void setPageListener(PageListener mListener) {
        this.pageListener = mListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is the PhotoView itself, so identity comparison is enough.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes every page count as removed on notifyDataSetChanged, so the pager
        // destroys and rebuilds all pages instead of keeping old images.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PhotoView photoView = new PhotoView(activity);
        final ImageItem item = items.get(position);

        // The flag is set on the first instantiateItem and never reset, so onPageSelected fires
        // once and always with item 0's type, whichever position is built first.
        if (!pageInitialized) {
            pageInitialized = true;
            if (pageListener != null && items.size() != 0) {
                pageListener.onPageSelected(items.get(0).type);
            }
        }

        if (1 == item.type) {
            imageManager.getImageLoader().displayImage(activity, item.path, photoView, screenWidth, screenHeight, 1);
        } else {
            imageManager.getImageLoader().displayImage(activity, item.path, photoView, screenWidth, screenHeight, 0);
        }

        photoView.setOnPhotoTapListener(new uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float v, float v2) {
                // For type 1 the tap listener only has to be set; the intent opens the file and
                // the listener itself is not called.
                if (tapListener != null) {
                    if (1 == item.type) {
                        Intent playIntent = new Intent(Intent.ACTION_VIEW);
                        Uri uri = Uri.fromFile(new File(item.path));
                        TextFormatter.setIntentDataAndType(playIntent, activity, uri, "video/*");
                        activity.startActivity(playIntent);
                    } else {
                        tapListener.onPhotoTap(view, v, v2);
                    }
                }
            }
        });

        // The view is added to the container before it is returned, as PagerAdapter requires of
        // instantiateItem.
        container.addView(photoView);
        return photoView;
    }

    public interface PhotoTapListener {
        void onPhotoTap(View v, float x, float y);
    }

    public interface PageListener {
        void onPageSelected(int type);
    }
}
