/*
 * Exercises the document scanner with a shadowed back camera whose takePicture hands over a
 * generated JPEG of a page. One test brings the preview surface up, takes a shot, and expects the
 * preview screen to start with request code 100 after an origin image and a crop image are written
 * under the same name. Another starts with a page already kept, presses the finish button and
 * expects the gallery with code 103. A third shows that the surface stays hidden until the camera
 * permission is granted. The helpers openForResult and returnPdf play the system's part: they open
 * the started screen with the scanner as its caller, wait for it to finish, check the single-page
 * PDF, and hand its result back to the scanner, which must return a file Uri.
 */
package com.velvovik.library.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.scanlibrary.ScanDataManager;
import com.velvovik.library.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The document scanner as FileListFragment2 opens it, with the preview and gallery it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImageScannerActivityTest.PhotoCamera.class)
public class ImageScannerActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A back camera whose shutter delivers a JPEG of a white page on a dark desk. */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        /**
         * Robolectric injects the Camera this shadow is attached to, which is passed to the JPEG
         * callback just as the platform passes the camera taking the picture.
         */
        @RealObject
        Camera camera;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // A 400x300 dark grey picture with a white block from x 100 to 299 and y 60 to 239, a
            // 200x180 page whose edges stand out sharply against the desk.
            Bitmap desk = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            desk.eraseColor(0xff202020);
            for (int x = 100; x < 300; x++) {
                for (int y = 60; y < 240; y++) {
                    desk.setPixel(x, y, 0xffffffff);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            desk.compress(Bitmap.CompressFormat.JPEG, 95, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    private String root;

    @Before
    public void setUp() {
        // ScanDataManager is reached through getInstance, so documents from an earlier test are
        // cleared before each scan starts.
        ScanDataManager.getInstance().clear();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Registers camera id 0 as a back camera, so the scanner has one to open.
        ShadowCamera.addCameraInfo(0, back);
        // Each test scans into its own temporary root; the tests below expect scanImage/origin,
        // scanImage/crop and scanImage/pdf beneath it, and the PDF in the root itself.
        root = tmp.getRoot().getPath() + "/scan/";
    }

    private ImageScannerActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageScannerActivity.class);
        intent.putStringArrayListExtra("extra_scan_filename_list", new ArrayList<>(Arrays.asList("a.pdf")));
        intent.putExtra("extra_root_path", root);
        return Robolectric.buildActivity(ImageScannerActivity.class, intent).setup().get();
    }

    /** Opens a screen that the scanner started for a result, as Android would. */
    private static <T extends Activity> T openForResult(Class<T> type, Activity caller, ShadowActivity.IntentForResult started) {
        ActivityController<T> controller = Robolectric.buildActivity(type, started.intent);
        // The calling activity is set before setup runs onCreate, so getCallingActivity already
        // returns the scanner while the screen starts up.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(caller, caller.getClass()));
        return controller.setup().get();
    }

    /** The screen's PDF, handed back to the scanner: what the scanner returns to its caller. */
    private static File returnPdf(ImageScannerActivity scanner, ShadowActivity.IntentForResult started, Activity screen) throws Exception {
        // The PDF is only complete once the screen is finishing, so the main looper runs until
        // then, failing after ten seconds.
        Screens.idleUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        File pdf = new File(shadowOf(screen).getResultIntent().getStringExtra("scannedResult"));
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        assertEquals("%PDF", new String(bytes, 0, 4, StandardCharsets.US_ASCII));
        // ISO-8859-1 turns each byte into one character, so the search works on a binary file;
        // "/Count 1 " in the page tree means the PDF has exactly one page.
        assertTrue(new String(bytes, StandardCharsets.ISO_8859_1).contains("/Count 1 "));

        shadowOf(scanner).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The screen returns a path string, but the scanner hands its own caller a file Uri for
        // the same PDF.
        assertEquals(Uri.fromFile(pdf), shadowOf(scanner).getResultIntent().getExtras().get("scannedResult"));
        return pdf;
    }

    @Test
    public void aShotIsPreviewedAndItsDonePdfComesBackAsAFileUri() throws Exception {
        // The permission is granted before the scanner opens, so the surface view is shown from
        // the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ImageScannerActivity scanner = open();
        SurfaceView surface = (SurfaceView) scanner.findViewById(R.id.activity_scan_surfaceview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Robolectric's holder never creates a surface by itself; running surfaceCreated on every
        // callback and then a 480x640 change plays the part of a surface becoming ready, and the
        // scanner needs that to start the camera.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, 480, 640);

        scanner.findViewById(R.id.activity_scan_camera).performClick();
        // peek leaves the entry in place, so the next line can still take it once the shot has
        // been handled and the preview has been started.
        Screens.idleUntil(() -> shadowOf(scanner).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(ScanPreviewActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(100, started.requestCode);
        // The whole picture and the page found in it, under one name.
        String[] origin = new File(root, "scanImage/origin").list();
        assertEquals(1, origin.length);
        // The crop folder lists the same single name as origin: the page found in a shot is stored
        // under the shot's name.
        assertArrayEquals(origin, new File(root, "scanImage/crop").list());

        ScanPreviewActivity preview = openForResult(ScanPreviewActivity.class, scanner, started);
        preview.findViewById(R.id.scan_preview_done_tv).performClick();
        File pdf = returnPdf(scanner, started, preview);
        // Canonical files are compared so that a relative or symlinked form of the root still
        // counts as the same folder.
        assertEquals(new File(root).getCanonicalFile(), pdf.getParentFile().getCanonicalFile());
    }

    @Test
    public void doneOpensTheKeptPagesAndTheirPdfComesBackAsAFileUri() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A JPEG already in scanImage/pdf counts as a kept page when the scanner opens, so the
        // finish button shows a count of 1.
        Screens.writeImage(new File(root, "scanImage/pdf/20240101_100000_000.jpg"), 60, 80, Bitmap.CompressFormat.JPEG);
        ImageScannerActivity scanner = open();
        TextView finish = (TextView) scanner.findViewById(R.id.activity_scan_finish_tv);
        assertEquals(scanner.getString(R.string.complete, "1"), finish.getText().toString());

        finish.performClick();
        ShadowActivity.IntentForResult started = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(ScanGalleryActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(103, started.requestCode);
        ScanGalleryActivity gallery = openForResult(ScanGalleryActivity.class, scanner, started);
        gallery.findViewById(R.id.scan_gallery_done_tv).performClick();
        returnPdf(scanner, started, gallery);
    }

    @Test
    public void theCameraShowsOnlyOnceItsPermissionIsGranted() {
        // No permission is granted in this test, so the scanner keeps the surface hidden and asks
        // for CAMERA alone.
        ImageScannerActivity scanner = open();
        View surface = scanner.findViewById(R.id.activity_scan_surfaceview);
        assertEquals(View.GONE, surface.getVisibility());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(scanner).getLastRequestedPermission().requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The grant is delivered with request code 11, as Android would after its dialog; the
        // surface turning visible shows the scanner acts on that code.
        scanner.onRequestPermissionsResult(11, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, surface.getVisibility());
    }
}
