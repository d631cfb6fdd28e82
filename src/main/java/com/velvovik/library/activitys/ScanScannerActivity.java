/*
 * Lets the user mark a document's four corners on its source image, rotate it in 90-degree steps,
 * and crop it through the native routines inherited from ScanActivity. The source image is loaded
 * after layout from the current document in the shared ScanDataManager, scaled to fit the frame,
 * and given corners either saved on the document or found by detection with a full-image fallback.
 * Confirming runs ScanTask, which crops off the main thread, then replaces the current document
 * with one pointing at the new crop file, writes that file and opens ScanPreviewActivity.
 * sourceBitmap, rotatedBitmap and rotation are shared between the click handler and the task.
 */
package com.velvovik.library.activitys;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velvovik.library.R;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.util.TextFormatter;
import com.scanlibrary.ScanActivity;
import com.scanlibrary.view.PolygonView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanScannerActivity extends ScanActivity implements View.OnClickListener {
    private com.scanlibrary.ScanDataManager scanManager;

    private ImageView sourceImageView;

    private FrameLayout sourceFrame;

    private PolygonView polygonView;

    private ImageView rotateButton;
    private ImageView confirmButton;

    /**
     * Full-size image loaded from the document's origin path; it is null when there is no current
     * document or loading fails.
     */
    private Bitmap sourceBitmap;

    /**
     * Stays null until the first rotate tap; once set it replaces sourceBitmap as the crop input,
     * even after rotation cycles back to 0.
     */
    private Bitmap rotatedBitmap;
    /**
     * Current angle in degrees, always one of 0, 90, 180 or 270.
     */
    private int rotation = 0;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_activity_scanner);
        scanManager = com.scanlibrary.ScanDataManager.getInstance();
        initViews();
        setupToolbar();
    }

    private void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    private void initViews() {
        sourceImageView = (ImageView) findViewById(R.id.sourceImageView);
        sourceFrame = (FrameLayout) findViewById(R.id.sourceFrame);
        polygonView = (PolygonView) findViewById(R.id.polygonView);
        confirmButton = (ImageView) findViewById(R.id.scan_confirm_iv);
        rotateButton = (ImageView) findViewById(R.id.scan_rotate_iv);

        confirmButton.setOnClickListener(this);
        rotateButton.setOnClickListener(this);

        // Posting defers loading until after layout, so sourceFrame has real width and height when
        // showBitmap scales the image into it.
        sourceFrame.post(new Runnable() {
            @Override
            public void run() {
                sourceBitmap = loadSourceBitmap();
                if (sourceBitmap != null) {
                    showBitmap(sourceBitmap);
                } else {
                    sourceImageView.setImageResource(R.drawable.ic_gallery_default);
                }
            }
        });
    }

    /**
     * Scales the bitmap to fit the frame, shows it, then places corners in the coordinates of that
     * displayed bitmap. The polygon view is resized to the bitmap plus padding on every side and
     * centred, so a 1000x750 bitmap with 48px padding gives a 1096x846 polygon view.
     */
    private void showBitmap(final Bitmap bitmap) {
        Bitmap scaledBitmap = resizeBitmap(bitmap, sourceFrame.getWidth(), sourceFrame.getHeight());
        sourceImageView.setImageBitmap(scaledBitmap);
        // Reads back the bitmap just set, which is the scaled copy, so detection and saved points
        // share its size.
        Bitmap tempBitmap = ((BitmapDrawable) sourceImageView.getDrawable()).getBitmap();
        com.scanlibrary.model.ScannedDocument document = scanManager.getCurrentDocument();
        Map<Integer, PointF> pointFMap;
        // Corners saved on the current document win over detection on the unrotated image, so a
        // re-edit starts from the user's last crop.
        if (rotation == 0 && document != null && document.getPoints() != null) {
            pointFMap = document.getPoints();
            polygonView.setPoints(pointFMap);
        } else {
            pointFMap = detectCorners(tempBitmap);
            polygonView.setPoints(pointFMap);
        }
        polygonView.setVisibility(View.VISIBLE);
        int padding = (int) getResources().getDimension(R.dimen.margin_16dp);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(tempBitmap.getWidth() + 2 * padding, tempBitmap.getHeight
                () + 2 * padding);
        layoutParams.gravity = Gravity.CENTER;
        polygonView.setLayoutParams(layoutParams);
    }

    /**
     * Fits the bitmap inside the target box while keeping its aspect ratio. For example, 4000x3000
     * into a 1000x1000 frame scales by 0.25 and yields 1000x750; createBitmap drops the centring
     * offset and keeps only the scaled size.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, int desWidth, int desHeight) {
        Matrix matrix = new Matrix();
        RectF srcRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF desRect = new RectF(0, 0, desWidth, desHeight);
        matrix.setRectToRect(srcRect, desRect, Matrix.ScaleToFit.CENTER);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Runs native detection, then orders the points and falls back to the full image if the shape
     * is not valid.
     */
    private Map<Integer, PointF> detectCorners(Bitmap bitmap) {
        List<PointF> pointFList = extractPoints(bitmap);
        return orderCorners(bitmap, pointFList);
    }

    private List<PointF> extractPoints(Bitmap bitmap) {
        // The native detector returns all x values first, then all y values
        float[] points = getPoints(bitmap);
        float x1 = points[0];
        float x2 = points[1];
        float x3 = points[2];
        float x4 = points[3];
        float y1 = points[4];
        float y2 = points[5];
        float y3 = points[6];
        float y4 = points[7];
        List<PointF> pointFList = new ArrayList<>();
        pointFList.add(new PointF(x1, y1));
        pointFList.add(new PointF(x2, y2));
        pointFList.add(new PointF(x3, y3));
        pointFList.add(new PointF(x4, y4));
        return pointFList;
    }

    /**
     * Corners at the bitmap's edges; keys are 0 top-left, 1 top-right, 2 bottom-left, 3
     * bottom-right, matching the key order cropToCorners reads.
     */
    private Map<Integer, PointF> defaultCorners(Bitmap bitmap) {
        Map<Integer, PointF> pointFMap = new HashMap<>();
        pointFMap.put(0, new PointF(0, 0));
        pointFMap.put(1, new PointF(bitmap.getWidth(), 0));
        pointFMap.put(2, new PointF(0, bitmap.getHeight()));
        pointFMap.put(3, new PointF(bitmap.getWidth(), bitmap.getHeight()));
        return pointFMap;
    }

    /**
     * PolygonView assigns the map keys from the raw points; a shape it rejects is replaced by the
     * full-image corners, so the user always gets four handles.
     */
    private Map<Integer, PointF> orderCorners(Bitmap bitmap, List<PointF> pointFList) {
        Map<Integer, PointF> pointFMap = polygonView.getOrderedPoints(pointFList);
        if (!polygonView.isValidShape(pointFMap)) {
            pointFMap = defaultCorners(bitmap);
        }
        return pointFMap;
    }

    /**
     * Returns null when no document is current, which leaves the placeholder image shown.
     */
    private Bitmap loadSourceBitmap() {
        com.scanlibrary.model.ScannedDocument document = scanManager.getCurrentDocument();
        if (document != null) {
            return TextFormatter.loadBitmap(new File(document.originPath));
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.scan_confirm_iv) {
            Map<Integer, PointF> points = polygonView.getPoints();
            if (hasFourCorners(points)) {
                // The points map is handed to the task as is; the task keeps it and later stores
                // it on the new document.
                new ScanTask(points).execute(new Void[0]);
            } else {
                showCropError();
            }
        } else if (id == R.id.scan_rotate_iv) {
            // Rotating does nothing until an image has loaded.
            if (sourceBitmap == null) {
                return;
            }
            // Cycle the rotation angle in steps of 90 degrees
            switch (rotation) {
                case 0:
                    rotation = 90;
                    break;
                case 90:
                    rotation = 180;
                    break;
                case 180:
                    rotation = 270;
                    break;
                case 270:
                    rotation = 0;
                    break;
            }
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation);
            // createBitmap with a rotation matrix swaps width and height at 90 and 270 degrees;
            // showBitmap then re-detects corners unless the image is unrotated and the document
            // already stores them.
            rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
            showBitmap(rotatedBitmap);
        }
    }

    /**
     * Only the count of points is checked here, not their shape.
     */
    private boolean hasFourCorners(Map<Integer, PointF> pointFMap) {
        return pointFMap.size() == 4;
    }

    private void showCropError() {
        DialogBuilder builder = DialogBuilder.create(this);
        builder.setTitle(R.string.tip);
        builder.setMessage(R.string.cantCrop);
        builder.setButtonCallback(new DialogBuilder.ButtonCallback() {
            @Override
            public void onClick(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        builder.build().show();
    }

    /**
     * Corners are read by keys 0 to 3, so the map must hold all four; for example, a 2000-wide
     * bitmap in a 1000-wide view gives xRatio 2.0, and a corner at x=150 becomes 300.
     */
    private Bitmap cropToCorners(Bitmap bitmap, Map<Integer, PointF> corners) {
        // Scale the corner points from view coordinates to bitmap coordinates
        float xRatio = (float) bitmap.getWidth() / sourceImageView.getWidth();
        float yRatio = (float) bitmap.getHeight() / sourceImageView.getHeight();

        float x1 = (corners.get(0).x) * xRatio;
        float x2 = (corners.get(1).x) * xRatio;
        float x3 = (corners.get(2).x) * xRatio;
        float x4 = (corners.get(3).x) * xRatio;
        float y1 = (corners.get(0).y) * yRatio;
        float y2 = (corners.get(1).y) * yRatio;
        float y3 = (corners.get(2).y) * yRatio;
        float y4 = (corners.get(3).y) * yRatio;

        return getScannedBitmap(bitmap, x1, y1, x2, y2, x3, y3, x4, y4);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Opens the preview screen, then still passes the item on to ScanActivity's own
            // handling.
            startActivity(new Intent(ScanScannerActivity.this, ScanPreviewActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Raw AsyncTask whose background step returns the cropped Bitmap and whose result step saves
     * it; execute is called with an empty Void array, which is what the cast in doInBackground
     * expects.
     */
    private class ScanTask extends AsyncTask {

        /**
         * The corner map captured on confirm, in the coordinates of the displayed bitmap.
         */
        private Map<Integer, PointF> corners;

        public ScanTask(Map<Integer, PointF> corners) {
            this.corners = corners;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is held in the activity field so saveResult can dismiss it.
            progressDialog = new ProgressDialog(ScanScannerActivity.this);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return processImage((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            saveResult((Bitmap) o);
        }

        /**
         * Crops the rotated copy if the user has rotated at least once; otherwise the original
         * loaded bitmap.
         */
        protected Bitmap processImage(Void... params) {
            if (rotatedBitmap == null) {
                return cropToCorners(sourceBitmap, corners);
            }
            return cropToCorners(rotatedBitmap, corners);
        }

        /**
         * Runs on the main thread with the cropped bitmap; it requires a current document, since
         * prevDocument's fields are read without a null check.
         */
        protected void saveResult(Bitmap tempBitmap) {
            super.onPostExecute(tempBitmap);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            com.scanlibrary.model.ScannedDocument prevDocument = scanManager.getCurrentDocument();
            com.scanlibrary.model.ScannedDocument newDocument = new com.scanlibrary.model.ScannedDocument();

            // A set cropPath means an earlier crop output exists; its file is replaced under the same
            // name in scanManager.getCropPath(), while originPath keeps the source path.
            if (prevDocument.cropPath == null) {
                // With no earlier crop, the output file takes the source image's file name inside
                // the crop directory.
                File file = new File(prevDocument.originPath);
                String fileName = file.getName();
                newDocument.originPath = prevDocument.originPath;
                newDocument.cropPath = scanManager.getCropPath() + "/" + fileName;
                newDocument.setPoints(corners);
                // The document list is updated before the bitmap is written, so the new entry
                // already points at the file being saved.
                scanManager.setCurrentDocument(newDocument);
                scanManager.removeDocument(prevDocument);
                scanManager.addDocument(newDocument);
                com.scanlibrary.util.ScanFileSaver.saveBitmap(tempBitmap, scanManager.getCropPath(), fileName, "");
            } else {
                // With an earlier crop, its file name is reused, so the new crop keeps the same
                // name in the crop directory.
                File file = new File(prevDocument.cropPath);
                String fileName = file.getName();
                newDocument.originPath = prevDocument.originPath;
                newDocument.cropPath = scanManager.getCropPath() + "/" + fileName;
                newDocument.setPoints(corners);
                scanManager.setCurrentDocument(newDocument);
                scanManager.removeDocument(prevDocument);
                scanManager.addDocument(newDocument);

                // The old output file is removed if present, then the new crop is written to the
                // path the document entries point at.
                file.delete();
                com.scanlibrary.util.ScanFileSaver.saveBitmap(tempBitmap, scanManager.getCropPath(), fileName, "");
            }

            // After saving, control always moves on to the preview screen.
            Intent intent = new Intent(ScanScannerActivity.this, ScanPreviewActivity.class);
            startActivity(intent);
        }
    }
}
