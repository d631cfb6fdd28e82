/*
 * Tests the file preview screen under Robolectric: plain text, a PNG picture, saving to the
 * device's Download folder, PDF thumbnails that turn pages, and notes stored as zip archives
 * holding an index.html page. Most tests go through companyDocsWith, which signs in, uploads the
 * test file to the server and returns the opened file list, from which a tap opens the preview.
 * openPdf builds a blank PDF in memory and waits until its thumbnail strip is laid out.
 * tapThumbnail then sends a finger tap and reads the page from the ViewPager. shownBitmap and find
 * search the view tree depth first and return the first match.
 */
package com.velvovik.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.activitys.PreviewActivity;
import com.velvovik.cloud.util.CloudApi;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    /** The picture a shown image view of the screen holds, or null. */
    private static Bitmap shownBitmap(View view) {
        // isShown is false if this view or any ancestor is hidden, so only a picture the user
        // could see counts.
        if (view instanceof ImageView && view.isShown() && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        }
        // The loop condition tests instanceof on each pass, so a leaf view runs it zero times;
        // children are searched in index order and the first match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Bitmap found = shownBitmap(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aTextFileAndAPictureOfTheLibraryOpenInThePreview() throws Exception {
        // A 48x32 picture in the library's root.
        BufferedImage image = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
        // The image is encoded to real PNG bytes in memory, so the preview has to decode an actual
        // file.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        FileListActivity files = companyDocsWith("Photo.png", png.toByteArray());

        AppDriver.tap(files.getWindow().getDecorView(), "Welcome.txt");
        PreviewActivity text = AppDriver.follow(files, PreviewActivity.class);
        AppDriver.idleUntil(() -> AppDriver.shownText(text.getWindow().getDecorView())
                .contains("Welcome to the Company Docs library."));
        // Ends the text preview before the picture is opened from the same file list.
        text.finish();

        AppDriver.tap(files.getWindow().getDecorView(), "Photo.png");
        PreviewActivity picture = AppDriver.follow(files, PreviewActivity.class);
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // keep the bitmap it finds while polling.
        Bitmap[] shown = new Bitmap[1];
        AppDriver.idleUntil(() -> (shown[0] = shownBitmap(picture.getWindow().getDecorView())) != null);
        // 48 by 32 matches the encoded image, so the bitmap on screen was decoded at full size.
        assertEquals(48, shown[0].getWidth());
        assertEquals(32, shown[0].getHeight());
    }

    @Test
    public void saveToDownloadsFromTheMoreTabSavesAFileOnTheFirstTry() throws Exception {
        MainViewActivity main = LibraryFilesTest.signIn();
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/Welcome.txt");
        // Removes any copy from an earlier run, so the read below passes only if this run wrote
        // the file; delete's result is ignored when there is nothing to remove.
        saved.delete();

        AppDriver.tap(main.getWindow().getDecorView(), "Company Docs");
        FileListActivity files = AppDriver.follow(main, FileListActivity.class);
        AppDriver.tap(files.getWindow().getDecorView(), "Welcome.txt");
        PreviewActivity preview = AppDriver.follow(files, PreviewActivity.class);
        AppDriver.idleUntil(() -> preview.findViewById(R.id.file_detail_more_ll) != null);
        preview.findViewById(R.id.file_detail_more_ll).performClick();
        // The More button opens a dialog; its save entry is found by its label.
        AppDriver.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), preview.getString(R.string.menu_title_save_to_downloads));
        String done = preview.getString(R.string.toast_add_to_download_file_success);
        // The success toast marks the end of the save; the file is read only after it appears.
        AppDriver.idleUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).startsWith("Welcome to the Company Docs library."));
    }

    @Test
    public void aPdfShowsAThumbnailForEachPageAndTurnsToThePageWhoseThumbnailIsTapped() throws Exception {
        PreviewActivity preview = openPdf(4);
        // Four pages give four thumbnails.
        assertEquals(4, ((ViewGroup) preview.findViewById(R.id.preview_thumb_ll)).getChildCount());
        // Index 2 is the third thumbnail, so the pager goes to item 2, returned as page 3.
        assertEquals(3, tapThumbnail(preview, 2));
        assertEquals("3/4", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPdfOfTwelvePagesOpensOnThePageWhoseThumbnailIsTapped() throws Exception {
        PreviewActivity preview = openPdf(12);
        // Twelve pages give only ten thumbnails in the strip.
        assertEquals(10, ((ViewGroup) preview.findViewById(R.id.preview_thumb_ll)).getChildCount());
        // Index 9, the tenth and last thumbnail, leads to page 12 of 12.
        assertEquals(12, tapThumbnail(preview, 9));
        assertEquals("12/12", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNoteOpensItsPageInThePreview() throws Exception {
        FileListActivity files = companyDocsWith("Monday.gknote", mondayNote());
        AppDriver.tap(files.getWindow().getDecorView(), "Monday.gknote");
        PreviewActivity preview = AppDriver.follow(files, PreviewActivity.class);

        WebView page = (WebView) LibraryFilesTest.await(() -> preview.findViewById(R.id.webview));
        // The HTML last given to loadDataWithBaseURL holds the note's text, so index.html was read
        // out of the archive.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Minutes of Monday"));
        // The screen's title is the note's file name.
        assertEquals("Monday.gknote", String.valueOf(preview.getTitle()));
    }

    @Test
    public void aNoteThatIsNotAnArchiveDoesNotShowThePageOfTheNoteOpenedBefore() throws Exception {
        // Broken.gknote, plain text, is put into Company Docs first, as another client of alice's would.
        DriveServer.upload(125, "Broken.gknote", "not a zip archive".getBytes(StandardCharsets.UTF_8), AppDriver.serverToken("alice", "alice123"));
        // Monday's note is opened first, so its page exists to be left over.
        FileListActivity files = companyDocsWith("Monday.gknote", mondayNote());
        AppDriver.tap(files.getWindow().getDecorView(), "Monday.gknote");
        PreviewActivity monday = AppDriver.follow(files, PreviewActivity.class);
        // The web view appearing shows that Monday's page was loaded before the broken note is
        // opened.
        LibraryFilesTest.await(() -> monday.findViewById(R.id.webview));
        monday.finish();

        AppDriver.tap(files.getWindow().getDecorView(), "Broken.gknote");
        PreviewActivity broken = AppDriver.follow(files, PreviewActivity.class);
        // Once downloaded, the note's conversion starts behind a loading view, on AsyncTask's serial
        // executor: a task queued after it runs once it is done, and its result then reaches the screen.
        AppDriver.idleUntil(() -> broken.findViewById(R.id.loading_view_progress_tv) != null
                || broken.findViewById(R.id.webview) != null);
        // The serial executor runs tasks in order, so this countdown runs only after the queued
        // conversion ends; the wait gives up after 30 seconds.
        CountDownLatch converted = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(converted::countDown);
        assertTrue(converted.await(30, TimeUnit.SECONDS));
        // Runs what the conversion posted to the main thread, so its result is on screen before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("Monday's page is shown for Broken.gknote", broken.findViewById(R.id.webview));
    }

    /**
     * Signs alice in, puts the file into Company Docs' root as another client of hers would, and
     * opens the library from the Libraries tab.
     */
    /** A note as the app writes it: a zip archive holding the page as index.html. */
    private static byte[] mondayNote() throws Exception {
        ByteArrayOutputStream note = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the archive's central directory; the bytes are read
        // only after the try block, once the archive is complete.
        try (ZipOutputStream zip = new ZipOutputStream(note)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html><body><p>Minutes of Monday</p></body></html>".getBytes(StandardCharsets.UTF_8));
        }
        return note.toByteArray();
    }

    private static FileListActivity companyDocsWith(String name, byte[] bytes) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity start = StartApp.launch(app);
        AppDriver.pointAtServer(start);
        // Signs in through the app's own start and sign-in screens.
        MainViewActivity main = AppDriver.signIn(app, start, "alice", "alice123");
        // Once the libraries are listed, the app's start-up requests, which may renew the token, are done.
        AppDriver.idleUntil(() -> AppDriver.shownText(main.getWindow().getDecorView()).contains("Company Docs"));
        // The token is read only after the wait above, so the upload uses the one the app holds
        // once start-up is done.
        DriveServer.upload(125, name, bytes, CloudApi.getInstance().getToken());
        AppDriver.tap(main.getWindow().getDecorView(), "Company Docs");
        return AppDriver.follow(main, FileListActivity.class);
    }

    /** Puts a blank PDF of this many pages, as PDFBox writes it, into Company Docs and opens it. */
    private static PreviewActivity openPdf(int pages) throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // Each new PDPage is a blank page; try-with-resources closes the document after it is
        // saved into memory.
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                document.addPage(new PDPage());
            }
            document.save(pdf);
        }
        FileListActivity files = companyDocsWith("Minutes.pdf", pdf.toByteArray());
        AppDriver.tap(files.getWindow().getDecorView(), "Minutes.pdf");
        PreviewActivity preview = AppDriver.follow(files, PreviewActivity.class);
        ViewGroup strip = (ViewGroup) preview.findViewById(R.id.preview_thumb_ll);
        // tapThumbnail works out its x from each thumbnail's left edge and width, so it waits
        // until the last thumbnail has a nonzero width; with width 0 a tap would land on the left
        // edge.
        AppDriver.idleUntil(() -> strip.getChildCount() > 0 && strip.getChildAt(strip.getChildCount() - 1).getWidth() > 0);
        return preview;
    }

    /** Taps the strip's thumbnail at its middle, as a finger does; returns the page the reader shows (1 the first). */
    private static int tapThumbnail(PreviewActivity preview, int index) {
        ViewGroup strip = (ViewGroup) preview.findViewById(R.id.preview_thumb_ll);
        View thumbnail = strip.getChildAt(index);
        // The middle of the thumbnail in the strip's coordinates, e.g. left 200 and width 100 give
        // x = 250; y = 1 is just inside the strip's top edge.
        float x = thumbnail.getLeft() + thumbnail.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms later at the same point, with meta state 0, make a
        // tap rather than a drag.
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 1, 0));
        // Runs the click handling and page change that the tap posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The pager's item index starts at 0, so 1 is added to give the page number.
        return find(preview.getWindow().getDecorView(), ViewPager.class).getCurrentItem() + 1;
    }

    /** The first view of this type under view, or null. */
    private static <T extends View> T find(View view, Class<T> type) {
        // The view itself is checked before its children, so a match at the root is returned at
        // once.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
