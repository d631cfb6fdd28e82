package com.velvovik.library.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.velvovik.library.net.HttpUtils;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.EncodeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads thumbnails (from a URL or a local path) into ImageViews, downsampled to one size, with a
 * memory cache and a disk cache folder; loading can be paused while a list scrolls or the screen
 * is in the background.
 */
public class ImageLoader {
    private final int imageSize;
    private final LruCache<String, Bitmap> memoryCache;
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object pauseLock = new Object();
    private boolean paused;
    private File cacheDir;

    public ImageLoader(Context context, int imageSize) {
        this.imageSize = imageSize;
        memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /**
     * Keeps the disk cache in the folder dirName under the app's cache folder.
     */
    public void init(Context context, String dirName) {
        cacheDir = new File(context.getCacheDir(), dirName);
        cacheDir.mkdirs();
    }

    /**
     * Shows the image at url (http(s) or a local path) in the view; the view is tagged with the url
     * so that a recycled view does not get an older image.
     */
    public void loadImage(final String url, final ImageView imageView, boolean fadeIn) {
        imageView.setTag(url);
        Bitmap cached = memoryCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                waitWhilePaused();
                final Bitmap bitmap = fetch(url);
                if (bitmap == null) {
                    return;
                }
                memoryCache.put(url, bitmap);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    public void setPaused(boolean paused) {
        synchronized (pauseLock) {
            this.paused = paused;
            if (!paused) {
                pauseLock.notifyAll();
            }
        }
    }

    public void release() {
        setPaused(false);
        executor.shutdownNow();
        memoryCache.evictAll();
    }

    private void waitWhilePaused() {
        synchronized (pauseLock) {
            while (paused) {
                try {
                    pauseLock.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private Bitmap fetch(String url) {
        File file = url.startsWith("http") ? download(url) : new File(url);
        if (file == null || !file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sample = 1;
        while (imageSize > 0 && (options.outWidth / (sample * 2) >= imageSize || options.outHeight / (sample * 2) >= imageSize)) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * The url's bytes in the disk cache, fetched when they are not there yet.
     */
    private File download(String url) {
        File dir = cacheDir;
        if (dir == null) {
            return null;
        }
        File file = new File(dir, EncodeUtils.encode(url.getBytes()).replace('/', '_'));
        if (file.exists()) {
            return file;
        }
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = HttpUtils.createDefaultClient().newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            File part = new File(dir, file.getName() + ".part");
            try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            }
            return part.renameTo(file) ? file : null;
        } catch (IOException e) {
            AppLog.logError("ImageLoader", "download " + url + ": " + e);
            return null;
        }
    }
}
