/*
 * Runs a document-scanning camera screen: the back camera's preview is shown in a SurfaceView,
 * each allowed preview frame is converted from NV21 to RGBA and posted to an ImageProcessor
 * handler on a worker thread, and a shutter tap posts the captured picture bytes to the same
 * handler. The camera is opened in surfaceCreated, bound to the surface in restartPreview and
 * released in surfaceDestroyed, while onResume creates the worker and finally unpauses frame
 * delivery. saveCapturedImages writes origin and optional crop JPEGs under a scanImage folder
 * below the intent's root path, records them in the shared ScanDataManager and opens
 * ScanPreviewActivity. A file Uri from the preview or gallery screen is handed back as this
 * activity's result, and onDestroy deletes the scanImage folder.
 */
package com.velvovik.library.activitys;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovik.library.R;
import com.velvovik.library.data.CapturedImages;
import com.velvovik.library.data.PreviewFrameMessage;
import com.velvovik.library.data.WorkerMessage;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.processing.ImageProcessor;
import com.velvovik.library.util.FileUtils;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.views.HUDCanvasView;
import com.scanlibrary.ScanDataManager;
import com.scanlibrary.model.ScannedDocument;
import com.scanlibrary.util.ScanFileSaver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * 扫描界面
 * It serves mostly as a container for a SurfaceView which displays the camera feed.
 */
public class ImageScannerActivity
        extends AppCompatActivity
        implements PictureCallback, PreviewCallback, SurfaceHolder.Callback, OnClickListener {

    private HUDCanvasView hudView;
    private View waitSpinner;
    private ImageView cameraButton;
    private TextView finishText;
    private ProgressBar progressBar;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private boolean previewReady;
    /**
     * Starts true so no frame reaches the worker before onResume unpauses; each posted preview
     * frame sets it true again, so at most one frame is sent per unpause.
     */
    private boolean paused = true;
    /**
     * False while continuous autofocus reports the lens moving, which makes onPreviewFrame skip
     * frames.
     */
    private boolean focusReady;
    /**
     * True from a successful shutter tap until onPictureTaken; while set, preview frames carry
     * false as their third flag.
     */
    private boolean capturing = false;
    /**
     * Passed to the worker as each frame's second flag, and negated in its third.
     */
    private boolean cropEnabled = false;
    /**
     * Chooses torch or off flash mode when the surface is created.
     */
    private boolean torchOn = false;
    private Camera camera;

    /**
     * Created on the first onResume and quit in onDestroy; its looper runs workerHandler.
     */
    private HandlerThread workerThread;
    /**
     * Built once on the worker looper with a main-thread Handler and this activity; every
     * postToWorker message is queued here.
     */
    private ImageProcessor workerHandler;

    private ArrayList<String> scanFileNames;
    private ScanDataManager scanManager;

    /**
     * Set in initPaths; a root of "/x" gives scanImageDir "/x/scanImage", originDir
     * "/x/scanImage/origin" and cropDir "/x/scanImage/crop".
     */
    private String rootPath;
    private String scanImageDir;
    private String originDir;
    private String cropDir;

    static {
        // Loads the OpenCV native library when the class loads, so Mat and Imgproc calls work
        // without the asynchronous manager.
        org.opencv.android.OpenCVLoader.initDebug();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android rejects window features requested after
        // content is added; the overlay lets the transparent action bar float over the camera
        // view.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_open_note_scanner);

        // scanManager must be assigned before initPaths, which pushes every derived path into it.
        scanManager = ScanDataManager.getInstance();

        bindViews();

        configureActionBar();

        initPaths();
    }

    private void configureActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        actionBar.setElevation(0.0f);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    private void initPaths() {
        Intent intent = getIntent();
        rootPath = intent.getStringExtra("extra_root_path");
        scanFileNames = intent.getStringArrayListExtra("extra_scan_filename_list");

        scanImageDir = rootPath + "/scanImage";
        originDir = scanImageDir + "/" + "origin";
        cropDir = scanImageDir + "/" + "crop";

        scanManager.setRootPath(rootPath);
        scanManager.setScanImagePath(scanImageDir);
        scanManager.setCropPath(cropDir);
        scanManager.setOriginPath(originDir);
        scanManager.setScanFileNames(scanFileNames);
    }

    private void bindViews() {
        hudView = (HUDCanvasView) findViewById(R.id.activity_scan_hud);
        waitSpinner = findViewById(R.id.activity_scan_wait_spinner);
        cameraButton = (ImageView) findViewById(R.id.activity_scan_camera);
        progressBar = (ProgressBar)findViewById(R.id.activity_scan_progressbar);
        finishText = (TextView)findViewById(R.id.activity_scan_finish_tv);
        // mutate gives this bar its own drawable state, so the blue tint does not spread to other
        // users of the same drawable.
        Drawable drawable = progressBar.getIndeterminateDrawable().mutate();
        drawable.setColorFilter(ContextCompat.getColor(this, R.color.color_blue),
            PorterDuff.Mode.SRC_IN);
        progressBar.setIndeterminateDrawable(drawable);
        cameraButton.setOnClickListener(this);
        finishText.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button leaves at once when no origin folder exists, otherwise it asks before
        // discarding captured images.
        if (item.getItemId() == android.R.id.home) {
            // This local shadows the originDir field and rebuilds the same path.
            String originPath = scanImageDir + "/" + "origin";
            File originDir = new File(originPath);
            if (!originDir.exists()) {
                finish();
            } else {
                confirmDiscard(originDir);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.activity_scan_camera) {
            // takePicture returns false when the preview is not ready, so the spinner and
            // capturing flag change only when a capture was actually requested.
            if (takePicture()) {
                showWaitSpinner();
                capturing = true;
            }
        } else if (id == R.id.activity_scan_finish_tv) {
            Intent intent = new Intent(this, ScanGalleryActivity.class);
            // The manager's gallery flag is set before launch; the result returns under request
            // code 103.
            scanManager.setFromGallery(true);
            startActivityForResult(intent, 103);
        }
    }

    /**
     * An origin folder with files opens a confirmation dialog; an empty one finishes at once. The
     * positive button deletes the whole scanImage tree, crops included, and only clears the
     * manager and finishes when deleteDirectory returns true.
     */
    private void confirmDiscard(File originDir) {
        if (originDir.listFiles().length > 0) {
            DialogBuilder dialog = DialogBuilder.from(this);
            dialog.setTitle(R.string.cancel_operation_title).setMessage(R.string.cancel_message);
            dialog.setPositiveListener(new DialogBuilder.ButtonCallback() {
                @Override
                public void onClick(DialogInterface dialogInterface) {
                    if (FileUtils.deleteDirectory(new File(scanImageDir))) {
                        scanManager.clear();
                        finish();
                    }
                }
            });
            dialog.setNegativeListener(new DialogBuilder.ButtonCallback() {
                @Override
                public void onClick(DialogInterface dialogInterface) {
                    dialogInterface.dismiss();
                }
            });
            dialog.build().show();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like Up, but defers to the default back handling when no origin folder
        // exists.
        String originPath = scanImageDir + "/" + "origin";
        File originDir = new File(originPath);
        if (originDir.exists()) {
            confirmDiscard(originDir);
        } else {
            super.onBackPressed();
        }
    }

    private void ensureCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request code 11 is matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, 11);
        } else {
            ensureSurfaceView();
        }
    }

    /**
     * Registering this activity as holder callback makes surfaceCreated, surfaceChanged and
     * surfaceDestroyed drive camera opening, preview start and release.
     */
    public void initSurfaceView() {
        surfaceView = (SurfaceView) findViewById(R.id.activity_scan_surfaceview);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceView.setVisibility(View.VISIBLE);
    }

    public void ensureSurfaceView() {
        // The guard keeps repeated resumes from adding the holder callback a second time.
        if (surfaceView == null) {
            initSurfaceView();
        }
    }

    private BaseLoaderCallback loaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            // Any status other than 0 goes to the base class's own handling; onResume calls this
            // directly with 0.
            switch (status) {
                // 0: OpenCV loaded successfully
                case 0:
                    ensureCameraPermission();
                    break;
                default:
                    super.onManagerConnected(status);
                    break;
            }
        }
    };

    public void hideWaitSpinner() {
        runOnUiThread(new Runnable() {
            public void run() {
                waitSpinner.setVisibility(View.GONE);
            }
        });
    }

    public HUDCanvasView getHudView() {
        return hudView;
    }

    public void invalidateHud() {
        runOnUiThread(new Runnable() {
            public void run() {
                hudView.invalidate();
            }
        });
    }

    /**
     * The camera is released in surfaceDestroyed, not here.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //下面的FLAG设置能够让布局全屏包括状态栏
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);//设置状态栏颜色
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        // Does nothing while no camera is open, as on the first resume before the surface exists.
        restartPreview();

        // Calling the callback directly with success runs the permission check and surface setup
        // on every resume.
        loaderCallback.onManagerConnected(0);

        if (workerThread == null) {
            workerThread = new HandlerThread("Worker Thread");
            workerThread.start();
        }

        // The handler and its initial modes, colorMode true and filterMode false, are created and
        // queued only once, ahead of any frame.
        if (workerHandler == null) {
            workerHandler = new ImageProcessor(workerThread.getLooper(), new Handler(), this);
            postToWorker("colorMode", true);
            postToWorker("filterMode", false);
        }

        // The label is re-read on every resume so the file count matches the folder after other
        // screens ran.
        updateFinishButton();

        // Unpausing comes last, after workerHandler exists, because onPreviewFrame posts to it as
        // soon as paused is false.
        setPaused(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, as only the camera permission is requested with this
        // code.
        if (requestCode == 11
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ensureSurfaceView();
        }
    }

    /**
     * onPreviewFrame and onPictureTaken both set this to true; onResume clears it.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @SuppressWarnings("deprecation")
    public void showWaitSpinner() {
        runOnUiThread(new Runnable() {
            public void run() {
                waitSpinner.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Only the JPEG callback is given, so the encoded image arrives in onPictureTaken. With no
     * open camera, the back camera is reopened, oriented and previewed before capturing;
     * previewReady is cleared, so further taps fail until the next surfaceChanged.
     */
    public boolean takePicture() {
        if (previewReady) {
            previewReady = false;
            if (camera == null) {
                camera = Camera.open(findBackCameraId());
                setCameraOrientation();
                restartPreview();
                camera.takePicture(null, null, this);
            } else {
                camera.takePicture(null, null, this);
            }
            return true;
        } else
            return false;
    }

    /**
     * Converts the display rotation into a preview orientation. A back camera mounted at 90 with
     * rotation 0 gives (90 - 0 + 360) % 360 = 90; a front camera at 270 with rotation 90 gives
     * (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0, the second step compensating for the
     * mirrored front image.
     */
    private void setCameraOrientation() {
        CameraInfo mCameraInfo = new CameraInfo();
        Camera.getCameraInfo(findBackCameraId(), mCameraInfo);

        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90: {
                degrees = 90;
                break;
            }
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        if (mCameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
            result = (mCameraInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (mCameraInfo.orientation - degrees + 360) % 360;
        }

        camera.setDisplayOrientation(result);
    }

    /**
     * A null crop saves only the origin image. Both files of one shot share a timestamp-based name
     * in separate folders and are post-processed in place; the document then becomes the manager's
     * current and appended entry before ScanPreviewActivity opens under request code 100.
     */
    public void saveCapturedImages(final CapturedImages images) {
        Mat origin;
        Mat crop;
        if (images.crop != null) {
            crop = images.crop;
            origin = images.origin;
        } else {
            origin = images.origin;
            crop = null;
        }

        // All three folders are created, even when there is no crop to save.
        ensureDirectory(scanImageDir);
        ensureDirectory(originDir);
        ensureDirectory(cropDir);

        long timeStamp = System.currentTimeMillis();
        ScannedDocument scannedDocument = new ScannedDocument();
        if (crop == null) {
            String originFileName = originDir + "/" + ScanFileSaver.getFileName(timeStamp) + ".jpg";
            saveMat(origin, originFileName);
            scannedDocument.originPath = originFileName;
            scannedDocument.cropPath = null;
            // Only an exact Build.MODEL match gets a 180-degree turn; every other device has its
            // files re-encoded through TextFormatter.
            if (android.os.Build.MODEL.equals("Nexus 5X")) {
                rotateImageFile(scannedDocument.originPath);
            } else {
                normalizeImageFile(scannedDocument.originPath);
            }
        } else {
            String originFileName = originDir + "/" + ScanFileSaver.getFileName(timeStamp) + ".jpg";
            String cropFileName = cropDir + "/" + ScanFileSaver.getFileName(timeStamp) + ".jpg";

            saveMat(origin, originFileName);
            saveMat(crop, cropFileName);
            scannedDocument.originPath = originFileName;
            scannedDocument.cropPath = cropFileName;
            if (android.os.Build.MODEL.equals("Nexus 5X")) {
                rotateImageFile(scannedDocument.originPath);
                rotateImageFile(scannedDocument.cropPath);
            } else {
                normalizeImageFile(scannedDocument.originPath);
                normalizeImageFile(scannedDocument.cropPath);
            }
        }

        Intent intent = new Intent(this, ScanPreviewActivity.class);
        scanManager.setCurrentDocument(scannedDocument);
        scanManager.addDocument(scannedDocument);
        scanManager.setFromGallery(false);
        startActivityForResult(intent, 100);
    }

    /**
     * Decodes the file and writes the resulting bitmap back to the same path.
     */
    private void normalizeImageFile(String path) {
        Bitmap bitmap = TextFormatter.decodeBitmap(new File(path));
        TextFormatter.saveBitmap(bitmap, path);
    }

    private void rotateImageFile(String path) {
        Bitmap bit = TextFormatter.decodeBitmap(new File(path));
        bit = TextFormatter.rotateBitmap(bit, 180);
        TextFormatter.saveBitmap(bit, path);
    }

    /**
     * Transposing and then flipping around the vertical axis (flip code 1) turns the image 90
     * degrees clockwise. A 1920-wide, 1080-high Mat becomes 1080 wide and 1920 high, which is why
     * the target is allocated with width as rows and height as columns; imwrite encodes by the
     * path's ".jpg" extension.
     */
    private void saveMat(Mat mat, String path) {
        Mat mIntermediateMat = new Mat(Double.valueOf(mat.size().width).intValue(),
            Double.valueOf(mat.size().height).intValue(),
                CvType.CV_8UC4);
        Core.flip(mat.t(), mIntermediateMat, 1);
        Imgcodecs.imwrite(path, mIntermediateMat);
        mIntermediateMat.release();
    }

    private void ensureDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Stopping first lets the same camera be rebound after a surface change; its exception is
     * ignored. setPreviewDisplay must precede startPreview, and registering this as preview
     * callback is what feeds onPreviewFrame. Does nothing with no open camera.
     */
    private void restartPreview() {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Exception e) {
            }
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
                camera.setPreviewCallback(this);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the first back-facing camera; with none, the loop ends holding the last index, and
     * with zero cameras it stays -1. For example a single front camera gives 0, and two front
     * cameras give 1.
     */
    private int findBackCameraId() {
        int cameraId = -1;
        // Search for the back facing camera
        // get the number of cameras
        int numberOfCameras = Camera.getNumberOfCameras();
        // for every camera check
        for (int i = 0; i < numberOfCameras; i++) {
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
            cameraId = i;
        }
        return cameraId;
    }

    /**
     * Picks the size with the greatest width, keeping the first of equal widths; an empty list
     * yields null.
     */
    public Size getLargestPreviewSize() {
        camera.lock();
        long maxPreviewResolution = 0;
        Size maxPreviewSize = null;
        List<Size> localSizes = getSupportedPreviewSizes();

        for (Size size : localSizes) {
            int width = size.width;
            if (width > maxPreviewResolution) {
                maxPreviewResolution = width;
                maxPreviewSize = size;
            }
        }
        return maxPreviewSize;
    }

    public List<Size> getSupportedPreviewSizes() {
        Camera.Parameters params = camera.getParameters();
        return params.getSupportedPreviewSizes();
    }

    /**
     * Prefers the largest-area size whose width/height float equals previewRatio exactly,
     * otherwise the largest area of all, and null only for an empty list. With a 1920x1080
     * preview, 4160x2340 (also 16:9) wins over a larger 4160x3120.
     */
    public Size findPictureSize(float previewRatio) {
        long maxRatioResolution = 0;
        long maxResolution = 0;
        int maxRatioIndex = -1;
        int maxResolutionIndex = -1;
        List<Size> localSizes = getSupportedPictureSizes();

        for (int i = 0; i < localSizes.size(); i++) {
            Size size = localSizes.get(i);
            float ratio = (float) size.width / (float) size.height;
            int resolution = size.width * size.height;
            if (resolution > maxRatioResolution && ratio == previewRatio) {
                maxRatioResolution = resolution;
                maxRatioIndex = i;
            }
            if (resolution > maxResolution) {
                maxResolution = resolution;
                maxResolutionIndex = i;
            }
        }

        if (maxRatioIndex != -1) {
            return localSizes.get(maxRatioIndex);
        } else if (maxResolutionIndex != -1) {
            return localSizes.get(maxResolutionIndex);
        } else {
            return null;
        }
    }

    public List<Size> getSupportedPictureSizes() {
        Camera.Parameters params = camera.getParameters();
        return params.getSupportedPictureSizes();
    }

    /**
     * If the open fails, the error is printed and camera stays null; takePicture later reopens it.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open(findBackCameraId());
        } catch (RuntimeException e) {
            System.err.println(e);
            return;
        }

        Camera.Parameters params = camera.getParameters();

        // This reads its own parameter copy; the chosen size only takes effect with setParameters
        // below.
        Size previewSize = getLargestPreviewSize();
        params.setPreviewSize(previewSize.width, previewSize.height);
        float previewRatio = (float) previewSize.width / previewSize.height;
        Display display = getWindowManager().getDefaultDisplay();
        Point displayPt = new Point();
        display.getSize(displayPt);
        //different device의 가로, 세로长度占比
        int screenHeight = Math.max(displayPt.x, displayPt.y);
        int screenWidth = Math.min(displayPt.x, displayPt.y);
        // In portrait a 1080x2160 display gives 2.0; with a 1920x1080 preview ratio of 1.778 the
        // surface and HUD shrink to 2160 / 2.0 * 1.778 = 1920 pixels high, matching the preview's
        // aspect.
        float displayRatio = (float) screenHeight / (float) screenWidth;
        //如果屏幕大于预览大小，surface重置
        if (displayRatio > previewRatio) {
            ViewGroup.LayoutParams layout = surfaceView.getLayoutParams();
            screenHeight = (int) (displayPt.y / displayRatio * previewRatio);
            layout.height = screenHeight;
            surfaceView.setLayoutParams(layout);
            hudView.getLayoutParams().height = screenHeight;
        }

        // The frame is a square half the screen width wide, centred vertically. For example, width
        // 1080 and height 1920 give width = 270 and frameTop = 960 - 270 = 690, so the corners
        // sit at x 270..810 and y 690..1230.
        int width = screenWidth / 4;
        // screenHeight here is the reduced surface height when the branch above ran, so the frame
        // centres on the preview rather than the whole display.
        int frameTop = screenHeight / 2 - width;
        placeCornerMarkers(width, frameTop, screenWidth, screenHeight);

        Size pictureSize = findPictureSize(previewRatio);
        if (pictureSize != null) {
            params.setPictureSize(pictureSize.width, pictureSize.height);
        }

        PackageManager pm = getPackageManager();

        // continuous focus is only set when the device supports autofocus
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
            // Continuous video focus lets the move callback below report when focusing starts and
            // stops.
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else {
            // Without autofocus, frames never wait on focus.
            focusReady = true;
        }

        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            params.setFlashMode(torchOn
                    ? Camera.Parameters.FLASH_MODE_TORCH
                    : Camera.Parameters.FLASH_MODE_OFF);
        }

        // All parameter changes apply in this one call; orientation is set afterwards on the
        // configured camera.
        camera.setParameters(params);
        setCameraOrientation();

        try {
            // Any exception from registering the move callback is ignored, leaving focusReady as
            // set below.
            camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                @Override
                public void onAutoFocusMoving(boolean start, Camera camera) {
                    focusReady = !start;
                }
            });
        } catch (Exception e) {
        }
        // Set unconditionally so frames flow until the first focus movement is reported.
        focusReady = true;
    }

    /**
     * Positions each corner image so its inner corner touches a frame corner: with width 270 and
     * frameTop 690, the NW image ends at (270, 690), NE starts at x 810, and SE and SW start at y
     * 1920 - 690 = 1230. The subtractions only line up when the markers' layout width and height
     * are fixed pixel values, since MATCH_PARENT and WRAP_CONTENT are negative constants.
     */
    private void placeCornerMarkers(int width, int frameTop, int screenWidth, int screenHeight) {
        //设置四个直角的位置
        ImageView nw_angle = (ImageView) findViewById(R.id.nw_angle);
        nw_angle.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams nwLayoutParams = (RelativeLayout.LayoutParams) nw_angle.getLayoutParams();
        nwLayoutParams.leftMargin = width - nwLayoutParams.width;
        nwLayoutParams.topMargin = frameTop - nwLayoutParams.height;
        nw_angle.setLayoutParams(nwLayoutParams);

        ImageView ne_angle = (ImageView) findViewById(R.id.ne_angle);
        ne_angle.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams neLayoutParams = (RelativeLayout.LayoutParams) ne_angle.getLayoutParams();
        neLayoutParams.leftMargin = screenWidth - width;
        neLayoutParams.topMargin = frameTop - neLayoutParams.height;
        ne_angle.setLayoutParams(neLayoutParams);

        ImageView se_angle = (ImageView) findViewById(R.id.se_angle);
        se_angle.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams seLayoutParams = (RelativeLayout.LayoutParams) se_angle.getLayoutParams();
        seLayoutParams.leftMargin = neLayoutParams.leftMargin;
        seLayoutParams.topMargin = screenHeight - frameTop;
        se_angle.setLayoutParams(seLayoutParams);

        ImageView sw_angle = (ImageView) findViewById(R.id.sw_angle);
        sw_angle.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams swLayoutParams = (RelativeLayout.LayoutParams) sw_angle.getLayoutParams();
        swLayoutParams.leftMargin = width - swLayoutParams.width;
        swLayoutParams.topMargin = seLayoutParams.topMargin;
        sw_angle.setLayoutParams(swLayoutParams);
    }

    /**
     * Runs after every surface size or format change; setting previewReady here is what enables
     * takePicture.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        restartPreview();
        previewReady = true;
    }

    /**
     * The preview callback is cleared before release so no frame arrives for a released camera;
     * nulling it lets takePicture reopen one.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * The JPEG bytes are copied into the start of a width-by-height single-channel Mat, sent to
     * the worker as "pictureTaken"; pausing stops preview frames while it is processed.
     */
    public void onPictureTaken(byte[] data, Camera camera) {
        Camera.Size pictureSize = camera.getParameters().getPictureSize();
        Mat mat = new Mat(new org.opencv.core.Size(pictureSize.width, pictureSize.height), CvType.CV_8UC1);
        mat.put(0, 0, data);
        setPaused(true);
        postToWorker("pictureTaken", mat);
        capturing = false;
    }

    /**
     * Wraps a tag and payload in a WorkerMessage; workerHandler is only created in onResume, so
     * calls must come after it.
     */
    public void postToWorker(String what, Object obj) {
        Message mesg = workerHandler.obtainMessage();
        mesg.obj = new WorkerMessage(what, obj);
        workerHandler.sendMessage(mesg);
    }

    /**
     * NV21 stores a full-height Y plane followed by interleaved VU at half height, so a 1920x1080
     * preview is 1080 + 540 = 1620 rows of 1920 bytes. Pausing before the post keeps one frame in
     * flight; the YUV Mat is released here, while the RGBA Mat passes to the worker.
     */
    public void onPreviewFrame(byte[] frame, Camera camera) {
        Camera.Size previewSize = camera.getParameters().getPreviewSize();

        if (focusReady && !paused) {
            setPaused(true);
            Mat yuv = new Mat(new org.opencv.core.Size(previewSize.width, previewSize.height * 1.5), CvType.CV_8UC1);
            yuv.put(0, 0, frame);

            Mat rgbaMat = new Mat(new org.opencv.core.Size(previewSize.width, previewSize.height), CvType.CV_8UC4);
            Imgproc.cvtColor(yuv, rgbaMat, Imgproc.COLOR_YUV2RGBA_NV21, 4);
            yuv.release();
            PreviewFrameMessage msg = new PreviewFrameMessage(
                    rgbaMat,
                    cropEnabled,
                    !cropEnabled && !capturing);
            postToWorker("previewFrame", msg);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 100 is the preview screen and 103 the gallery; both pass an OK result with data to
        // returnScannedResult.
        if (requestCode != 100) {
            if (requestCode == 103) {
                if (resultCode == RESULT_OK && data != null) {
                    returnScannedResult(data);
                }

            }
        } else if (resultCode == RESULT_OK && data != null) {
            returnScannedResult(data);
        }
    }

    /**
     * Reads the result path and returns it under the same key as a file Uri, then finishes; a
     * missing path leaves this screen open.
     */
    private void returnScannedResult(Intent data) {
        String scannedResult = data.getExtras().getString("scannedResult");
        if (scannedResult != null) {
            File scannedPdf = new File(scannedResult);
            Intent intent = new Intent();
            intent.putExtra("scannedResult", Uri.fromFile(scannedPdf));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (workerThread != null) {
            // HandlerThread.quit stops the looper and drops messages still queued.
            workerThread.quit();
        }
        // The scanImage tree is deleted and the manager cleared on every destroy, however the
        // activity ended.
        if (null != scanImageDir) {
            File scanImageDirFile = new File(scanImageDir);
            if (scanImageDirFile.exists()) {
                FileUtils.deleteDirectory(new File(scanImageDir));
            }
            scanManager.clear();
        }
    }

    /**
     * A null PDF folder leaves the label as it is. A missing folder, where listFiles returns null,
     * or an empty one shows plain text and disables the click; three files, for example, show the
     * count text formatted with "3" and enable it.
     */
    private void updateFinishButton() {
        String pdfFolder = scanManager.getPdfFolder();
        if (pdfFolder != null) {
            File[] imageFiles = new File(pdfFolder).listFiles();
            if (imageFiles == null) {
                /**
                 * 选中的文件被删除
                 */
                finishText.setClickable(false);
                finishText.setText(getString(R.string.complete_text));
            } else if (imageFiles.length > 0) {
                finishText.setText(getString(R.string.complete, imageFiles.length + ""));
                finishText.setClickable(true);
            } else {
                finishText.setClickable(false);
                finishText.setText(getString(R.string.complete_text));
            }
        }
    }

}
