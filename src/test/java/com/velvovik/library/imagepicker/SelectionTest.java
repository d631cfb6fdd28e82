/*
 * Drives the image picker's selection through the grid adapter's check boxes and directly through
 * ImageDataManager. It checks the select limit, the toast shown when that limit is hit, and how
 * the selected list treats duplicates, nulls and removal by path. Each tap builds a cell with
 * getView and clicks its check box, and the test then reads the manager's list back.
 */
package com.velvovik.library.imagepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.velvovik.library.R;
import com.velvovik.library.adapter.ImageGridAdapter;
import com.velvovik.library.data.ImageItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** The picker's selection: the grid's check boxes against the select limit, and the shared list. */
@RunWith(RobolectricTestRunner.class)
public class SelectionTest {
    /**
     * Obtained through getInstance rather than built per test, so setUp resets its selection and
     * mode before each test.
     */
    private final ImageDataManager manager = ImageDataManager.getInstance();
    private Activity activity;
    private ImageGridAdapter adapter;

    private static ImageItem item(String path) {
        ImageItem item = new ImageItem();
        item.path = path;
        return item;
    }

    @Before
    public void setUp() {
        manager.clearSelected();
        manager.setMultiMode(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Three images at positions 0 to 2, each a fresh ImageItem known only by its path.
        adapter = new ImageGridAdapter(activity, new ArrayList<>(Arrays.asList(item("/a.jpg"), item("/b.jpg"), item("/c.jpg"))));
    }

    /** Taps the check box of the cell at position, as the user does. */
    private CheckBox check(int position) {
        View cell = adapter.getView(position, null, new FrameLayout(activity));
        CheckBox box = (CheckBox) cell.findViewById(R.id.imagepicker_item_grid_add_cb);
        box.performClick();
        return box;
    }

    @Test
    public void atTheLimitANewCheckIsUndoneButAnUncheckStillWorks() {
        manager.setSelectLimit(2);
        check(0);
        check(1);
        CheckBox third = check(2);

        assertFalse(third.isChecked());
        // The expected lists use new ImageItem objects, so these comparisons rely on ImageItem
        // equality matching by path.
        assertEquals(Arrays.asList(item("/a.jpg"), item("/b.jpg")), manager.getSelectedImages());
        // The limit reaches the message as the string "2", not as a number.
        assertEquals(activity.getString(R.string.select_limit, "2"), ShadowToast.getTextOfLatestToast());

        // Unchecking /a.jpg while at the limit still removes it, leaving one of the two slots
        // used.
        check(0);
        assertEquals(Arrays.asList(item("/b.jpg")), manager.getSelectedImages());
    }

    @Test
    public void aLimitOfZeroMeansNoLimit() {
        manager.setSelectLimit(0);
        check(0);
        check(1);
        assertTrue(check(2).isChecked());
        assertEquals(3, manager.getSelectedImages().size());
    }

    @Test
    public void theSelectionHoldsEachPathOnceAndDropsItByPath() {
        manager.addSelectedImageItem(0, item("/a.jpg"), true);
        // The same path at another position is not added again.
        manager.addSelectedImageItem(5, item("/a.jpg"), true);
        manager.addSelectedImageItem(1, item("/b.jpg"), true);
        // A null item is ignored.
        manager.addSelectedImageItem(0, null, true);
        assertEquals(Arrays.asList(item("/a.jpg"), item("/b.jpg")), manager.getSelectedImages());

        // Another object for the same file, at another position, removes it.
        manager.addSelectedImageItem(9, item("/a.jpg"), false);
        assertEquals(Arrays.asList(item("/b.jpg")), manager.getSelectedImages());
    }
}
