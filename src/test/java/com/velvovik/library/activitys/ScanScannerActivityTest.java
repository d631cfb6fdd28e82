/*
 * Drives the corner editor on a 400x300 shot that is set as the current ScanDataManager document
 * without any crop. It waits for the four proposed corners and drags the top-right one down by 60
 * shot pixels. After confirming, it waits for the preview to start and checks the stored document.
 * The current document must be a new one with the same origin, a crop path under crop/ with the
 * shot's name, the dragged corner, and a crop sized from the quad's edges.
 */
package com.velvovik.library.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.scanlibrary.ScanDataManager;
import com.scanlibrary.model.ScannedDocument;
import com.scanlibrary.view.PolygonView;
import com.velvovik.library.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;

/** The corner editor as ScanPreviewActivity's "edit" opens it, on a 400x300 shot. */
@RunWith(RobolectricTestRunner.class)
public class ScanScannerActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sends a single-pointer event whose down time and event time are both now, with no meta
     * state; a drag needs DOWN, MOVE and UP in turn.
     */
    private static void touch(PolygonView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void aSkewedQuadIsStraightenedIntoANewCropAndPreviewed() throws Exception {
        // As ImageScannerActivity leaves a shot in which it found no page.
        File scanImage = tmp.newFolder("scanImage");
        File shot = Screens.writeImage(new File(scanImage, "origin/20240101_100000_000.jpg"), 400, 300, Bitmap.CompressFormat.JPEG);
        ScanDataManager manager = ScanDataManager.getInstance();
        manager.clear();
        manager.setScanImagePath(scanImage.getPath());
        manager.setCropPath(scanImage.getPath() + "/crop");
        ScannedDocument document = new ScannedDocument();
        document.originPath = shot.getPath();
        manager.setCurrentDocument(document);
        manager.addDocument(document);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanScannerActivity.class);
        ScanScannerActivity activity = Robolectric.buildActivity(ScanScannerActivity.class, intent).setup().get();
        PolygonView polygon = (PolygonView) activity.findViewById(R.id.polygonView);
        // The corners arrive later than setup, so the main looper runs until the polygon holds all
        // four.
        Screens.idleUntil(() -> polygon.getPoints().size() == 4);

        // The whole shot is proposed; the user drags its top-right corner down by a fifth.
        ImageView shown = (ImageView) activity.findViewById(R.id.sourceImageView);
        // Shot pixels per view pixel; the check on x below shows the proposed top-right corner
        // sits at the view's right edge, i.e. the whole shot is proposed.
        float scale = 400f / shown.getWidth();
        PointF topRight = polygon.getPoints().get(1);
        assertEquals(shown.getWidth(), topRight.x, 0.5f);
        // 60 shot pixels turned into view pixels; e.g. for an 800-wide view, scale is 0.5 and drop
        // is 120.
        float drop = 60 / scale;
        touch(polygon, MotionEvent.ACTION_DOWN, topRight.x, topRight.y);
        touch(polygon, MotionEvent.ACTION_MOVE, topRight.x, topRight.y + drop);
        touch(polygon, MotionEvent.ACTION_UP, topRight.x, topRight.y + drop);

        activity.findViewById(R.id.scan_confirm_iv).performClick();
        Screens.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ScanPreviewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ScannedDocument cropped = manager.getCurrentDocument();
        // Confirming replaces the current document with a new object instead of changing the one
        // the test added.
        assertNotEquals(document, cropped);
        assertEquals(shot.getPath(), cropped.originPath);
        assertEquals(new File(scanImage, "crop/" + shot.getName()).getPath(), cropped.cropPath);
        Map<Integer, PointF> corners = cropped.getPoints();
        // Corners are kept in view coordinates, so the stored top-right y equals the dragged
        // position, not 60.
        assertEquals(topRight.y + drop, corners.get(1).y, 0.5f);
        // Top edge from (0, 0) to (400, 60) in the shot, right edge 240 high, left 300: the page
        // is as wide as its longer horizontal edge and as high as its longer vertical one.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cropped.cropPath, bounds);
        assertTrue(new File(cropped.cropPath).isFile());
        // The top edge is hypot(400, 60) = sqrt(163600), about 404.47, which rounds to 404; the
        // left edge is 300. The expected size is therefore 404x300.
        assertEquals(Math.round(Math.hypot(400, 60)) + "x300", bounds.outWidth + "x" + bounds.outHeight);
    }
}
