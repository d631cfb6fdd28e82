/*
 * Runs a full-screen camera: it opens the device camera, shows its preview on a SurfaceView,
 * focuses and zooms, and takes JPEG pictures that are saved to the media store and returned to the
 * caller as a list of URIs. onCreate builds the views and opens the camera on a worker thread that
 * it then joins. onResume and surfaceChanged start the preview through startPreview, which pushes
 * every setting with applyParameters, and message 2 on the main-looper handler runs the one-time
 * initCamera setup. Later setting changes (flash, zoom, picture size, white balance) go through
 * queueFocusFlags, which applies them at once when the preview is idle or retries a second later.
 * Focus and capture share focusState (0 idle, 1 focusing, 2 focusing with a capture waiting, 3
 * focused, 4 failed), so a shutter press during a focus defers the picture to the autofocus
 * callback. The nested static classes are the callbacks and listeners, and most of them read and
 * write the activity's package-private fields directly.
 */
package com.velvovik.cloud.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CameraActivity extends Activity implements
        Camera.PreviewCallback, SurfaceHolder.Callback,
        View.OnClickListener, ShutterButtonListener {

    public static boolean flagDebugEnabled = false;
    private final static String TAG = "CameraActivity";

    /**
     * 1 means the preview is ready for focus and capture; startPreview sets it, and isPreviewReady
     * requires it together with focusState 0.
     */
    int previewState = 1; // 拍照状态
    /**
     * Created in each onResume and released and nulled in onPause, so code that can run while
     * paused must check it for null, as AutoFocusListener does.
     */
    ShutterController shutterController = null;
    /**
     * Set by OpenCameraTask when opening fails; initViews then shows the error dialog and onResume
     * skips starting the preview.
     */
    boolean cameraError = false; // 摄像头错误
    /**
     * True once initCamera has run; switchCamera clears it so that the next message 2 rebuilds
     * listeners, zoom and icons for the new camera.
     */
    private boolean initialized;
    boolean paused; // activity的生命周期状态
    int focusState = 0; // 对焦状态
    private final CameraErrorCallback errorCallback = new CameraErrorCallback();
    int retryCount = 0; //重试次数
    private final ZoomListener zoomListener = new ZoomListener(this);
    /**
     * Null when FeatureFlags.HAS_AUTO_FOCUS_MOVE_CALLBACK is false; setFocusMoveCallback casts it
     * and is only reached when that same flag is true.
     */
    private final Object autoFocusCallback = FeatureFlags.HAS_AUTO_FOCUS_MOVE_CALLBACK ? new AutoFocusCallbackHolder(this) : null;
    ContentResolver contentResolver;
    boolean fromImageCaptureIntent; //判断是否由拍照意图启动
    private boolean focusAreaSupported;
    private boolean meteringAreaSupported;
    private boolean flashSupported;
    private boolean continuousFocusSupported;

    boolean previewing = false; // 预览状态 是否正在预览
    Camera camera;
    private SurfaceView previewView;
    private SurfaceHolder previewHolder;
    /**
     * Refreshed from the camera at the start of every applyParameters and in initZoom; other
     * methods edit this copy, and a change takes effect only once camera.setParameters receives
     * it.
     */
    Camera.Parameters cameraParameters;

    private String focusMode; // 对焦模式
    private OrientationEventListener orientationListener;// 摄像头方向(根据传感器判断方向的方式)
    private GestureDetector gestureDetector; // 手势检测器
    private ScaleGestureDetector scaleDetector;
    /**
     * Index into zoomRatios and the value passed to Parameters.setZoom, kept between 0 and maxZoom
     * and reset to 0 on each resume.
     */
    int zoomIndex; // 记录当前zoom倍数
    int maxZoom;
    List<Integer> zoomRatios;
    /**
     * Latest step reported by smooth zoom, written even while the zoom is still moving.
     */
    int zoomValue;
    private int mountId;
    private int orgId;

    /**
     * The most recent picture; a thumbnail click opens it, and for a capture intent finish sends
     * it as the result data.
     */
    Uri lastImageUri;
    private ImageView thumbnailView;
    ImageSaver imageSaver;
    private FocusRectangle focusRectangle; //对焦框
    private ShutterButton shutterButton;
    ImageView flashModeButton; // 闪光灯模式
    private ImageView touchModeButton; // 触屏摄影模式
    private ImageView switchCameraButton;//切换摄像头按钮
    /**
     * Top-left corner of the focus frame in surface pixels, centred by computeFocusRectOffset or
     * moved to a tap by setFocusPoint.
     */
    private int focusLeft;
    private int focusTop;
    private int previewWidth;
    private int previewHeight;
    /**
     * Surface size seen by the last computeFocusRectOffset; it stays zero until then, which makes
     * setFocusPoint return early.
     */
    private int surfaceHeight;
    private int surfaceWidth;
    TextView zoomIndexView;
    FlashModePopup flashPopup;

    private String uploadFullPath = "";

    /**
     * URIs of every picture saved in this session, in order; null means none yet, and finish
     * returns them to the caller.
     */
    ArrayList<Uri> uploadedUris;

    private List<Camera.Size> pictureSizes;
    List<String> qualityEntries; //list of images quality choices
    List<String> whiteBalanceModes; //list of whiteBalanceModes

    long lastFocusEndTime;
    long lastAutoFocusTime;
    long lastZoomTime;
    long lastTouchTime;
    long lastPreviewTime;
    long resumeTime;
    public long captureStartTime;
    public long captureEndTime;
    public long saveStartTime;
    public long saveEndTime;
    public long idleTime;
    long focusStartTime; // 对焦开始时间
    /**
     * Bits collected by queueFocusFlags and not yet applied: 1 refreshes the preview frame rate
     * and 2 the zoom.
     */
    private int pendingFocusFlags;

    /**
     * Device orientation rounded to 0, 90, 180 or 270 by CameraOrientationListener.
     */
    int orientation = 0;
    ToneGenerator toneGenerator;

    private AutoFocusListener autoFocusListener = new AutoFocusListener(
            this);

    final PictureCallback jpegCallback = new PictureCallback(this);
    final RawPictureCallback rawCallback = new RawPictureCallback(this);
    final ShutterCallback shutterCallback = new ShutterCallback(this);

    /**
     * Runs on the main looper; ZoomHandler lists what each message code does.
     */
    final Handler handler = new ZoomHandler(this);

    /**
     * Only a CameraException from opening the camera becomes the error dialog; RuntimeExceptions
     * thrown by setPreviewDisplay or startPreview pass on to the caller.
     */
    final void retryStartPreview() {
        try {
            startPreview();
        } catch (CameraException e) {
            showCameraError();
        }
    }

    /**
     * Centres the focus frame on the preview, recomputing only when the view size differs from the
     * stored one. For example, a 1080 by 1440 preview with a 200 by 200 frame gives focusLeft 440
     * and focusTop 620.
     */
    private void computeFocusRectOffset() {
        SurfaceView preview = (SurfaceView) findViewById(R.id.camera_preview);
        int w = preview.getWidth();
        int h = preview.getHeight();
        Resources res = getResources();
        if (surfaceWidth != w || surfaceHeight != h) {
            focusLeft = (w - res.getDimensionPixelSize(R.dimen.focus_rect_width)) / 2;
            focusTop = (h - res.getDimensionPixelSize(R.dimen.focus_rect_height)) / 2;
            surfaceWidth = w;
            surfaceHeight = h;
        }
    }

    @SuppressWarnings("deprecation")
    private boolean hasMultipleCameras() {
        // Camera.getNumberOfCameras exists only from API 9, so Froyo (API 8) is treated as having
        // a single camera.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.FROYO) {
            return Camera.getNumberOfCameras() > 1;
        } else {
            return false;
        }
    }

    /**
     * Flips the stored camera id between back and front, then closes the camera, reopens it with
     * the new id and restarts the preview; any other stored id is left as it is, and the same
     * camera reopens.
     */
    private void switchCamera() {

        if (hasMultipleCameras()) {

            switch (CameraSettings.getCameraId(this)) {
                case Camera.CameraInfo.CAMERA_FACING_BACK:
                    CameraSettings.setCameraId(this, Camera.CameraInfo.CAMERA_FACING_FRONT);
                    break;
                case Camera.CameraInfo.CAMERA_FACING_FRONT:
                    CameraSettings.setCameraId(this, Camera.CameraInfo.CAMERA_FACING_BACK);
                    break;
            }

            // Message 2 is queued before the restart but is handled only after this click handler
            // returns, so initCamera sees the reopened camera. If reopening failed, camera is null
            // and message 2 does nothing.
            initialized = false;
            handler.sendEmptyMessage(2);

            stopPreview();
            releaseCamera();

            retryStartPreview();

            Log.i(TAG, "" + CameraSettings.getCameraId(this));
        } else {
            Toast.makeText(this, R.string.unsupport_function, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private void toggleTouchCapture() {
        // The setting is flipped first and then read back, so the toast and the icon both show the
        // new value.
        CameraSettings.setTouchCaptureEnabled(this, !CameraSettings.isTouchCaptureEnabled(this));
        if (CameraSettings.isTouchCaptureEnabled(this)) {
            Toast.makeText(this, R.string.on_touch_take_pic, Toast.LENGTH_SHORT).show();
            touchModeButton.setImageResource(R.drawable.ic_camera_touch_btn_enable);
        } else {
            Toast.makeText(this, R.string.off_touch_take_pic, Toast.LENGTH_SHORT).show();
            touchModeButton.setImageResource(R.drawable.ic_camera_touch_btn_unable);
        }
    }

    /**
     * Stored values 0, 1 and 2 map to auto, on and off; any other value leaves the flash mode
     * unchanged. Only the parameters copy changes here, and applyParameters sends it to the
     * camera.
     */
    private void applyFlashMode() {
        switch (CameraSettings.getFlashMode(this)) {
            case 0:
                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                break;
            case 1:
                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                break;
            case 2:
                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                break;
        }
    }

    private void applyZoom() {
        if (cameraParameters.isZoomSupported())
            cameraParameters.setZoom(zoomIndex);
    }

    /**
     * Picks the highest supported preview frame rate; a null list leaves the rate as it is.
     */
    private void applyPreviewFrameRate() {
        List<Integer> rates = cameraParameters.getSupportedPreviewFrameRates();
        if (rates != null) {
            Integer max = Collections.max(rates);
            cameraParameters.setPreviewFrameRate(max);
        }
    }

    private void updateFlashButtonVisibility() {
        flashModeButton.setVisibility(flashSupported ? View.VISIBLE : View.GONE);
    }

    /**
     * Without zoom support this returns before the gesture detectors are created, so pinch zoom
     * and tap-to-focus both stay inactive and dispatchTouchEvent skips them.
     */
    private void initZoom() {
        if (!cameraParameters.isZoomSupported()) return;
        // A fresh copy, so that maxZoom and the ratio table belong to the camera that is open now.
        cameraParameters = camera.getParameters();
        maxZoom = cameraParameters.getMaxZoom();
        zoomRatios = cameraParameters.getZoomRatios();
        scaleDetector = new ScaleGestureDetector(this, new ZoomScaleListener(this));
        gestureDetector = new GestureDetector(this, new ZoomGestureListener(this));
        camera.setZoomChangeListener(zoomListener);
    }

    /**
     * Registers the move callback only while the camera is in continuous-picture focus mode, and
     * clears it otherwise.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setFocusMoveCallback() {
        if (cameraParameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            camera.setAutoFocusMoveCallback((AutoFocusCallbackHolder) autoFocusCallback);
        } else {
            camera.setAutoFocusMoveCallback(null);
        }
    }

    // 预览就绪(1)且对焦空闲(0)
    private boolean isPreviewReady() {
        return previewState == 1
                && focusState == 0;
    }

    /**
     * Also requires a running preview, because Camera.autoFocus is only valid while the preview is
     * running.
     */
    private boolean canAutoFocus() {
        return isPreviewReady() && previewing;
    }

    /**
     * Removes only pending message 6.
     */
    private void cancelDelayedMessages() {
        handler.removeMessages(6);
    }

    /**
     * Among the sizes whose width-to-height ratio is within 0.05 of targetRatio, picks the one
     * whose height is nearest the display's shorter side; if none qualifies, it picks the nearest
     * height among all sizes. For a 4:3 picture (1.333) on a 1080 by 1920 display, 1440 by 1080
     * (height difference 0) beats 960 by 720, and 1920 by 1080 (ratio 1.778) is skipped. A null
     * list returns null.
     */
    private Camera.Size chooseOptimalSize(List<Camera.Size> sizes, double targetRatio) {
        final double ASPECT_TOLERANCE = 0.05;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        if (sizes == null) return null;

        Display display = getWindowManager().getDefaultDisplay();
        // Shorter side of the screen, whichever way the screen is turned.
        int targetHeight = Math.min(display.getHeight(), display.getWidth());
        // If the display reports no size, the window service's default display is asked again.
        if (targetHeight <= 0) {
            display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            targetHeight = display.getHeight();
        }

        // Try to find an size match aspect ratio and size
        for (Iterator<Camera.Size> iterator = sizes.iterator(); iterator.hasNext(); ) {
            Camera.Size size = iterator.next();
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            // The strict less-than keeps the first of several equally near sizes, in list order.
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            Log.v(TAG, "No preview size match the aspect ratio");
            minDiff = Double.MAX_VALUE;
            for (Iterator<Camera.Size> iterator = sizes.iterator(); iterator.hasNext(); ) {
                Camera.Size size = iterator.next();
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * The pattern comes from a string resource, and a new SimpleDateFormat with the default locale
     * is built on each call.
     */
    private String formatFileName(long created) {
        final Date date = new Date(created);
        final SimpleDateFormat format = new SimpleDateFormat(getString(R.string.image_file_name_format));
        return format.format(date);
    }

    /**
     * 初始化界面控件
     */
    private void initViews() {
        setContentView(R.layout.velvovik_camera);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        this.previewView = (SurfaceView) findViewById(R.id.camera_preview);
        // 打开摄像头比较费时，放到子线程中执行
        // 保证了setContentView能立即执行
        Thread openCameraThread = new Thread(new OpenCameraTask(this));
        // The thread opens the camera while the views below are inflated and wired; the join at
        // the end makes onCreate wait for it.
        openCameraThread.start();

        previewHolder = previewView.getHolder();
        // Older Android versions need the push-buffers type for a camera preview; newer ones
        // ignore it.
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Once this callback is registered, surfaceChanged starts or rebinds the preview when the
        // surface exists.
        previewHolder.addCallback(this);

        fromImageCaptureIntent = isImageCaptureIntent();
        LayoutInflater inflater = getLayoutInflater();
        View paramsViewRight = inflater.inflate(R.layout.camera_control_right, (ViewGroup) findViewById(R.id.camera));
        paramsViewRight.findViewById(R.id.param_set_btn).setOnClickListener(this);

        zoomIndexView = (TextView) findViewById(R.id.zoom_index);
        thumbnailView = (RotateImageView) findViewById(R.id.img_view);
        focusRectangle = (FocusRectangle) findViewById(R.id.focus_rectangle);
        shutterButton = (ShutterButton) findViewById(R.id.take_pic_imgbtn);
        shutterButton.setOnShutterButtonListener(this);

        thumbnailView.setOnClickListener(this);

        View paramsViewLeft = inflater.inflate(R.layout.camera_control_left, (ViewGroup) findViewById(R.id.frame));
        touchModeButton = (RotateImageView) paramsViewLeft.findViewById(R.id.camera_touch_btn);
        switchCameraButton = (RotateImageView) paramsViewLeft.findViewById(R.id.camera_switch_btn);
        flashModeButton = (RotateImageView) paramsViewLeft.findViewById(R.id.camera_flash_mode_btn);
        flashModeButton.setOnClickListener(this);
        touchModeButton.setOnClickListener(this);
        switchCameraButton.setOnClickListener(this);

        flashPopup = new FlashModePopup(this, this);
        flashPopup.setOnDismissListener(new FlashPopupDismissListener(this));

        // After the join, either camera is set or cameraError is true, so onResume can rely on one
        // of them; an interrupt skips the check.
        try {
            openCameraThread.join();
            if (cameraError)
                showCameraError();
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Turns a tap in surface pixels into the driver's -1000..1000 area coordinates. The frame is
     * centred on the tap, clamped inside the surface, and each edge is then scaled. With a surface
     * 1000 pixels wide, a 200-pixel frame and a tap at x 600, x becomes 500, so the area spans 0
     * to 400 horizontally.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setFocusPoint(int x, int y) {
        // Zero until computeFocusRectOffset has measured the surface; the divisions below need it
        // to be non-zero.
        if (surfaceHeight == 0) return;
        Resources resources = getResources();

        int focusRectangleWidth = resources.getDimensionPixelSize(R.dimen.focus_rect_width);
        int focusRectangleHeight = resources.getDimensionPixelSize(R.dimen.focus_rect_height);

        x -= focusRectangleWidth / 2;
        x = CameraUtil.clamp(x, 0, surfaceWidth - focusRectangleWidth);

        y -= focusRectangleHeight / 2;
        y = CameraUtil.clamp(y, 0, surfaceHeight - focusRectangleHeight);

        Rect rect = new Rect(x * 2000 / surfaceWidth - 1000,
                y * 2000 / surfaceHeight - 1000,
                (x + focusRectangleWidth) * 2000 / surfaceWidth - 1000,
                (y + focusRectangleHeight) * 2000 / surfaceHeight - 1000);

        // Metering and focus get the same rectangle, each with weight 1.
        if (meteringAreaSupported) {
            List<Camera.Area> list = new ArrayList<Camera.Area>();
            list.add(new Camera.Area(rect, 1));
            cameraParameters.setMeteringAreas(list);
        }
        if (focusAreaSupported) {
            List<Camera.Area> list = new ArrayList<Camera.Area>();
            list.add(new Camera.Area(rect, 1));
            cameraParameters.setFocusAreas(list);
        }

        // If the driver rejects the areas, the failure is ignored and the frame still moves to the
        // tap.
        try {
            camera.setParameters(cameraParameters);
        } catch (RuntimeException ex) {
        }

        focusLeft = x;
        focusTop = y;
        focusRectangle.setFocusPosition(x, y, focusAreaSupported);
    }

    /**
     * On any failure the camera is released before the exception is rethrown, so the next
     * startPreview opens it again.
     */
    private void setPreviewDisplay(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (Throwable ex) {
            releaseCamera();
            throw new RuntimeException("setPreviewDisplay failed", ex);
        }
    }

    /**
     * 触屏半按快门键对焦
     */
    private void handleHalfShutter(boolean pressed) {

        // Pressing starts an autofocus and releasing cancels it; in infinity focus mode neither
        // happens.
        if (!focusMode.equals(Camera.Parameters.FOCUS_MODE_INFINITY)) {

            if (pressed)
                startAutoFocus();
            else
                cancelFocus();
        }

    }

    /**
     * Builds the thumbnail of a new picture. Decoding with inSampleSize 16 keeps one pixel in 16
     * in each direction, so a 4000 by 3000 JPEG becomes about 250 by 187. The result is rotated by
     * the capture orientation and handed to imageSaver together with the picture's URI.
     */
    final void saveJpeg(byte[] jpegData, int orientation, Uri uri) {

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inSampleSize = 16;

        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
        bitmap = CameraUtil.rotate(bitmap, orientation);

        imageSaver.setData(uri, bitmap);
    }

    /**
     * The icons follow the stored settings; a flash value other than 0, 1 or 2 keeps the current
     * flash icon.
     */
    private void updateModeIcons() {
        if (CameraSettings.getFlashMode(this) == 1)
            flashModeButton
                    .setImageResource(R.drawable.ic_camera_flash_on);
        else if (CameraSettings.getFlashMode(this) == 0) {
            flashModeButton.setImageResource(R.drawable.ic_camera_flash_auto);
        } else if (CameraSettings.getFlashMode(this) == 2) {
            flashModeButton.setImageResource(R.drawable.ic_camera_flash_off);
        }
        touchModeButton.setImageResource(CameraSettings.isTouchCaptureEnabled(this) ? R.drawable.ic_camera_touch_btn_enable
                : R.drawable.ic_camera_touch_btn_unable);

    }

    /**
     * Every id looked up here must be a RotateImageView in the inflated layouts, or the cast
     * fails.
     */
    final void setRotation(int degree) {
        ((RotateImageView) findViewById(R.id.img_view)).setDegree(degree);
        ((RotateImageView) findViewById(R.id.param_set_btn)).setDegree(degree);
        ((RotateImageView) findViewById(R.id.camera_flash_mode_btn)).setDegree(degree);
        ((RotateImageView) findViewById(R.id.camera_touch_btn)).setDegree(degree);
        ((RotateImageView) findViewById(R.id.camera_switch_btn)).setDegree(degree);
        if (flashPopup != null)
            flashPopup.setDegree(degree);
    }

    /**
     * The idle handler goes on the calling thread's queue. initCamera runs from the main-looper
     * handler, so it lands on the main queue and runs once that queue has nothing pending.
     */
    private void scheduleIdleInit() {
        getMainLooper();
        Looper.myQueue().addIdleHandler(new IdleInitHandler(this));
    }

    /**
     * Applies the collected bits only while the preview is ready and focusState is 0; otherwise
     * message 5 calls back with 0 after a second to check again, with at most one such message
     * pending. While focusState stays 3 or 4 after a focus, the check repeats every second until a
     * click or a reset returns it to 0. Without a camera the bits are dropped.
     */
    final void queueFocusFlags(int flags) {
        pendingFocusFlags |= flags;
        if (camera == null) pendingFocusFlags = 0;
        else if (isPreviewReady()) {
            applyParameters(pendingFocusFlags);
            pendingFocusFlags = 0;
        } else if (!handler.hasMessages(5))
            handler.sendEmptyMessageDelayed(5, 1000);
    }

    /**
     * Opens the camera if needed, binds the surface, applies every setting (-1 sets all flag
     * bits), records the focus mode and starts the preview. A paused or finishing activity returns
     * without doing any of this.
     */
    final void startPreview() throws CameraException {
        if (paused || isFinishing()) return;

        openCamera();
        // The running preview is stopped before the display and parameters are changed.
        if (previewing) stopPreview();

        setPreviewDisplay(previewHolder);

        applyParameters(-1);

        focusMode = cameraParameters.getFocusMode();
        // A null focus mode is treated as auto, so the later equals calls on focusMode never see
        // null.
        if (focusMode == null) {
            focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
        }

        if (continuousFocusSupported && FeatureFlags.HAS_AUTO_FOCUS_MOVE_CALLBACK) {
            Log.i(TAG, "isContinueFocusSupport");
            setFocusMoveCallback();
        }

        camera.setErrorCallback(errorCallback);

        try {
            Log.i(TAG, "startPreview");
            camera.startPreview();
        } catch (Throwable ex) {
            releaseCamera();
            throw new RuntimeException("startPreview failed", ex);
        }
        // Set only after a successful start, together with clearing the retry counter and marking
        // the preview ready.
        previewing = true;
        retryCount = 0;
        previewState = 1;
    }

    /**
     * Reads the camera's current parameters, changes them and writes them back in a single
     * setParameters call. Bit 1 of flagCode adds the frame rate and bit 2 the zoom. Flash, picture
     * size, preview size and white balance are applied on every call, and the feature-support
     * fields used elsewhere are refreshed here.
     */
    final void applyParameters(int flagCode) {
        cameraParameters = camera.getParameters();
        if ((flagCode & 1) != 0) {
            applyPreviewFrameRate();
        }
        if ((flagCode & 2) != 0) {
            applyZoom();
        }
        flashSupported = hasFlashFeature();
        if (flashSupported) {
            applyFlashMode();
        }

        focusAreaSupported = CameraUtil.isFocusAreaSupported(cameraParameters);
        meteringAreaSupported = CameraUtil.isMeteringAreaSupported(cameraParameters);

        String refSize = CameraSettings.getPictureSize(this);
        // With no saved size, CameraSettings.initPictureSize is asked for one instead.
        if (refSize == null)
            CameraSettings.initPictureSize(this, cameraParameters);
        else {
            CameraSettings.setPictureSize(refSize, cameraParameters.getSupportedPictureSizes(),
                    cameraParameters);
        }
        //The image size should alwalys set before pv size
        Camera.Size PictureSize = cameraParameters.getPictureSize();

        PreviewFrameLayout previewframe = (PreviewFrameLayout) findViewById(R.id.frame_layout);
        // The preview frame takes the picture's aspect ratio, and the preview size is chosen to
        // match it, so the preview shows the picture's framing.
        previewframe.setAspectRatio((double) PictureSize.width / PictureSize.height);
        Camera.Size pvsize = chooseOptimalSize(cameraParameters
                        .getSupportedPreviewSizes(),
                (double) PictureSize.width / PictureSize.height);
        if (pvsize != null) {
            cameraParameters.setPreviewSize(pvsize.width, pvsize.height);
            previewWidth = pvsize.width;
            previewHeight = pvsize.height;

            com.velvovik.library.util.AppLog.debug(TAG, previewWidth + ":" + previewHeight);
        }

        // A null focus-mode list leaves continuousFocusSupported as it was.
        if (cameraParameters.getSupportedFocusModes() != null) {
            continuousFocusSupported = cameraParameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        pictureSizes = cameraParameters.getSupportedPictureSizes();
        qualityEntries = CameraSettings.getPictureSizeEntries(pictureSizes, this);
        String whiteBalanceSetting = CameraSettings.getWhiteBalance(this);
        // The saved white balance is applied only if the camera lists it; otherwise
        // whiteBalanceModes keeps its earlier value, and while it is null the settings menu hides
        // the white-balance row.
        if (CameraUtil.isSupported(whiteBalanceSetting, cameraParameters
                .getSupportedWhiteBalance())) {
            cameraParameters.setWhiteBalance(whiteBalanceSetting);
            whiteBalanceModes = cameraParameters.getSupportedWhiteBalance();
        }

        // None of the changes above reach the camera before this call.
        camera.setParameters(cameraParameters);
    }

    /**
     * Does nothing without an open camera or a running preview, so onPause and surfaceDestroyed
     * can both call it.
     */
    private void stopPreview() {

        if (camera != null && previewing) {
            camera.stopPreview();
            Log.i(TAG, "stopPreview");
            previewing = false;
        }

    }

    /**
     * Gives the camera back through CameraHolder and drops the zoom listener and the reference;
     * the next openCamera opens it again.
     */
    private void releaseCamera() {
        if (camera != null) {
            CameraHolder.instance().release();
            camera.setZoomChangeListener(null);
            camera = null;
            previewing = false;
        }
    }

    /**
     * Opens the stored camera id only when no camera is open; a failure surfaces as
     * CameraException.
     */
    private void openCamera() throws CameraException {
        if (camera == null) {
            camera = CameraHolder.instance().open(CameraSettings.getCameraId(this));
        }
    }

    private boolean isImageCaptureIntent() {
        String action = getIntent().getAction();
        return MediaStore.ACTION_IMAGE_CAPTURE.equals(action);
    }

    private void clearKeepScreenOn() {
        handler.removeMessages(4);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Each user interaction keeps the screen on and restarts the 60-second timer: the old message
     * 4 is removed before a new one is queued, so the flag is cleared a minute after the last
     * touch.
     */
    private void keepScreenOn() {
        handler.removeMessages(4);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler.sendEmptyMessageDelayed(4, 60000);
    }

    /**
     * Opens the last picture through a chooser; without a last picture nothing happens, and
     * without a viewer a toast is shown.
     */
    private void openLastImage() {
        if (lastImageUri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setDataAndType(lastImageUri, "image/*");
            try {
                startActivity(Intent.createChooser(intent, getText(R.string.title_open_image)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.no_way_to_open_image, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * post 初始化工作
     */
    final void initCamera() {
        // One-time setup that needs an open camera: thumbnail, orientation listener, focus frame,
        // brightness, shutter tone, zoom and icons. Message 2 calls it, and clearing initialized,
        // as switchCamera does, makes it run again. An old orientation listener is disabled before
        // it is replaced.
        if (!initialized) {
            contentResolver = getContentResolver();
            imageSaver = new ImageSaver(getResources(), thumbnailView, contentResolver);
            imageSaver.loadThumbnail(ImageManager.getThumbnailPath());
            // lastImageUri starts as the URI of the thumbnail loaded from disk.
            lastImageUri = imageSaver.getUri();
            //判断手机方向的监听器
            if (orientationListener != null) orientationListener.disable();
            orientationListener = new CameraOrientationListener(this, this);
            orientationListener.enable();

            updateFocusUi();
            adjustBrightness();

            createToneGenerator();
            initZoom();
            updateFlashButtonVisibility();
            updateModeIcons();
            initialized = true;
            scheduleIdleInit();
        }
    }

    /**
     * onResume 设置部分功能
     */
    private void resumeCamera() {
        // Used instead of initCamera once setup has run, so orientationListener is already set.
        // The zoom listener is set again because releaseCamera removed it from the previous
        // camera.
        orientationListener.enable();
        camera.setZoomChangeListener(zoomListener);
        if (!fromImageCaptureIntent) {
            refreshThumbnail();
        }
    }

    /**
     * 创建ToneGenerator
     */
    private void createToneGenerator() {
        // Any failure to create the generator leaves toneGenerator null, so users must check for
        // null, as onPause does.
        try {
            if (toneGenerator != null) toneGenerator.release();
            toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
        } catch (Throwable ex) {
            toneGenerator = null;
        }
    }

    // 对焦状态: 0 空闲, 1 对焦中, 2 拍照前对焦中, 3 对焦成功, 4 对焦失败
    final void updateFocusUi() {
        // The frame is re-centred only with focus-area support; otherwise it keeps its last
        // offsets.
        if (focusAreaSupported) computeFocusRectOffset();
        if (focusRectangle == null) return;
        focusRectangle.setFocusPosition(focusLeft, focusTop, focusAreaSupported);
        if (focusState == 1
                || focusState == 2) {
            focusRectangle.showFocusing();
        } else if (focusState == 3) {
            focusRectangle.showFocused();
        } else if (focusState == 4) {
            focusRectangle.showFailed();
        } else {
            focusRectangle.clearDrawable();
        }
    }

    /**
     * Fixes this window's brightness at 0.7 only when automatic brightness is on; a missing
     * setting is read as manual, and then nothing changes.
     */
    private void adjustBrightness() {
        Window window = getWindow();
        if (android.provider.Settings.System.getInt(getContentResolver(),
                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            WindowManager.LayoutParams winParams = window.getAttributes();
            winParams.screenBrightness = 0.7f;
            window.setAttributes(winParams);
        }
    }

    /**
     * Queries the external camera bucket and takes its last item as the newest picture; with no
     * items the saver is cleared. The query result is closed in both cases.
     */
    private void loadLastThumbnail() {
        final ImageItem imageItem = ImageManager.queryImages(contentResolver, storageLocation(), 1,
                1, ImageManager.CAMERA_BUCKET_ID);
        int count = imageItem.getCount();
        if (count > 0) {
            int index = count - 1;
            ImageItemInfo imageItemInfo = imageItem.getImageAt(index);
            Uri uri = imageItemInfo.getUri();
            Bitmap bitmap = imageItemInfo.getThumbnail();
            imageSaver.setData(uri, bitmap);
        } else {
            imageSaver.setData(null, null);
        }

        imageItem.close();
    }

    private void refreshThumbnail() {
        loadLastThumbnail();
        imageSaver.updateDisplay();
    }

    private static StorageType storageLocation() {
        return StorageType.EXTERNAL;
    }

    /**
     * Starts a focus only while the preview runs and is ready and no focus is in progress;
     * otherwise the call is ignored. AutoFocusListener handles the end of the focus.
     */
    private void startAutoFocus() {
        if (canAutoFocus()) {
            focusStartTime = System.currentTimeMillis();
            focusState = 1;
            updateFocusUi();
            camera.autoFocus(autoFocusListener);
        }
    }

    /**
     * In state 2 a capture waits on the running focus, so that focus is neither cancelled nor
     * reset; releasing the half-press after pressing the shutter still lets the picture be taken.
     */
    private void cancelFocus() {
        if (focusState == 1 || focusState == 3
                || focusState == 4) {
            if (camera != null) {
                camera.cancelAutoFocus();
            }
        }
        if (focusState != 2) resetFocusState();
    }

    final void resetFocusState() {
        focusState = 0;
        updateFocusUi();
    }

    /**
     * While a half-press focus is still running (state 1), the capture is deferred by moving to
     * state 2, and AutoFocusListener takes the picture when the focus ends. In infinity mode, or
     * once focus has succeeded or failed (3 or 4), the capture starts at once.
     */
    final void takePicture() {
        if (!focusMode.equals(Camera.Parameters.FOCUS_MODE_INFINITY)
                && focusState != 3
                && focusState != 4) {
            if (focusState == 1) { //autofocus after HALF-SHUTTER DOWN
                focusState = 2;
            } else if (focusState == 0) {

            }
        } else {

            shutterController.capture();

        }


    }

    /**
     * 显示系统设置列表
     */
    private void showSettingsMenu() {
        // Builds the settings dialog, which shows the current size and white balance, plus two
        // list dialogs opened from its rows. Despite the names, whitebalanceSetView and its dialog
        // carry the picture-size list, while imageQualityView carries the white-balance modes.
        View customParamsView = LayoutInflater.from(this).inflate(R.layout.camera_setting_menu, null);
        ((TextView) customParamsView.findViewById(R.id.setting_size_tv)).setText(CameraSettings.getPictureSize(this));
        ((TextView) customParamsView.findViewById(R.id.setting_whitebalance_tv)).setText(CameraUtil.getEntryText(this, "pref_camera_whitebalance_entry", CameraSettings.getWhiteBalance(this)));

        final android.app.AlertDialog paramsDialog = new android.app.AlertDialog.Builder(this).setView(customParamsView).create();
        paramsDialog.show();

        View whitebalanceSetView = LayoutInflater.from(this).inflate(R.layout.camera_setting_list_view, null);
        ((TextView) whitebalanceSetView.findViewById(R.id.setting_title_tv)).setText(R.string.camera_photo_quality);

        View imageQualityView = LayoutInflater.from(this).inflate(R.layout.camera_setting_list_view, null);

        final android.app.AlertDialog imageQualityDialog = new android.app.AlertDialog.Builder(this).setView(imageQualityView).create();
        ((TextView) imageQualityView.findViewById(R.id.setting_title_tv)).setText(R.string.camera_whitebalance);

        // whiteBalanceModes stays null until applyParameters finds the saved white balance
        // supported; while it is null the row is hidden.
        if (whiteBalanceModes != null) {
            ((ListView) imageQualityView.findViewById(R.id.setting_list)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, CameraUtil.getEntryTexts(this, whiteBalanceModes, "pref_camera_whitebalance_entry")));
            customParamsView.findViewById(R.id.settting_item_whitebalance_ll).setOnClickListener(new WhiteBalanceMenuClickListener(this, paramsDialog, imageQualityDialog));
            ((ListView) imageQualityView.findViewById(R.id.setting_list)).setOnItemClickListener(new WhiteBalanceItemClickListener(this, imageQualityDialog));
        } else {
            customParamsView.findViewById(R.id.settting_item_whitebalance_ll).setVisibility(View.GONE);
        }

        android.app.AlertDialog whitebalanceSetDialog = new android.app.AlertDialog.Builder(this).setView(whitebalanceSetView).create();
        ((ListView) whitebalanceSetView.findViewById(R.id.setting_list)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, qualityEntries));

        ((ListView) whitebalanceSetView.findViewById(R.id.setting_list)).setOnItemClickListener(new QualityItemClickListener(this, whitebalanceSetDialog));

        customParamsView.findViewById(R.id.settting_item_quality_ll).setOnClickListener(new QualityMenuClickListener(this, paramsDialog, whitebalanceSetDialog));
    }

    /**
     * Flash counts only for the back camera, and only if the system lists FEATURE_CAMERA_FLASH;
     * for the front camera this always returns false.
     */
    private boolean hasFlashFeature() {
        PackageManager pm = getPackageManager();
        FeatureInfo[] fis = pm.getSystemAvailableFeatures();

        if (CameraSettings.getCameraId(this) == Camera.CameraInfo.CAMERA_FACING_BACK) {
            boolean isFlashSupported = false;
            for (FeatureInfo fi : fis)
                if (PackageManager.FEATURE_CAMERA_FLASH.equals(fi.name)) {
                    isFlashSupported = true;
                }
            return isFlashSupported;
        } else
            return false;
    }

    private void showCameraError() {
        Resources res = getResources();
        CameraUtil.showError(this, res.getString(R.string.storage_camera_error_title),
                res.getString(R.string.cannot_connect_camera));
    }

    // zoom倍率
    public String formatZoomRatio(int ratio) {

        // Camera zoom ratios are in hundredths, where 100 means 1x. Dividing by 10 twice keeps one
        // decimal and drops the rest: 235 becomes 23 and then "2.3x", and 100 gives "1.0x".
        int scaled = ratio / 10;

        int whole = scaled / 10;
        int fraction = scaled % 10;

        return whole + "." + fraction + "x";
    }

    /** 处理快门按钮对应的事件 **/
    @Override
    public void onShutterPressed(ShutterButton b) {
        // Presses while paused are ignored, because the camera has been released.
        if (paused)
            return;
        switch (b.getId()) {
            case R.id.take_pic_imgbtn:
                takePicture();
                break;
        }

    }

    @Override
    public void onShutterHalfPressed(ShutterButton b, boolean pressed) {
        if (paused)
            return;
        switch (b.getId()) {
            case R.id.take_pic_imgbtn:
                handleHalfShutter(pressed);
                break;
        }
    }

    /** 处理触控事件的分发 **/
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detectors see an event only when no view consumed it and both detectors exist;
        // because || and && stop early, the gesture detector then sees it only if the scale
        // detector returned true. The result is true unless no view consumed the event, both
        // detectors exist and one of them returned false.
        return super.dispatchTouchEvent(ev)
                || scaleDetector == null
                || gestureDetector == null
                || (scaleDetector.onTouchEvent(ev) && gestureDetector
                .onTouchEvent(ev));
    }

    /** 拍照界面关闭时的程序 **/
    @Override
    public void finish() {

        // Pictures saved in this session are returned together with mount_id and upload_fullpath
        // from the start intent, and for a capture intent lastImageUri becomes the result data as
        // well. With no pictures, the RESULT_CANCELED set in onCreate stands. PictureCallback's
        // own setResult for a capture intent is replaced by this fuller intent.
        if (uploadedUris != null && uploadedUris.size() > 0) {
            Intent i = new Intent();
            i.putExtra("upload_list", uploadedUris);
            i.putExtra("mount_id", mountId);
            i.putExtra("upload_fullpath", uploadFullPath);
            if (fromImageCaptureIntent) i.setData(lastImageUri);
            setResult(RESULT_OK, i);
        }
        super.finish();
    }

    @Override
    public void onClick(View v) {
        // Message 6 is queued before the click is handled and runs after it, so any click clears a
        // finished focus frame (state 3 or 4).
        handler.sendEmptyMessage(6);
        switch (v.getId()) {
            case R.id.camera_switch_btn:
                switchCamera();
                break;

            case R.id.camera_touch_btn:
                toggleTouchCapture();
                break;
            case R.id.camera_flash_mode_btn:

                if (flashPopup != null) {

                    flashPopup.show();
                } else {
                    flashPopup = new FlashModePopup(this, this);
                    flashPopup.show();
                }

                break;
            case R.id.img_view:
                openLastImage();
                break;
            case R.id.param_set_btn:

                showSettingsMenu();

                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Intent intent = getIntent();
        // A missing upload_fullpath gives null, and missing ids give 0.
        uploadFullPath = intent.getStringExtra("upload_fullpath");
        mountId = intent.getIntExtra("mount_id", 0);
        orgId = intent.getIntExtra("org_id", 0);

        initViews();

        // The result starts as cancelled; finish replaces it once a picture has been saved.
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    protected void onDestroy() {
        // 清理handler中的消息
        cancelDelayedMessages();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (event.getKeyCode()) {

            // The camera key acts as a half-press followed by the shutter: if a focus can start,
            // takePicture finds state 1 and defers the capture to the end of that focus. The event
            // still goes on to super.
            case KeyEvent.KEYCODE_CAMERA://拍照键
                handleHalfShutter(true);
                takePicture();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Set first, so callbacks that arrive during teardown see paused and return. The preview
        // is stopped before the camera is released.
        paused = true;
        stopPreview();
        releaseCamera();
        // 清除常亮状态
        clearKeepScreenOn();
        // The orientation listener and imageSaver exist only after initCamera.
        if (initialized) {
            orientationListener.disable();
            if (!fromImageCaptureIntent)
                imageSaver.saveThumbnail(ImageManager.getThumbnailPath());
        }
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
        // onResume builds a new controller.
        shutterController.release();
        shutterController = null;
        // Pending zoom-label and setup messages are dropped; onResume sends message 2 again if
        // setup has not run.
        handler.removeMessages(3);
        handler.removeMessages(2);
        super.onPause();
        GKApplication.getInstance().activityPaused();

    }

    // do nothing
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        resumeTime = 0;
        // Zoom starts at index 0 for the reopened camera, and startPreview applies it along with
        // every other flag.
        zoomIndex = 0;
        shutterController = new ShutterController(this);

        // The camera was released in onPause, so the preview is restarted here unless opening
        // failed in onCreate; if starting fails, the setup below is skipped.
        if (!previewing && !cameraError) {
            try {
                startPreview();
            } catch (CameraException e) {
                showCameraError();
                return;
            }
        }

        // A non-null holder means the surface still exists, since surfaceDestroyed clears it;
        // otherwise surfaceChanged does the setup when the surface returns.
        if (previewHolder != null) {
            if (!initialized) {
                handler.sendEmptyMessage(2);
            } else {
                resumeCamera();
            }
        }
        GKApplication.getInstance().activityResumed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        keepScreenOn();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

        if (holder.getSurface() == null) {
            Log.d(TAG, "holder.getSurface() == null");
            return;
        }
        // Stored before the checks below, so a later startPreview from onResume can bind this
        // surface.
        previewHolder = holder;
        // 有可能在onResume之前执行
        if (camera == null || paused || isFinishing())
            return;
        // A preview already running on a surface that is just being created only needs the new
        // display; any other change restarts the preview so that it picks up the surface.
        if (previewing && holder.isCreating()) {
            setPreviewDisplay(holder);
        } else {

            retryStartPreview();
        }


        if (!initialized) {
            handler.sendEmptyMessage(2);
        } else {
            resumeCamera();
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview stops with its surface, but the camera stays open until onPause.
        stopPreview();
        previewHolder = null;

    }

    /**
     * Messages of the screen: 2 finishes setup once the camera runs, 3 hides the zoom label, 4
     * lets the screen turn off again after a minute without touch, 5 applies focus flags that
     * had to wait, and 6 (sent on every click) clears a focus frame left from an earlier focus.
     */
    private static class ZoomHandler extends Handler {
        /**
         * A weak reference lets the activity be collected while messages are still queued.
         */
        private final java.lang.ref.WeakReference<CameraActivity> activityRef;

        ZoomHandler(CameraActivity activity) {
            super(Looper.getMainLooper());
            activityRef = new java.lang.ref.WeakReference<>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            CameraActivity activity = activityRef.get();
            // Messages that arrive after the activity is gone or finishing are dropped.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 2:
                    if (activity.camera != null) {
                        activity.initCamera();
                    }
                    break;
                case 3:
                    activity.zoomIndexView.setVisibility(View.GONE);
                    break;
                case 4:
                    activity.clearKeepScreenOn();
                    break;
                case 5:
                    activity.queueFocusFlags(0);
                    break;
                case 6:
                    if (activity.focusState == 3 || activity.focusState == 4) {
                        activity.resetFocusState();
                    }
                    break;
            }
        }
    }

    /**
     * Opens the camera off the main thread; a failure is remembered so the screen shows the error.
     */
    private static class OpenCameraTask implements Runnable {
        private final CameraActivity activity;

        OpenCameraTask(CameraActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            try {
                // Runs on the worker thread started in initViews; camera is written here and read
                // on the main thread after the join.
                activity.openCamera();
            } catch (CameraException e) {
                activity.cameraError = true;
            }
        }
    }

    /**
     * The end of an autofocus: the frame shows the outcome, and a capture that waited on the
     * focus (state 2) is taken now.
     */
    private static class AutoFocusListener implements Camera.AutoFocusCallback {
        private final CameraActivity activity;

        AutoFocusListener(CameraActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // The end time is recorded even while paused.
            activity.lastFocusEndTime = System.currentTimeMillis();
            if (activity.paused) {
                return;
            }
            // A callback that arrives in any state other than 1 or 2 changes nothing.
            boolean captureWaiting = activity.focusState == 2;
            if (activity.focusState == 1 || captureWaiting) {
                activity.focusState = success ? 3 : 4;
                activity.updateFocusUi();
                if (captureWaiting && activity.shutterController != null) {
                    activity.shutterController.capture();
                }
            }
        }
    }

    /**
     * Logs camera errors; a dead camera service ends the screen.
     */
    private static class CameraErrorCallback implements Camera.ErrorCallback {
        @Override
        public void onError(int error, Camera camera) {
            Log.e(TAG, "camera error " + error);
            // Other error codes are only logged.
            if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                throw new RuntimeException("camera media server died");
            }
        }
    }

    /**
     * Follows how the device is held, in steps of 90 degrees, and turns the buttons with it.
     */
    private static class CameraOrientationListener extends OrientationEventListener {
        private final CameraActivity activity;

        CameraOrientationListener(CameraActivity activity, Context context) {
            super(context);
            this.activity = activity;
        }

        @Override
        public void onOrientationChanged(int orientation) {
            if (orientation == ORIENTATION_UNKNOWN) {
                return;
            }
            // Rounds to the nearest multiple of 90: 100 gives 145 / 90 * 90 = 90, and 350 gives
            // 360, which % 360 turns into 0.
            int rounded = ((orientation + 45) / 90 * 90) % 360;
            // The views are turned only when the rounded value changes, not on every sensor event.
            if (rounded != activity.orientation) {
                activity.orientation = rounded;
                // The buttons turn the other way, so they stay upright for the user.
                activity.setRotation(-rounded);
            }
        }
    }

    /**
     * Applies the flash mode chosen in the popup and updates the flash button.
     */
    private static class FlashPopupDismissListener implements android.widget.PopupWindow.OnDismissListener {
        private final CameraActivity activity;

        FlashPopupDismissListener(CameraActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onDismiss() {
            activity.updateModeIcons();
            // queueFocusFlags with 0 still runs applyParameters when the preview is idle, and that
            // applies the stored flash mode on every call.
            activity.queueFocusFlags(0);
        }
    }

    /**
     * Work left for when the screen is idle after setup: the thumbnail of the last picture.
     */
    private static class IdleInitHandler implements android.os.MessageQueue.IdleHandler {
        private final CameraActivity activity;

        IdleInitHandler(CameraActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean queueIdle() {
            activity.idleTime = System.currentTimeMillis();
            if (!activity.paused && !activity.fromImageCaptureIntent && activity.imageSaver != null) {
                // lastImageUri then points at the newest picture the gallery query found.
                activity.refreshThumbnail();
                activity.lastImageUri = activity.imageSaver.getUri();
            }
            // Runs once.
            return false;
        }
    }

    /**
     * The moment of capture.
     */
    private static class ShutterCallback implements Camera.ShutterCallback {
        private final CameraActivity activity;

        ShutterCallback(CameraActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onShutter() {
            activity.captureEndTime = System.currentTimeMillis();
        }
    }

    /**
     * The raw picture is not kept; only its arrival is noted.
     */
    private static class RawPictureCallback implements Camera.PictureCallback {
        private final CameraActivity activity;

        RawPictureCallback(CameraActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // This and ShutterCallback both write captureEndTime, so it holds the time of
            // whichever callback came last.
            activity.captureEndTime = System.currentTimeMillis();
        }
    }

    /**
     * Saves the JPEG into the camera folder and the media store, shows its thumbnail, adds it to
     * the pictures returned to the caller, and restarts the preview. Opened for a capture intent,
     * the screen returns the picture at once.
     */
    private static class PictureCallback implements Camera.PictureCallback {
        private final CameraActivity activity;

        PictureCallback(CameraActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (activity.paused || data == null) {
                return;
            }
            activity.saveStartTime = System.currentTimeMillis();
            // One timestamp supplies both the title and the stored date, so the file name matches
            // the media record.
            long dateTaken = System.currentTimeMillis();
            String title = activity.formatFileName(dateTaken);
            int rotation = activity.shutterController != null ? activity.shutterController.jpegRotation() : 0;
            Uri uri = ImageManager.addImage(activity.contentResolver, title, dateTaken, title + ".jpg", data, rotation);
            activity.saveEndTime = System.currentTimeMillis();
            // A failed insert only shows a toast; the preview is still restarted below.
            if (uri == null) {
                Toast.makeText(activity, R.string.storage_camera_error_title, Toast.LENGTH_SHORT).show();
            } else {
                activity.saveJpeg(data, rotation, uri);
                activity.lastImageUri = uri;
                if (activity.uploadedUris == null) {
                    activity.uploadedUris = new ArrayList<>();
                }
                activity.uploadedUris.add(uri);
                if (activity.fromImageCaptureIntent) {
                    // finish then adds the upload list and sets the same URI as the result data.
                    activity.setResult(RESULT_OK, new Intent().setData(uri));
                    activity.finish();
                    return;
                }
            }
            // The camera stops its preview to take a picture.
            activity.previewing = false;
            // Focus returns to idle and the frame is cleared before the preview restarts, so the
            // next shutter press starts afresh.
            activity.focusState = 0;
            activity.updateFocusUi();
            activity.retryStartPreview();
        }
    }

    /**
     * The quality row of the settings: closes the settings and opens the size list.
     */
    private static class QualityMenuClickListener implements View.OnClickListener {
        private final CameraActivity activity;
        private final android.app.AlertDialog settingsDialog;
        private final android.app.AlertDialog listDialog;

        QualityMenuClickListener(CameraActivity activity, android.app.AlertDialog settingsDialog, android.app.AlertDialog listDialog) {
            this.activity = activity;
            this.settingsDialog = settingsDialog;
            this.listDialog = listDialog;
        }

        @Override
        public void onClick(View v) {
            settingsDialog.dismiss();
            listDialog.show();
        }
    }

    /**
     * A picture size from the list: kept, and applied to the camera.
     */
    private static class QualityItemClickListener implements android.widget.AdapterView.OnItemClickListener {
        final CameraActivity activity;
        private final android.app.AlertDialog dialog;

        QualityItemClickListener(CameraActivity activity, android.app.AlertDialog dialog) {
            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
            // The choice is saved first; queueFocusFlags(0) then makes applyParameters read it
            // back through CameraSettings, at once or once the preview is idle.
            save(position);
            activity.queueFocusFlags(0);
            dialog.dismiss();
        }

        void save(int position) {
            // position indexes qualityEntries, the same list that fills the dialog's adapter.
            CameraSettings.savePictureSize(activity, activity.qualityEntries.get(position));
        }
    }

    /**
     * The white balance row of the settings: closes the settings and opens the mode list.
     */
    private static class WhiteBalanceMenuClickListener extends QualityMenuClickListener {
        WhiteBalanceMenuClickListener(CameraActivity activity, android.app.AlertDialog settingsDialog, android.app.AlertDialog listDialog) {
            super(activity, settingsDialog, listDialog);
        }
    }

    /**
     * A white balance mode from the list: kept, and applied to the camera.
     */
    private static class WhiteBalanceItemClickListener extends QualityItemClickListener {
        WhiteBalanceItemClickListener(CameraActivity activity, android.app.AlertDialog dialog) {
            super(activity, dialog);
        }

        @Override
        void save(int position) {
            // position is taken as an index into whiteBalanceModes, the list the dialog's labels
            // were made from.
            CameraSettings.setWhiteBalance(activity, activity.whiteBalanceModes.get(position));
        }
    }

    /**
     * A tap on the preview focuses there; with touch capture on it also takes the picture once
     * focused.
     */
    private static class ZoomGestureListener extends GestureDetector.SimpleOnGestureListener {
        private final CameraActivity activity;

        ZoomGestureListener(CameraActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (activity.paused || activity.camera == null) {
                return false;
            }
            activity.lastTouchTime = System.currentTimeMillis();
            // setFocusPoint uses focus areas, which need API 14.
            if (activity.focusAreaSupported && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                activity.setFocusPoint((int) e.getX(), (int) e.getY());
            }
            // With touch capture on, a tap acts like the camera key: half-press, then shutter, so
            // the picture waits for the focus the tap started.
            if (CameraSettings.isTouchCaptureEnabled(activity)) {
                activity.handleHalfShutter(true);
                activity.takePicture();
            } else {
                activity.startAutoFocus();
            }
            return true;
        }
    }

    /**
     * Two fingers zoom: the pinch scale moves the zoom index, shown briefly as a ratio label.
     */
    private static class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private final CameraActivity activity;

        ZoomScaleListener(CameraActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (activity.camera == null || activity.maxZoom <= 0) {
                return false;
            }
            float factor = detector.getScaleFactor();
            // Each scale event moves the index by one twentieth of the range, at least 1, so with
            // maxZoom 60 the step is 3; factors between 0.98 and 1.02 change nothing.
            int step = Math.max(1, activity.maxZoom / 20);
            int index = activity.zoomIndex;
            if (factor > 1.02f) {
                index += step;
            } else if (factor < 0.98f) {
                index -= step;
            } else {
                return false;
            }
            activity.zoomIndex = CameraUtil.clamp(index, 0, activity.maxZoom);
            activity.lastZoomTime = System.currentTimeMillis();
            // Bit 2 makes applyParameters send the new index with setZoom once the preview is
            // idle.
            activity.queueFocusFlags(2);
            // The label is shown only if the ratio table covers the index; message 3 hides it 1.5
            // seconds after the last change.
            if (activity.zoomRatios != null && activity.zoomIndex < activity.zoomRatios.size()) {
                activity.zoomIndexView.setText(activity.formatZoomRatio(activity.zoomRatios.get(activity.zoomIndex)));
                activity.zoomIndexView.setVisibility(View.VISIBLE);
                activity.handler.removeMessages(3);
                activity.handler.sendEmptyMessageDelayed(3, 1500);
            }
            return true;
        }
    }

    /**
     * The camera's own smooth zoom reports its steps here.
     */
    private static class ZoomListener implements Camera.OnZoomChangeListener {
        private final CameraActivity activity;

        ZoomListener(CameraActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
            activity.zoomValue = zoomValue;
            // zoomIndex takes the value only once smooth zoom has stopped; intermediate steps go
            // to zoomValue alone.
            if (stopped) {
                activity.zoomIndex = zoomValue;
            }
        }
    }

}
