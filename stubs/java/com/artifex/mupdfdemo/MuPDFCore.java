/*
 * Stand-in for MuPDFCore of the MuPDF viewer (com.artifex.mupdfdemo): an open PDF document whose
 * pages can be measured and drawn into bitmaps. Backed by android.graphics.pdf.PdfRenderer instead
 * of the native MuPDF library; PdfRenderer opens no password-protected file, so there are no
 * passwords to ask for.
 * Written for this project from its callers; only the members the app uses.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

public class MuPDFCore {

    /** Lets a running drawPage be abandoned. */
    public static class Cookie {
        private volatile boolean aborted;

        public void abort() {
            aborted = true;
        }

        boolean isAborted() {
            return aborted;
        }
    }

    private final ParcelFileDescriptor descriptor;
    private final PdfRenderer renderer;

    public MuPDFCore(Context context, String filename) throws Exception {
        descriptor = ParcelFileDescriptor.open(new File(filename), ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            renderer = new PdfRenderer(descriptor);
        } catch (IOException | RuntimeException e) {
            descriptor.close();
            throw e;
        }
    }

    public synchronized int countPages() {
        return renderer.getPageCount();
    }

    public boolean needsPassword() {
        return false;
    }

    public boolean authenticatePassword(String password) {
        return true;
    }

    /** The page's size in points (1/72 inch). */
    public synchronized PointF getPageSize(int page) {
        PdfRenderer.Page p = renderer.openPage(page);
        try {
            return new PointF(p.getWidth(), p.getHeight());
        } finally {
            p.close();
        }
    }

    /**
     * Draws the part (patchX, patchY, patchW, patchH) of the page scaled to pageW x pageH into the
     * top left corner of the bitmap, on white.
     */
    public synchronized void drawPage(Bitmap bm, int page, int pageW, int pageH,
                                      int patchX, int patchY, int patchW, int patchH, Cookie cookie) {
        if (cookie != null && cookie.isAborted()) {
            return;
        }
        PdfRenderer.Page p = renderer.openPage(page);
        try {
            bm.eraseColor(Color.WHITE);
            Matrix matrix = new Matrix();
            matrix.setScale(pageW / (float) p.getWidth(), pageH / (float) p.getHeight());
            matrix.postTranslate(-patchX, -patchY);
            Rect clip = new Rect(0, 0, Math.min(patchW, bm.getWidth()), Math.min(patchH, bm.getHeight()));
            p.render(bm, clip, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        } finally {
            p.close();
        }
    }

    public synchronized void onDestroy() {
        renderer.close();
        try {
            descriptor.close();
        } catch (IOException ignored) {
        }
    }
}
