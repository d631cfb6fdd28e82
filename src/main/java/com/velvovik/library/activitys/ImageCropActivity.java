/*
 * Crops the first image selected in the shared ImageDataManager and returns the updated list of
 * selected paths. onCreate reads the output size, round-crop flag, focus frame settings and
 * selection from the manager. It then decodes the first image downsampled to about screen size and
 * shows it in CropImageView. The OK menu item asks the view to save the crop into the manager's
 * cache folder. onBitmapSaveSuccess then replaces the first selection with the saved file and
 * returns every selected path. onDestroy recycles the decoded bitmap.
 */
package com.velvovik.library.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.library.R;
import com.velvovik.library.data.ImageItem;
import com.velvovik.library.imagepicker.ImageDataManager;
import com.velvovik.library.views.CropImageView;

import java.io.File;
import java.util.ArrayList;

public class ImageCropActivity extends ToolbarActivity implements View.OnClickListener,
        CropImageView.OnBitmapSaveCompleteListener{
    private TextView describeView;
    private CropImageView cropImageView;
    private Bitmap bitmap;
    private int outputWidth;
    private int outputHeight;
    private boolean saveRectangle;
    private ImageDataManager imageManager;
    private ArrayList<ImageItem> selectedImages;
    private ImageView downImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yk_activity_image_crop);
        // setupCustomActionBar runs first because initViews looks up views inside the action bar's
        // custom view.
        setupCustomActionBar();
        initViews();

        imageManager = ImageDataManager.getInstance();
        outputWidth = imageManager.getOutputWidth();
        outputHeight = imageManager.getOutputHeight();
        saveRectangle = imageManager.isSaveRectangle();
        selectedImages = imageManager.getSelectedImages();
        // Only the first selected image is cropped.
        String imagePath = selectedImages.get(0).path;

        cropImageView.setFocusStyle(imageManager.getFocusStyle());
        cropImageView.setFocusWidth(imageManager.getFocusWidth());
        cropImageView.setFocusHeight(imageManager.getFocusHeight());

        BitmapFactory.Options options = new BitmapFactory.Options();

        // The first decode reads only the dimensions into options. The sample size is chosen from
        // the screen size, and the second decode loads the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        options.inSampleSize = calculateInSampleSize(options, metrics.widthPixels, metrics.heightPixels);
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(imagePath, options);
        cropImageView.setImageBitmap(bitmap);
    }

    /**
     * Divides the longer side by the matching screen side, using integer division. A 4000x3000
     * image on a 1080x1920 screen gives 4000/1080 = 3; a 1000x3000 image gives 3000/1920 = 1. An
     * image within both limits keeps 1.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int requestedWidth, int requestedHeight) {
        int originalWidth = options.outWidth;
        int originalHeight = options.outHeight;
        int inSampleSize = 1;

        if (originalHeight > requestedHeight || originalWidth > requestedWidth) {
            inSampleSize = originalWidth > originalHeight
                    ? originalWidth / requestedWidth : originalHeight / requestedHeight;
        }

        return inSampleSize;
    }

    private void initViews(){
        cropImageView = (CropImageView)findViewById(R.id.imagepicker_crop_cropimageview);
        cropImageView.setOnBitmapSaveCompleteListener(this);

        View titleView = getSupportActionBar().getCustomView();
        describeView = (TextView)titleView.findViewById(R.id.imagepicker_toolbar_describe_tv);
        describeView.setText(R.string.imagepicker_crop);

        downImageView = (ImageView)titleView.findViewById(R.id.imagepicker_toolbar_down_iv);
        downImageView.setVisibility(View.GONE);
    }

    private void setupCustomActionBar(){
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setCustomView(R.layout.yk_toolbar_custom_imagepicker);
    }

    @Override
    public void onClick(View view){

    }

    @Override
    public void onBitmapSaveSuccess(File file){
        // The cropped file replaces the original. It is appended at the end, so with several
        // selections the cropped path moves from first to last.
        selectedImages.remove(0);
        ImageItem item = new ImageItem();
        item.path = file.getAbsolutePath();
        selectedImages.add(item);

        ArrayList<String> pathList = new ArrayList<>();
        for(ImageItem imageItem : selectedImages){
            pathList.add(imageItem.path);
        }

        // All selected paths go back under extra_selected_img_path_list with RESULT_OK.
        Intent intent = new Intent();
        intent.putExtra("extra_selected_img_path_list", pathList);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBitmapSaveError(File file){

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        // Frees the pixel memory of the decoded image once the screen is gone.
        if(bitmap != null && !bitmap.isRecycled()){
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_imagepicker_crop, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();

        if(id == R.id.btn_menu_ok){
            // The result arrives through onBitmapSaveSuccess or onBitmapSaveError, registered as
            // the listener in initViews.
            cropImageView.saveBitmapToFile(imageManager.getCropCacheFolder(this), outputWidth, outputHeight, saveRectangle);
        }

        return super.onOptionsItemSelected(item);
    }
}
