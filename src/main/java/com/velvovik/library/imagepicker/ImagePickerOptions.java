package com.velvovik.library.imagepicker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The image picker's thumbnail loader: decodes local images and video frames off the main thread.
 */
public class ImagePickerOptions {
    private static final int PLACEHOLDER_COLOR = Color.rgb(0xEE, 0xEE, 0xEE);

    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> cache;

    public ImagePickerOptions() {
        executor.allowCoreThreadTimeOut(true);
        // An eighth of the heap, counted in KiB.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    /**
     * Shows the file at path in imageView, downsampled to about width x height. Type 1 is a video,
     * shown by one of its frames; anything else is decoded as an image. Until the bitmap is ready,
     * and when it cannot be made, the view shows a plain grey placeholder. The path is kept as the
     * view's tag, so a recycled view only receives the bitmap of its latest request.
     */
    public void displayImage(Activity activity, final String path, final ImageView imageView,
                             int width, int height, final int type) {
        if (imageView == null) {
            return;
        }
        imageView.setTag(path);
        if (path == null) {
            imageView.setImageDrawable(new ColorDrawable(PLACEHOLDER_COLOR));
            return;
        }
        if (width <= 0 || height <= 0) {
            DisplayMetrics metrics = imageView.getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        final String key = path + "|" + width + "x" + height + "|" + type;
        Bitmap cached = cache.get(key);
        if (cached != null && !cached.isRecycled()) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageDrawable(new ColorDrawable(PLACEHOLDER_COLOR));

        final Activity host = activity;
        final int reqWidth = width;
        final int reqHeight = height;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The view may have been rebound to another path while this task waited.
                if (!path.equals(imageView.getTag())) {
                    return;
                }
                Bitmap bitmap;
                try {
                    bitmap = type == 1 ? decodeVideoFrame(path, reqWidth, reqHeight)
                            : decodeImage(path, reqWidth, reqHeight);
                } catch (Throwable e) {
                    // OutOfMemoryError included: the placeholder stays.
                    bitmap = null;
                }
                if (bitmap == null) {
                    return;
                }
                cache.put(key, bitmap);
                final Bitmap result = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (host != null && host.isFinishing()) {
                            return;
                        }
                        if (path.equals(imageView.getTag())) {
                            imageView.setImageBitmap(result);
                        }
                    }
                });
            }
        });
    }

    /** Drops the loads that have not started yet; running ones finish but only fill current views. */
    void cancelPending() {
        executor.getQueue().clear();
    }

    private static Bitmap decodeImage(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int degrees = exifRotation(path);
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    @SuppressWarnings("deprecation")
    private static Bitmap decodeVideoFrame(String path, int reqWidth, int reqHeight) {
        Bitmap frame = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        if (frame == null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                frame = retriever.getFrameAtTime();
            } catch (RuntimeException e) {
                frame = null;
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                    // Nothing left to free.
                }
            }
        }
        if (frame == null) {
            return null;
        }
        // Shrinks large frames to about the requested size, keeping the aspect ratio.
        float scale = Math.max((float) reqWidth / frame.getWidth(), (float) reqHeight / frame.getHeight());
        if (scale >= 1f) {
            return frame;
        }
        int w = Math.max(1, Math.round(frame.getWidth() * scale));
        int h = Math.max(1, Math.round(frame.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(frame, w, h, true);
        if (scaled != frame) {
            frame.recycle();
        }
        return scaled;
    }

    /** The largest power of two that keeps both sides at least as big as requested. */
    private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sample = 1;
        while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    private static int exifRotation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
