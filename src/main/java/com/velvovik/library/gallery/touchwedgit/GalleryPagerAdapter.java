package com.velvovik.library.gallery.touchwedgit;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.velvovik.library.gallery.core.GalleryConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Pages of a GalleryViewPager, one image per item: each page is made by the page factory set with
 * setPageFactory (the app's zoomable image view), or, without one, is a plain ImageView showing
 * an item that is a URL or a local path. Every page is tagged "iv" + its position. Reports which
 * page is the current one.
 */
public class GalleryPagerAdapter<T> extends PagerAdapter {
    private static PageFactory pageFactory;

    private final Context context;
    private final List<T> items;
    private final int galleryMode;
    private final View.OnClickListener pageClickListener;
    private int currentPosition;
    private Object currentPage;
    private boolean refreshCurrent;
    private OnPageChangeListener pageChangeListener;
    private OnItemChangeListener itemChangeListener;

    /**
     * Makes the view of one page and tells how its page may be swiped.
     */
    public interface PageFactory {
        /**
         * A view showing item; galleryMode tells the caller's kind of items, clickListener (may be
         * null) gets taps on the image.
         */
        View createPage(Context context, Object item, int galleryMode, View.OnClickListener clickListener);

        /**
         * Which ways the pager may be swiped while page is the current one (e.g. not while a
         * zoomed image is panned); null: both ways.
         */
        GalleryConfig getSwipeConfig(View page);
    }

    /**
     * Told when another page becomes the current one.
     */
    public interface OnPageChangeListener {
        void onPageChanged(int position);
    }

    /**
     * Told when another page becomes the current one.
     */
    public interface OnItemChangeListener {
        void onItemChange(int position);
    }

    /**
     * items are shown from currentIndex on; taps on a page's image go to clickListener (may be
     * null).
     */
    public GalleryPagerAdapter(Context context, List<T> items, int currentIndex, int galleryMode,
                               View.OnClickListener clickListener) {
        this.context = context;
        this.items = items == null ? new ArrayList<T>() : items;
        this.currentPosition = currentIndex;
        this.galleryMode = galleryMode;
        this.pageClickListener = clickListener;
    }

    /**
     * The factory of the pages of every gallery from now on (null: plain image views).
     */
    public static void setPageFactory(PageFactory factory) {
        pageFactory = factory;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setPageListener(OnPageChangeListener listener) {
        setOnPageChangeListener(listener);
    }

    public void setOnItemChangeListener(OnItemChangeListener listener) {
        itemChangeListener = listener;
    }

    /**
     * The position of the page shown now.
     */
    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Makes the current page again (e.g. after its image changed or the screen turned).
     */
    public void refreshCurrentItem() {
        refreshCurrent = true;
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        T item = items.get(position);
        View page;
        if (pageFactory != null) {
            page = pageFactory.createPage(context, item, galleryMode, pageClickListener);
        } else {
            page = createPlainPage(item);
        }
        page.setTag("iv" + position);
        container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return page;
    }

    private View createPlainPage(T item) {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (pageClickListener != null) {
            image.setOnClickListener(pageClickListener);
        }
        if (item instanceof String) {
            String source = (String) item;
            if (source.startsWith("http://") || source.startsWith("https://") || source.startsWith("file:")
                    || source.startsWith("content:")) {
                Picasso.get().load(source).fit().centerInside().into(image);
            } else {
                Picasso.get().load(new File(source)).fit().centerInside().into(image);
            }
        }
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        if (object == currentPage) {
            currentPage = null;
        }
    }

    @Override
    public int getItemPosition(Object object) {
        if (refreshCurrent && object == currentPage) {
            return POSITION_NONE;
        }
        return super.getItemPosition(object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        refreshCurrent = false;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (container instanceof GalleryViewPager) {
            GalleryConfig config = pageFactory != null ? pageFactory.getSwipeConfig((View) object) : null;
            ((GalleryViewPager) container).config = config != null ? config : new GalleryConfig();
        }
        currentPage = object;
        if (position != currentPosition) {
            currentPosition = position;
            if (pageChangeListener != null) {
                pageChangeListener.onPageChanged(position);
            }
            if (itemChangeListener != null) {
                itemChangeListener.onItemChange(position);
            }
        }
    }
}
