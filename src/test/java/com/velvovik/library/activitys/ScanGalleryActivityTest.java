/*
 * Builds the gallery over a temporary scanImage folder that holds two kept JPEG pages, with
 * ScanDataManager pointed at it. A long press on the first page opens a dialog. Cancelling keeps
 * both files. Confirming deletes only that page's file, leaves one cell in the grid, and keeps
 * Done enabled.
 */
package com.velvovik.library.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.GridView;

import com.scanlibrary.ScanDataManager;
import com.velvovik.library.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The kept pages of a scan, as ImageScannerActivity's "Done" shows them. */
@RunWith(RobolectricTestRunner.class)
public class ScanGalleryActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aLongPressedPageIsDeletedOnlyOnceConfirmed() throws Exception {
        File scanImage = tmp.newFolder("scanImage");
        File pdf = new File(scanImage, "pdf");
        // The pages are named by timestamp; the first grid cell turns out to be the earlier one,
        // since deleting cell 0 leaves 20240101_100500_000.jpg.
        Screens.writeImage(new File(pdf, "20240101_100000_000.jpg"), 60, 80, Bitmap.CompressFormat.JPEG);
        Screens.writeImage(new File(pdf, "20240101_100500_000.jpg"), 60, 80, Bitmap.CompressFormat.JPEG);
        ScanDataManager manager = ScanDataManager.getInstance();
        manager.clear();
        // The gallery reads its folders from the manager, not from the intent, so both paths are
        // set before the activity is built; the crop folder is never created.
        manager.setScanImagePath(scanImage.getPath());
        manager.setCropPath(scanImage.getPath() + "/crop");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanGalleryActivity.class);
        ScanGalleryActivity activity = Robolectric.buildActivity(ScanGalleryActivity.class, intent).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.scan_gallery_gv);
        assertEquals(2, grid.getCount());

        // The long-click listener is called directly with position 0; it opens the confirm dialog
        // instead of deleting at once.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets any work posted by the button run before the files are counted, so the count
        // of two shows that cancelling deleted nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pdf.list().length);

        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{"20240101_100500_000.jpg"}, pdf.list());
        assertEquals(1, grid.getCount());
        // With one page still left, Done stays enabled.
        assertTrue(activity.findViewById(R.id.scan_gallery_done_tv).isEnabled());
    }
}
