package com.velvovik.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.activitys.PreviewActivity;
import com.velvovik.cloud.util.CloudApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    /** The picture a shown image view of the screen holds, or null. */
    private static Bitmap shownBitmap(View view) {
        if (view instanceof ImageView && view.isShown() && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        }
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
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        FileListActivity files = companyDocsWith("Photo.png", png.toByteArray());

        AppDriver.tap(files.getWindow().getDecorView(), "Welcome.txt");
        PreviewActivity text = AppDriver.follow(files, PreviewActivity.class);
        AppDriver.idleUntil(() -> AppDriver.shownText(text.getWindow().getDecorView())
                .contains("Welcome to the Company Docs library."));
        text.finish();

        AppDriver.tap(files.getWindow().getDecorView(), "Photo.png");
        PreviewActivity picture = AppDriver.follow(files, PreviewActivity.class);
        Bitmap[] shown = new Bitmap[1];
        AppDriver.idleUntil(() -> (shown[0] = shownBitmap(picture.getWindow().getDecorView())) != null);
        assertEquals(48, shown[0].getWidth());
        assertEquals(32, shown[0].getHeight());
    }

    @Test
    public void saveToDownloadsFromTheMoreTabSavesAFileOnTheFirstTry() throws Exception {
        MainViewActivity main = LibraryFilesTest.signIn();
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/Welcome.txt");
        saved.delete();

        AppDriver.tap(main.getWindow().getDecorView(), "Company Docs");
        FileListActivity files = AppDriver.follow(main, FileListActivity.class);
        AppDriver.tap(files.getWindow().getDecorView(), "Welcome.txt");
        PreviewActivity preview = AppDriver.follow(files, PreviewActivity.class);
        AppDriver.idleUntil(() -> preview.findViewById(R.id.file_detail_more_ll) != null);
        preview.findViewById(R.id.file_detail_more_ll).performClick();
        AppDriver.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), preview.getString(R.string.menu_title_save_to_downloads));
        String done = preview.getString(R.string.toast_add_to_download_file_success);
        AppDriver.idleUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).startsWith("Welcome to the Company Docs library."));
    }

    @Test
    public void aPdfShowsAThumbnailForEachPageAtItsSizeAndTurnsToItsPages() throws Exception {
        FileListActivity files = companyDocsWith("Minutes.pdf", pdf("0 0 612 792", "0 0 842 595"));
        AppDriver.tap(files.getWindow().getDecorView(), "Minutes.pdf");
        PreviewActivity preview = AppDriver.follow(files, PreviewActivity.class);

        ViewGroup thumbnails = (ViewGroup) preview.findViewById(R.id.preview_thumb_ll);
        AppDriver.idleUntil(() -> thumbnails.getChildCount() == 2);
        Bitmap portrait = ((BitmapDrawable) ((ImageView) thumbnails.getChildAt(0)).getDrawable()).getBitmap();
        Bitmap landscape = ((BitmapDrawable) ((ImageView) thumbnails.getChildAt(1)).getDrawable()).getBitmap();
        assertEquals(792f / 612, portrait.getHeight() / (float) portrait.getWidth(), 0.05);
        assertEquals(595f / 842, landscape.getHeight() / (float) landscape.getWidth(), 0.05);
        assertEquals(Color.WHITE, portrait.getPixel(portrait.getWidth() / 2, portrait.getHeight() / 2));

        ViewPager pages = find(preview.getWindow().getDecorView(), ViewPager.class);
        assertEquals(2, pages.getAdapter().getCount());
        pages.setCurrentItem(1);
        AppDriver.idleUntil(() -> "2/2".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aNoteOpensItsPageInThePreview() throws Exception {
        ByteArrayOutputStream note = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(note)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html><body><p>Minutes of Monday</p></body></html>".getBytes(StandardCharsets.UTF_8));
        }
        FileListActivity files = companyDocsWith("Monday.gknote", note.toByteArray());
        AppDriver.tap(files.getWindow().getDecorView(), "Monday.gknote");
        PreviewActivity preview = AppDriver.follow(files, PreviewActivity.class);

        WebView page = (WebView) LibraryFilesTest.await(() -> preview.findViewById(R.id.webview));
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Minutes of Monday"));
        assertEquals("Monday.gknote", String.valueOf(preview.getTitle()));
    }

    /**
     * Signs alice in, puts the file into Company Docs' root as another client of hers would, and
     * opens the library from the Libraries tab.
     */
    private static FileListActivity companyDocsWith(String name, byte[] bytes) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity start = StartApp.launch(app);
        AppDriver.pointAtServer(start);
        MainViewActivity main = AppDriver.signIn(app, start, "alice", "alice123");
        // Once the libraries are listed, the app's start-up requests, which may renew the token, are done.
        AppDriver.idleUntil(() -> AppDriver.shownText(main.getWindow().getDecorView()).contains("Company Docs"));
        HttpURLConnection put = (HttpURLConnection) new URL("http://" + DriveServer.host() + "/upload?mount_id=125&fullpath="
                + name + "&token=" + CloudApi.getInstance().getToken()).openConnection();
        put.setDoOutput(true);
        put.getOutputStream().write(bytes);
        assertEquals(200, put.getResponseCode());
        AppDriver.tap(main.getWindow().getDecorView(), "Company Docs");
        return AppDriver.follow(main, FileListActivity.class);
    }

    /** A small PDF whose pages have these media boxes ("0 0 612 792": US Letter). */
    private static byte[] pdf(String... boxes) {
        List<String> objects = new ArrayList<>(List.of("<< /Type /Catalog /Pages 2 0 R >>", ""));
        StringBuilder kids = new StringBuilder();
        for (String box : boxes) {
            kids.append(objects.size() + 1).append(" 0 R ");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [" + box + "] >>");
        }
        objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + boxes.length + " >>");
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", out.length()));
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        out.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(out.length()).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The first view of this type under view, or null. */
    private static <T extends View> T find(View view, Class<T> type) {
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
