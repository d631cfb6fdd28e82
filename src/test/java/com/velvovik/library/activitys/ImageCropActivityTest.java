/*
 * Runs the crop screen on a 1200x900 PNG that has been placed in the shared ImageDataManager
 * selection. It presses the OK menu item and waits for the screen to finish. It then checks the
 * result code and that exactly one path comes back. That path must name a new file, not the
 * source, whose decoded size equals the manager's output width and height.
 */
package com.velvovik.library.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velvovik.library.R;
import com.velvovik.library.data.ImageItem;
import com.velvovik.library.imagepicker.ImageDataManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ImageCropActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void okSavesTheFrameAtTheOutputSizeAndReturnsItsPath() throws Exception {
        // As the picker leaves it in single mode: the tapped image is the only selection.
        File source = Screens.writeImage(tmp.newFile("photo.png"), 1200, 900, Bitmap.CompressFormat.PNG);
        ImageItem item = new ImageItem();
        item.path = source.getPath();
        ImageDataManager manager = ImageDataManager.getInstance();
        // The manager comes from getInstance rather than being built here, so a selection left by
        // an earlier test could leak in; clearing first makes this item the only one the crop
        // screen can read.
        manager.clearSelected();
        manager.addSelectedImageItem(0, item, true);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageCropActivity.class);
        ImageCropActivity activity = Robolectric.buildActivity(ImageCropActivity.class, intent).setup().get();
        shadowOf(activity).clickMenuItem(R.id.btn_menu_ok);
        // The result is read only once the activity is finishing; idleUntil keeps running the main
        // looper so work posted back to it can complete, and fails after ten seconds.
        Screens.idleUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<String> paths = shadowOf(activity).getResultIntent().getStringArrayListExtra("extra_selected_img_path_list");
        assertEquals(1, paths.size());
        File cropped = new File(paths.get(0));
        assertNotEquals(source, cropped);
        assertTrue(cropped.isFile());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and allocates
        // no pixels, which is all the size check needs.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cropped.getPath(), bounds);
        // Comparing "WxH" strings makes a failure show both dimensions at once, e.g. an expected
        // size against a 1200x900 copy of the source.
        assertEquals(manager.getOutputWidth() + "x" + manager.getOutputHeight(), bounds.outWidth + "x" + bounds.outHeight);
    }
}
