/*
 * Stand-in for MuPDFCore of the MuPDF viewer (com.artifex.mupdfdemo): an open PDF document whose
 * pages can be measured and drawn into bitmaps. Instead of the native MuPDF library it reads the
 * page objects of the PDF file itself (in file order, each page's /MediaBox or the one its /Pages
 * give; pages inside compressed object streams are not seen) and draws every page as a plain
 * white page of that size: no content is rendered. No passwords are asked for.
 * Written for this project from its callers; only the members the app uses.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    private static final Pattern OBJECT = Pattern.compile("\\d+\\s+\\d+\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern PAGES = Pattern.compile("/Type\\s*/Pages\\b");
    private static final String NUMBER = "\\s*(-?[\\d.]+)";
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[" + NUMBER + NUMBER + NUMBER + NUMBER + "\\s*\\]");
    /** US Letter, in points, where neither the page nor its /Pages give a /MediaBox. */
    private static final PointF LETTER = new PointF(612, 792);

    private final List<PointF> pages = new ArrayList<>();

    public MuPDFCore(Context context, String filename) throws Exception {
        String pdf = new String(Files.readAllBytes(new File(filename).toPath()), StandardCharsets.ISO_8859_1);
        if (!pdf.startsWith("%PDF-")) {
            throw new IOException("not a PDF file: " + filename);
        }
        PointF inherited = LETTER;
        List<String> pageObjects = new ArrayList<>();
        Matcher object = OBJECT.matcher(pdf);
        while (object.find()) {
            String body = object.group(1);
            if (PAGES.matcher(body).find() && inherited == LETTER && mediaBox(body) != null) {
                inherited = mediaBox(body);
            } else if (PAGE.matcher(body).find()) {
                pageObjects.add(body);
            }
        }
        for (String body : pageObjects) {
            PointF own = mediaBox(body);
            pages.add(own != null ? own : inherited);
        }
    }

    /** The width and height of the dictionary's /MediaBox, or null. */
    private static PointF mediaBox(String body) {
        Matcher box = MEDIA_BOX.matcher(body);
        if (!box.find()) {
            return null;
        }
        return new PointF(Math.abs(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
                Math.abs(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2))));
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
