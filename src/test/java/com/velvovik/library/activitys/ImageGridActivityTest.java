/*
 * Drives the image grid picker against a MediaStore provider that serves rows from two static
 * lists of temp files: two images and one video. setUp registers that provider, writes the files,
 * fills the lists and configures the shared ImageDataManager for multi-select with camera, video
 * and original shown. Each test opens the grid, waits until every row has a laid-out cell, and
 * taps thumbnails. The tests check the result codes and extras for picked images, for a tapped
 * video and for a single pick that goes through cropping, as well as the preview screen started
 * for a selection.
 */
package com.velvovik.library.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.velvovik.library.R;
import com.velvovik.library.imagepicker.ImageDataManager;
import com.velvovik.library.imagepicker.ImagePickerOptions;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The picker as FileListFragment2 opens it, fed by a MediaStore provider that lists temp files. */
@RunWith(RobolectricTestRunner.class)
public class ImageGridActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Rows of the images and video tables: path, mime type, date added. */
    static final ArrayList<Object[]> images = new ArrayList<>();
    /**
     * Both lists are static because Robolectric creates the provider itself; this is the only way
     * the rows written in setUp reach its query method.
     */
    static final ArrayList<Object[]> videos = new ArrayList<>();

    /**
     * Every query gets an answer, and only the uri decides which list: a path containing "/video/"
     * gets the video rows, anything else the image rows. Selection, arguments and sort order are
     * ignored, so any ordering is the picker's own. Insert, update and delete change nothing.
     */
    public static class FakeMediaStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor takes the caller's projection as its columns but fills each row by
            // position as id, path, name, mime type, size and date added. MatrixCursor.addRow
            // throws unless the projection has exactly six columns, and the values land correctly
            // only if the picker asks for them in this order.
            MatrixCursor cursor = new MatrixCursor(projection);
            boolean video = uri.getPath().contains("/video/");
            ArrayList<Object[]> rows = video ? videos : images;
            for (int i = 0; i < rows.size(); i++) {
                Object[] row = rows.get(i);
                File file = new File((String) row[0]);
                // Ids run from 1 by list position and the size is read from the file on disk, so
                // the picker sees the real byte length of each temp file.
                cursor.addRow(new Object[]{i + 1, row[0], file.getName(), row[1], file.length(), row[2]});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private String older;
    private String newer;
    private String video;

    @Before
    public void setUp() throws Exception {
        // Registering under MediaStore.AUTHORITY routes the activity's media queries to
        // FakeMediaStore instead of the system provider.
        Robolectric.buildContentProvider(FakeMediaStore.class).create(MediaStore.AUTHORITY);
        older = Screens.writeImage(tmp.newFile("a.jpg"), 8, 8, Bitmap.CompressFormat.JPEG).getPath();
        newer = Screens.writeImage(tmp.newFile("b.png"), 8, 8, Bitmap.CompressFormat.PNG).getPath();
        // The "video" holds PNG bytes; only its mime type and its place in the videos list make
        // the picker treat it as a video.
        video = Screens.writeImage(tmp.newFile("c.mp4"), 8, 8, Bitmap.CompressFormat.PNG).getPath();
        // The static lists outlive each test, so without clearing them every test would add
        // another copy of the rows.
        images.clear();
        videos.clear();
        // The dates added (100, 200, 50) fix the grid order relied on below: b.png, then a.jpg,
        // then the video.
        images.add(new Object[]{older, "image/jpeg", 100L});
        images.add(new Object[]{newer, "image/png", 200L});
        videos.add(new Object[]{video, "video/mp4", 50L});
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO");

        // As FileListFragment2.openImagePicker sets it up.
        ImageDataManager manager = ImageDataManager.getInstance();
        manager.clearSelected();
        manager.setImageLoader(new ImagePickerOptions());
        manager.setMultiMode(true);
        manager.setShowCamera(true);
        manager.setShowVideo(true);
        manager.setSelectLimit(0);
        manager.setShowOriginal(true);
        manager.setCrop(false);
        manager.setSaveRectangle(false);
    }

    private ImageGridActivity open() {
        // Three cells: both images plus the video, because setUp turns showVideo on.
        return open(3);
    }

    private ImageGridActivity open(int items) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageGridActivity.class);
        intent.putExtra("extra_imagepikcer_accountid", 7);
        ImageGridActivity activity = Robolectric.buildActivity(ImageGridActivity.class, intent).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.imagepicker_grid_gv);
        // Both counts must match: tap reaches cells through getChildAt, which returns null for a
        // row the adapter has but the grid has not yet laid out.
        Screens.idleUntil(() -> grid.getAdapter().getCount() == items && grid.getChildCount() == items);
        return activity;
    }

    private static void tap(ImageGridActivity activity, int position) {
        GridView grid = (GridView) activity.findViewById(R.id.imagepicker_grid_gv);
        // The click goes to the thumbnail view inside the cell, not to the grid's item listener,
        // so this exercises the thumbnail's own click handling.
        grid.getChildAt(position).findViewById(R.id.imagepicker_item_grid_thumb_iv).performClick();
    }

    @Test
    public void pickedImagesComeBackWith1004AndTheirPathsInTheOrderPicked() {
        ImageGridActivity activity = open();
        // Sorted newest first: b.png (200), a.jpg (100), the video (50).
        tap(activity, 1);
        tap(activity, 0);
        shadowOf(activity).clickMenuItem(R.id.btn_menu_ok);

        assertEquals(1004, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Arrays.asList(older, newer), result.getStringArrayListExtra("extra_selected_img_path_list"));
        // The default passed is true, so a false here proves the extra was written, and written as
        // false.
        assertFalse(result.getBooleanExtra("extra_isOriginal", true));
    }

    @Test
    public void previewShowsTheSelectedImagesFullScreen() {
        ImageGridActivity activity = open();
        tap(activity, 1);
        tap(activity, 0);
        shadowOf(activity).clickMenuItem(R.id.imagepicker_menu_preview);

        Intent started = shadowOf(activity).getNextStartedActivity();
        // The preview is built from the intent the grid started, so it reads the selection exactly
        // as the grid handed it over.
        ImageSelectedPreviewActivity preview = Robolectric.buildActivity(ImageSelectedPreviewActivity.class, started).setup().get();
        ViewPager pager = (ViewPager) preview.findViewById(R.id.imagepicker_preview_viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        TextView count = (TextView) preview.getSupportActionBar().getCustomView().findViewById(R.id.imagepicker_toolbar_describe_tv);
        // Two pages are selected and the counter starts at the first one, so the counter shows
        // 1/2.
        assertEquals("1/2", count.getText().toString());
        pager.setCurrentItem(1);
        // A tap on the image after moving to the second page hides the toolbar; the screen is in
        // full-screen view from then on.
        preview.onImageTap();
        assertEquals(View.GONE, preview.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void aTappedVideoComesBackAtOnceWith1006() {
        ImageGridActivity activity = open();
        // Position 2 is the video, the oldest row at 50. A tap alone finishes the picker with 1006
        // and the video's path; no OK press is needed.
        tap(activity, 2);
        assertEquals(1006, shadowOf(activity).getResultCode());
        assertEquals(video, shadowOf(activity).getResultIntent().getStringExtra("extra_video_item"));
    }

    @Test
    public void inSingleModeWithCropATapGoesThroughTheCropAndItsFileComesBack() {
        // As SettingFragment.openImagePicker sets it up for the avatar.
        ImageDataManager manager = ImageDataManager.getInstance();
        // Single select with cropping on; turning video off leaves only the two images, hence
        // open(2).
        manager.setMultiSelect(false);
        manager.setCropEnabled(true);
        manager.setShowVideo(false);
        ImageGridActivity activity = open(2);
        tap(activity, 1);

        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        // While the crop screen is open, the selection holds just the tapped a.jpg and the grid
        // stays open, waiting for the crop result.
        assertEquals(1, manager.getSelectedImages().size());
        assertEquals(older, manager.getSelectedImages().get(0).path);
        assertFalse(activity.isFinishing());

        Intent cropped = new Intent().putExtra("extra_selected_img_path_list", new ArrayList<>(Arrays.asList("/cache/crop/IMG_1.jpg")));
        // The crop screen's result is delivered directly instead of running that screen; the grid
        // must pass on the crop's path under 1004 rather than the picked file's path.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, cropped);
        assertEquals(1004, shadowOf(activity).getResultCode());
        assertEquals(Arrays.asList("/cache/crop/IMG_1.jpg"),
                shadowOf(activity).getResultIntent().getStringArrayListExtra("extra_selected_img_path_list"));
    }
}
