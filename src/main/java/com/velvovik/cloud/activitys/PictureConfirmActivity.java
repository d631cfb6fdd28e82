/*
 * Previews a list of local pictures in a swipeable gallery before sending them, with a checkbox
 * for sending originals. Intent extras choose the target. A nonzero mount id uploads straight to a
 * folder through the uploader. Otherwise, a nonempty dialog id passes the paths and a compression
 * flag on to the message screen. readIntent must run before initViews, because the adapter
 * is built from the pictures and currentIndex it fills. Page changes keep currentIndex and the
 * action bar counter in step.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.LocalFile;
import com.velvovik.library.gallery.touchwedgit.GalleryPagerAdapter;
import com.velvovik.library.gallery.touchwedgit.GalleryViewPager;
import com.velvovik.cloud.manager.FileUploader;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.util.TextFormatter;

import java.util.ArrayList;

public class PictureConfirmActivity extends ToolbarActivity {
    private ArrayList<LocalFile> pictures;
    private GalleryViewPager galleryViewer;
    private GalleryPagerAdapter galleryAdapter;
    /**
     * Index of the picture shown first; indexOf leaves it at -1 if the tapped path is not in the
     * list.
     */
    private int currentIndex = -1;

    private String dialogId;
    /**
     * 0, the default when the extra is missing, means there is no folder target.
     */
    private int mountId;
    private String fullPath;
    private CheckBox includeOriginalCheckBox;
    private FileUploader uploader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.yk_activity_picture_confirm);
        readIntent();
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.yk_menu_picture_confirm, menu);

        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_btn_send) {
            sendPictures();
        }

        return super.onOptionsItemSelected(item);
    }
    private void readIntent() {
        Intent intent = getIntent();

        mountId = intent.getIntExtra("mount_id", 0);
        fullPath = intent.getStringExtra("fullpath");
        dialogId = intent.getStringExtra("dialogId");

        String localFilePath = intent.getStringExtra("localFilePath");
        ArrayList<String> localFilePaths = intent.getStringArrayListExtra("pic_array_list");
        // Finds the tapped picture so the gallery can open on it.
        currentIndex = localFilePaths.indexOf(localFilePath);

        pictures = new ArrayList<LocalFile>();
        // Wraps each path in a LocalFile whose name comes from the path.
        for (int i = 0; i < localFilePaths.size(); i++) {
            //图片消息
            LocalFile picMsg = new LocalFile();
            picMsg.setLocalPath(localFilePaths.get(i));
            picMsg.setFileName(TextFormatter.getFileName(picMsg.getLocalPath()));
            pictures.add(picMsg);
        }

        // The first picture is always marked selected, whichever one was tapped; an empty list
        // marks nothing.
        if(localFilePaths.size() >= 1){
            pictures.get(0).setSelected(true);
        }
    }
    private void initViews() {

        setDivideLineVisible(false);
        setContentView(R.layout.yk_activity_picture_confirm);

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setCustomView(R.layout.yk_picture_confirm_title);

        View includeOriginalContainer = findViewById(R.id.include_original_check_ll);
        includeOriginalContainer.setVisibility(View.VISIBLE);

        // The adapter starts at currentIndex and shares the pictures list with the uploader later.
        galleryAdapter  = new GalleryPagerAdapter(this,pictures,currentIndex, 2,null);
        galleryAdapter.setOnPageChangeListener(new GalleryPagerAdapter.OnPageChangeListener() {
            @Override
            public void onPageChanged(int position) {
                // Keeps currentIndex in step with swipes before refreshing the counter.
                currentIndex = position;
                updateIndexer(position);
            }
        });
        galleryViewer = (GalleryViewPager) findViewById(R.id.picture_confirm_viewer);
        galleryViewer.setAdapter(galleryAdapter);
        galleryViewer.setOffscreenPageLimit(3);
        galleryViewer.setPageMargin(getResources().getDimensionPixelSize(R.dimen.view_pager_margin));
        // Jumps without animation, so the gallery opens directly on the tapped picture.
        galleryViewer.setCurrentItem(currentIndex, false);

        includeOriginalCheckBox = (CheckBox) findViewById(R.id.include_original_check_cb);
        // The checkbox starts from the stored original-upload preference.
        includeOriginalCheckBox.setChecked(VelvovikConfig.isOriginalUpload(this));
    }

    private void updateIndexer(int position) {
        View customeView =  getSupportActionBar().getCustomView();
        // Both additions are numeric before " of " is appended: position 0 with 3 pictures gives
        // "1 of 3".
        String indexerString = position + 1 + " of " + pictures.size();
        TextView indexerTV = (TextView) customeView.findViewById(R.id.gallery_indexer_tv);
        indexerTV.setText(indexerString);
    }

    private void sendPictures() {
        uploader = new FileUploader(pictures, this);
        // The mount id takes priority over dialogId; if neither is set, sending does nothing.
        if (mountId != 0) {
            // The flag is inverted: a checked "original" box means no compression.
            uploader.upload(!(this.includeOriginalCheckBox.isChecked()), fullPath, mountId);
        } else if(!TextUtils.isEmpty(dialogId)){
            ArrayList<String> localFilePaths = new ArrayList<String>();
            for(LocalFile localFile :pictures){
                localFilePaths.add(localFile.getLocalPath());
            }
            Intent resultIntent = new Intent(this, DialogMessageActivity.class);
            resultIntent.putExtra("is_compress_upload", !(this.includeOriginalCheckBox.isChecked()));
            resultIntent.putExtra("dialog_message_upload_localpaths", localFilePaths);
            startActivity(resultIntent);
            // Finishes after handing the paths to the message screen, which then does the sending.
            this.finish();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // uploader is non-null only after a send, and its work is cancelled when the screen is
        // destroyed.
        if(uploader != null){
            uploader.cancel();
        }
    }
}
