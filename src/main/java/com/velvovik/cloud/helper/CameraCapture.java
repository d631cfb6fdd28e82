/*
 * Starts the system camera so a photo is written into a new MediaStore image row. The row's Uri is
 * kept so the caller can read the picture through getImageUri once the capture result arrives.
 * takePhoto does nothing unless the camera permission check passes; in that case no row is
 * inserted and outputUri keeps its previous value.
 */
package com.velvovik.cloud.helper;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.velvovik.cloud.R;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.library.StorageDirs;
import com.velvovik.library.util.TextFormatter;

public class CameraCapture {

    private Uri outputUri;

    public Uri getImageUri() {
        return outputUri;
    }

    /**
     * 启动相机
     */
    public void takePhoto(Activity activity) {
        // 1220: camera permission request code
        if (TextFormatter.checkPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1220)) {
            String name = CloudUtils.createImageFileName();
            String path = StorageDirs.DCIM_DIR + "/" + name;
            ContentValues contentValues = new ContentValues();

            contentValues.put(MediaStore.Images.Media.TITLE, "my image");
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            contentValues.put(MediaStore.Images.Media.DATA, path);
            contentValues.put(MediaStore.Images.Media.DESCRIPTION, "image captured by camera");

            // The gallery row is created before capture so the camera app writes straight into it.
            // ContentResolver.insert may return null, and that null is then passed on as the
            // output extra.
            outputUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);

            try {
                // 1009: capture result request code
                activity.startActivityForResult(takePictureIntent, 1009);
            } catch (Exception e) {
                // When no activity can handle the capture intent, the empty row just inserted is
                // deleted and outputUri is cleared. getImageUri then returns null instead of a Uri
                // with no picture behind it.
                if (outputUri != null) {
                    activity.getContentResolver().delete(outputUri, null, null);
                    outputUri = null;
                }
                Toast.makeText(activity, R.string.tip_no_available_device_to_take_camera, Toast.LENGTH_LONG).show();
            }
        }
    }

}
