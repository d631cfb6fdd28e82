/*
 * Lists the page images kept in the scan's page folder as a grid of thumbnails, lets a long press
 * delete one, and on the done view writes all of them into one PDF whose path goes back to the
 * caller as the activity result. The grid (through loadPages) and the PDF builder (buildDocument)
 * find the page folder and list its images in the same way, so both see the same sorted pages. The
 * PDF is written by hand: each image is embedded as JPEG bytes, re-encoded first when it is not a
 * one- or three-component JPEG, and a byte counter records each object's offset for the
 * cross-reference table. The static helpers use no activity fields and run on a worker thread,
 * while the pages list and thumbnail cache are touched only from UI callbacks.
 */
package com.velvovik.library.activitys;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovik.library.R;
import com.scanlibrary.ScanDataManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Shows the pages kept so far for the scanned document and, on Done, returns them as one PDF. */
public class ScanGalleryActivity extends ToolbarActivity {

    /** Result extra read by ImageScannerActivity: the absolute path of the PDF written. */
    static final String EXTRA_SCANNED_RESULT = "scannedResult";

    /** PDF page width in points (A4 width); the height follows the image's proportions. */
    private static final int PAGE_WIDTH = 595;

    private ScanDataManager scanManager;
    private GridView gridView;
    private TextView emptyView;
    private TextView doneView;
    /**
     * Page files shown by the grid, in the order listPages returns; an adapter position indexes
     * straight into this list.
     */
    private final List<File> pages = new ArrayList<>();
    /**
     * Decoded thumbnails keyed by file path, so scrolling back to a cell reuses the bitmap instead
     * of decoding the file again; entries are dropped only when their page is deleted.
     */
    private final Map<String, Bitmap> thumbnails = new HashMap<>();
    /**
     * A third of the screen height in pixels, used both as each cell's height and as the target
     * size when decoding thumbnails.
     */
    private int thumbnailHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yk_activity_scan_gallery);
        setTitle(R.string.scan_gallery_title);
        scanManager = ScanDataManager.getInstance();

        thumbnailHeight = getResources().getDisplayMetrics().heightPixels / 3;
        gridView = (GridView) findViewById(R.id.scan_gallery_gv);
        emptyView = (TextView) findViewById(R.id.scan_gallery_empty_tv);
        doneView = (TextView) findViewById(R.id.scan_gallery_done_tv);
        // The empty text shows in place of the grid whenever the adapter has no pages.
        gridView.setEmptyView(emptyView);
        gridView.setAdapter(adapter);
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                confirmDelete(pages.get(position));
                return true;
            }
        });
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishDocument();
            }
        });
        // Runs after the adapter and done view are set up, since loadPages notifies the one and
        // enables the other.
        loadPages();
    }

    private void loadPages() {
        // Rebuilds the list from disk each time rather than editing it, so the grid matches the
        // folder's current contents.
        pages.clear();
        pages.addAll(listPages(pdfFolder(scanManager)));
        adapter.notifyDataSetChanged();
        // Done is only usable with at least one page; buildDocument would return null for an empty
        // folder anyway.
        doneView.setEnabled(!pages.isEmpty());
    }

    private void confirmDelete(final File page) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.scan_delete_page_title)
                .setMessage(R.string.scan_delete_page_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        page.delete();
                        // Dropping the cached thumbnail means a later file at the same path is
                        // decoded afresh; the reload then rereads the folder.
                        thumbnails.remove(page.getPath());
                        loadPages();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Writes the PDF off the UI thread, then returns its path to the camera screen. */
    private void finishDocument() {
        // Disabled first so a second tap cannot start another build while this thread runs.
        doneView.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; buildDocument reads only the file system and the scan
                // manager, not this activity's fields.
                final String pdfPath = buildDocument(scanManager);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null path means no pages or a write failure; the button comes back
                        // only if pages remain.
                        if (pdfPath == null) {
                            doneView.setEnabled(!pages.isEmpty());
                            Toast.makeText(ScanGalleryActivity.this, R.string.scan_pdf_failed,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent result = new Intent();
                        result.putExtra(EXTRA_SCANNED_RESULT, pdfPath);
                        setResult(RESULT_OK, result);
                        finish();
                    }
                });
            }
        }).start();
    }

    /**
     * The adapter reads the pages list live, so notifyDataSetChanged must follow each change to
     * that list.
     */
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object getItem(int position) {
            return pages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, since the list has no stable ids of its own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused as they are; a new ImageView is only built and styled when
            // the grid passes none.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(ScanGalleryActivity.this);
                imageView.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, thumbnailHeight));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setBackgroundResource(R.color.color_e);
            }
            String path = pages.get(position).getPath();
            Bitmap thumbnail = thumbnails.get(path);
            // On a cache miss the file is decoded down to about thumbnailHeight; failed decodes
            // are not cached, so they are retried the next time the cell is drawn.
            if (thumbnail == null) {
                thumbnail = decodeScaled(path, thumbnailHeight);
                if (thumbnail != null) {
                    thumbnails.put(path, thumbnail);
                }
            }
            if (thumbnail != null) {
                imageView.setImageBitmap(thumbnail);
            } else {
                // Unreadable files show the default picture rather than the old bitmap of a
                // recycled cell.
                imageView.setImageResource(R.drawable.ic_gallery_default);
            }
            return imageView;
        }
    };

    /**
     * The folder the kept pages are copied into. ScanDataManager names it; should it have none,
     * a "pdf" folder beside the crop folder is used.
     */
    static File pdfFolder(ScanDataManager manager) {
        String folder = manager.getPdfFolder();
        if (folder != null) {
            return new File(folder);
        }
        // For a crop path a/b/c this gives a/b/pdf.
        return new File(new File(manager.getCropPath()).getParentFile(), "pdf");
    }

    /** The image files in the folder, oldest name first (page names carry their capture time). */
    static List<File> listPages(File folder) {
        List<File> result = new ArrayList<>();
        // listFiles gives null when the folder is missing or cannot be read; the result is then an
        // empty list, never null.
        File[] files = folder.listFiles();
        if (files == null) {
            return result;
        }
        // File's natural order compares path names, so this sorts by name.
        Arrays.sort(files);
        for (File file : files) {
            // Lowercasing with Locale.ROOT keeps the extension check independent of the device
            // language; folders and other extensions are skipped.
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
                result.add(file);
            }
        }
        return result;
    }

    /** Decodes an image file at a size whose longer side is at least about maxSide pixels. */
    static Bitmap decodeScaled(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longer = Math.max(options.outWidth, options.outHeight);
        // A size of zero or less means the file could not be decoded as an image.
        if (longer <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles the sample size while halving once more still leaves the longer side at or above
        // maxSide. Example: longer 4000, maxSide 640 gives 2, then 4 (4000/4 = 1000), and stops
        // before 8 (500), so the bitmap is about 1000 pixels on its longer side.
        while (longer / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        // Fresh options clear inJustDecodeBounds, so the second decode returns pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Writes all kept pages into one PDF in the scan root folder (the folder above the scan image
     * folder, which the camera screen deletes when it closes). Returns its path, or null when
     * there are no pages or writing fails. Slow for many pages: call off the UI thread.
     */
    static String buildDocument(ScanDataManager manager) {
        // Uses the same folder and order as the grid, so the PDF pages follow the thumbnails.
        List<File> images = listPages(pdfFolder(manager));
        if (images.isEmpty()) {
            return null;
        }
        // Example: crop path a/b/c gives image folder a/b and output folder a; with no grandparent
        // the image folder itself is used.
        File scanImageFolder = new File(manager.getCropPath()).getParentFile();
        File outputFolder = scanImageFolder.getParentFile() != null
                ? scanImageFolder.getParentFile() : scanImageFolder;
        if (!outputFolder.exists() && !outputFolder.mkdirs()) {
            return null;
        }
        // Locale.US keeps the digits ASCII whatever the device language.
        String baseName = "Scan_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File pdf = new File(outputFolder, baseName + ".pdf");
        // Appends _1, _2 and so on until a name is free, so an existing PDF made in the same
        // second is never overwritten.
        for (int i = 1; pdf.exists(); i++) {
            pdf = new File(outputFolder, baseName + "_" + i + ".pdf");
        }
        try {
            writePdf(images, pdf);
            return pdf.getAbsolutePath();
        } catch (IOException e) {
            // writePdf has closed its stream by now, so the partial file is removed and the caller
            // sees null.
            pdf.delete();
            return null;
        }
    }

    /**
     * A minimal PDF 1.4 file with one page per image, each image embedded as JPEG data
     * (DCTDecode) and filling its page.
     */
    private static void writePdf(List<File> images, File pdf) throws IOException {
        int count = images.size();
        // Objects: 1 catalog, 2 page tree, then page, content and image for each page.
        long[] offsets = new long[3 + 3 * count];
        PdfOutput out = new PdfOutput(new BufferedOutputStream(new FileOutputStream(pdf)));
        try {
            out.write(new byte[]{'%', 'P', 'D', 'F', '-', '1', '.', '4', '\n',
                    '%', (byte) 0xE2, (byte) 0xE3, (byte) 0xCF, (byte) 0xD3, '\n'});
            // Each offset is taken just before its object is written, from the running byte count.
            offsets[1] = out.position;
            out.write("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
            offsets[2] = out.position;
            StringBuilder kids = new StringBuilder();
            for (int i = 0; i < count; i++) {
                // Page i is object 3 + 3i, so two pages give Kids [ 3 0 R 6 0 R ].
                kids.append(3 + 3 * i).append(" 0 R ");
            }
            out.write("2 0 obj\n<< /Type /Pages /Kids [ " + kids + "] /Count " + count + " >>\nendobj\n");

            for (int i = 0; i < count; i++) {
                int pageObject = 3 + 3 * i;
                // One whole image is held in memory at a time.
                byte[] jpeg = readJpeg(images.get(i));
                int[] info = jpegInfo(jpeg);
                // The bytes from readJpeg are parsed again; a failure here aborts the whole
                // document.
                if (info == null) {
                    throw new IOException("unreadable image " + images.get(i));
                }
                int width = info[0];
                int height = info[1];
                // Scales the height to the fixed page width, at least 1 point. Example: a 1200 by
                // 1600 image gives 595 × 1600 / 1200 = 793.3, rounded to 793.
                int pageHeight = Math.max(1, Math.round((float) PAGE_WIDTH * height / width));

                offsets[pageObject] = out.position;
                out.write(pageObject + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 "
                        + PAGE_WIDTH + " " + pageHeight + "] /Resources << /XObject << /Im0 "
                        + (pageObject + 2) + " 0 R >> >> /Contents " + (pageObject + 1)
                        + " 0 R >>\nendobj\n");

                // The matrix scales the image's unit square to page width by page height, so the
                // image fills the page.
                String content = "q\n" + PAGE_WIDTH + " 0 0 " + pageHeight + " 0 0 cm\n/Im0 Do\nQ\n";
                offsets[pageObject + 1] = out.position;
                // The content is pure ASCII, so its char count equals the byte count that /Length
                // needs.
                out.write((pageObject + 1) + " 0 obj\n<< /Length " + content.length()
                        + " >>\nstream\n" + content + "endstream\nendobj\n");

                offsets[pageObject + 2] = out.position;
                // Width and height are the JPEG's own pixel size; one component maps to gray, any
                // other count to RGB.
                out.write((pageObject + 2) + " 0 obj\n<< /Type /XObject /Subtype /Image /Width "
                        + width + " /Height " + height + " /ColorSpace "
                        + (info[2] == 1 ? "/DeviceGray" : "/DeviceRGB")
                        + " /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.length
                        + " >>\nstream\n");
                // The JPEG bytes go in unchanged; DCTDecode lets the viewer decode them, and
                // /Length is their exact count.
                out.write(jpeg);
                out.write("\nendstream\nendobj\n");
            }

            // The table starts here; startxref below must hold this byte offset.
            long xref = out.position;
            StringBuilder table = new StringBuilder();
            table.append("xref\n0 ").append(offsets.length).append('\n');
            // Object 0 is the fixed free-list head a cross-reference table starts with.
            table.append("0000000000 65535 f \n");
            for (int i = 1; i < offsets.length; i++) {
                // Each entry is exactly 20 bytes: a 10-digit offset, generation 0, the in-use flag
                // and a two-character line end.
                table.append(String.format(Locale.US, "%010d 00000 n \n", offsets[i]));
            }
            table.append("trailer\n<< /Size ").append(offsets.length).append(" /Root 1 0 R >>\n");
            table.append("startxref\n").append(xref).append("\n%%EOF\n");
            out.write(table.toString());
        } finally {
            // Closing the buffered stream flushes it; in finally so the file is released even when
            // a page fails.
            out.stream.close();
        }
    }

    /**
     * The file's bytes if it is a baseline or progressive JPEG with one or three components;
     * anything else is decoded and compressed again as JPEG.
     */
    private static byte[] readJpeg(File file) throws IOException {
        byte[] data = readFile(file);
        int[] info = jpegInfo(data);
        // Only these component counts match the gray and RGB color spaces writePdf declares; other
        // JPEGs and other formats such as PNG are re-encoded.
        if (info != null && (info[2] == 1 || info[2] == 3)) {
            return data;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            throw new IOException("not an image: " + file);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 90 of 100; the full decoded bitmap is recycled right after to free its pixels.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        bitmap.recycle();
        return jpeg.toByteArray();
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // Pre-sizes the buffer to the file length, at least 1 KB, to avoid regrowth.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) Math.max(1024, file.length()));
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Width, height and component count from a JPEG's start-of-frame segment, or null. */
    private static int[] jpegInfo(byte[] d) {
        // The data must start with the JPEG start-of-image marker.
        if (d.length < 4 || (d[0] & 0xff) != 0xFF || (d[1] & 0xff) != 0xD8) {
            return null;
        }
        int i = 2;
        // The bound keeps every read up to a frame's component byte inside the array.
        while (i + 9 < d.length) {
            if ((d[i] & 0xff) != 0xFF) {
                return null;
            }
            int marker = d[i + 1] & 0xff;
            // Extra fill bytes before a marker are skipped one at a time.
            if (marker == 0xFF) {
                i++;
                continue;
            }
            // Standalone markers carry no length field, so only their two marker bytes are
            // skipped.
            if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD8)) {
                i += 2;
                continue;
            }
            // Reaching end of image or start of scan means no frame header came first.
            if (marker == 0xD9 || marker == 0xDA) {
                return null;
            }
            // The segment length is big-endian and counts its own two bytes but not the marker,
            // hence the 2 + length step below.
            int length = ((d[i + 2] & 0xff) << 8) | (d[i + 3] & 0xff);
            boolean startOfFrame = marker >= 0xC0 && marker <= 0xCF
                    && marker != 0xC4 && marker != 0xC8 && marker != 0xCC;
            if (startOfFrame) {
                // After the marker and length come one precision byte, then height before width,
                // then the component count.
                int height = ((d[i + 5] & 0xff) << 8) | (d[i + 6] & 0xff);
                int width = ((d[i + 7] & 0xff) << 8) | (d[i + 8] & 0xff);
                int components = d[i + 9] & 0xff;
                return width > 0 && height > 0 ? new int[]{width, height, components} : null;
            }
            i += 2 + length;
        }
        return null;
    }

    /** An output stream that keeps count of the bytes written, for the PDF's cross-reference table. */
    private static final class PdfOutput {
        final OutputStream stream;
        /**
         * Total bytes passed through write so far; every byte of the PDF must go through this
         * class or the offsets drift.
         */
        long position;

        PdfOutput(OutputStream stream) {
            this.stream = stream;
        }

        void write(byte[] bytes) throws IOException {
            stream.write(bytes);
            position += bytes.length;
        }

        void write(String text) throws IOException {
            // US-ASCII gives one byte per char, so string lengths used for /Length stay exact.
            write(text.getBytes("US-ASCII"));
        }
    }
}
