package com.velvovik.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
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
        Application app = RuntimeEnvironment.getApplication();
        Activity start = StartApp.launch(app);
        AppDriver.pointAtServer(start);
        MainViewActivity main = AppDriver.signIn(app, start, "alice", "alice123");

        // A 48x32 picture in the library's root, put there as another client of alice would.
        BufferedImage image = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        HttpURLConnection put = (HttpURLConnection) new URL("http://" + DriveServer.host() + "/upload?mount_id=125&fullpath=Photo.png&token="
                + CloudApi.getInstance().getToken()).openConnection();
        put.setDoOutput(true);
        put.getOutputStream().write(png.toByteArray());
        assertEquals(200, put.getResponseCode());

        AppDriver.tap(main.getWindow().getDecorView(), "Company Docs");
        FileListActivity files = AppDriver.follow(main, FileListActivity.class);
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
}
