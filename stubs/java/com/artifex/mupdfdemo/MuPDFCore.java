/*
 * Stand-in for MuPDFCore of the MuPDF viewer (com.artifex.mupdfdemo): an open PDF document whose
 * pages can be measured and drawn into bitmaps. Instead of the native MuPDF library it takes the
 * page count and each page's size (its /MediaBox) from Apache PDFBox (org.apache.pdfbox:pdfbox)
 * and draws every page as a plain white page of that size: no content is rendered. No passwords
 * are asked for.
 * Written for this project from its callers; only the members the app uses.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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

    private final List<PointF> pages = new ArrayList<>();

    public MuPDFCore(Context context, String filename) throws Exception {
        try (PDDocument document = Loader.loadPDF(new File(filename))) {
            for (PDPage page : document.getPages()) {
                PDRectangle box = page.getMediaBox();
                pages.add(new PointF(box.getWidth(), box.getHeight()));
            }
        }
    }

    public synchronized int countPages() {
        return pages.size();
    }

    public boolean needsPassword() {
        return false;
    }

    public boolean authenticatePassword(String password) {
        return true;
    }

    /** The page's size in points (1/72 inch). */
    public synchronized PointF getPageSize(int page) {
        return new PointF(pages.get(page).x, pages.get(page).y);
    }

    /**
     * Draws the part (patchX, patchY, patchW, patchH) of the page scaled to pageW x pageH into the
     * top left corner of the bitmap: a plain white page.
     */
    public synchronized void drawPage(Bitmap bm, int page, int pageW, int pageH,
                                      int patchX, int patchY, int patchW, int patchH, Cookie cookie) {
        if (cookie != null && cookie.isAborted()) {
            return;
        }
        bm.eraseColor(Color.WHITE);
    }

    public synchronized void onDestroy() {
    }
}
