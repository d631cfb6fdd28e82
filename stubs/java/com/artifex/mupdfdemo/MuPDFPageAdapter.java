/*
 * Stand-in for MuPDFPageAdapter of the MuPDF viewer (com.artifex.mupdfdemo): one view per page of
 * a MuPDFCore, the page drawn to the width of the reader.
 * Written for this project from its callers; only the members the app uses.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class MuPDFPageAdapter extends BaseAdapter {

    private static final int FALLBACK_WIDTH = 720;

    private final Context context;
    private final FilePicker.FilePickerSupport filePickerSupport;
    private final MuPDFCore core;

    public MuPDFPageAdapter(Context context, FilePicker.FilePickerSupport filePickerSupport, MuPDFCore core) {
        this.context = context;
        this.filePickerSupport = filePickerSupport;
        this.core = core;
    }

    @Override
    public int getCount() {
        return core.countPages();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView page = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        page.setAdjustViewBounds(true);
        page.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int width = parent != null && parent.getWidth() > 0 ? parent.getWidth() : FALLBACK_WIDTH;
        page.setImageBitmap(render(position, width));
        return page;
    }

    /** The page drawn at the given width, keeping its aspect; null if it cannot be drawn. */
    Bitmap render(int position, int width) {
        PointF size = core.getPageSize(position);
        if (size.x <= 0 || size.y <= 0 || width <= 0) {
            return null;
        }
        int height = Math.max(1, (int) (size.y * width / size.x));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        core.drawPage(bitmap, position, width, height, 0, 0, width, height, new MuPDFCore.Cookie());
        return bitmap;
    }
}
