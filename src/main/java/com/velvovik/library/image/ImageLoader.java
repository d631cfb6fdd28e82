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
import com.velvovik.library.util.Sha1Hasher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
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
    private int[] loadingImages;
    /** Set while the screen is going away: queued loads are dropped instead of run. */
    private volatile boolean exitTasksEarly;

    /** The folder, under the app's cache folder, of the disk cache unless init names another. */
    public static final String DEFAULT_CACHE_DIR = "thumbnails";
    /** The disk cache is trimmed to this many bytes (oldest files first) by flushCache. */
    private static final long DISK_CACHE_LIMIT = 50L * 1024 * 1024;

    public ImageLoader(Context context, int imageSize) {
        this.imageSize = imageSize;
        cacheDir = new File(context.getApplicationContext().getCacheDir(), DEFAULT_CACHE_DIR);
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

    public void addImageCache(Context context, String dirName) {
        init(context, dirName);
    }

    public void initDiskCache(Context context, String dirName) {
        init(context, dirName);
    }

    public void initCacheDir(Context context, String dirName) {
        init(context, dirName);
    }

    public void setupDiskCache(Context context, String dirName) {
        init(context, dirName);
    }

    public void setCacheDir(Context context, String dirName) {
        init(context, dirName);
    }

    public void setCacheDirectory(Context context, String dirName) {
        init(context, dirName);
    }

    /**
     * The file in which the default disk cache (DEFAULT_CACHE_DIR) keeps the image of url.
     */
    public static String getCacheFilePath(Context context, String url) {
        File dir = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);
        dir.mkdirs();
        return new File(dir, cacheFileName(url)).getPath();
    }

    private static String cacheFileName(String url) {
        return Sha1Hasher.hash(url == null ? "" : url);
    }

    /**
     * Shows the image at url (http(s) or a local path) in the view; the view is tagged with the url
     * so that a recycled view does not get an older image.
     */
    public void loadImage(final String url, final ImageView imageView, boolean fadeIn) {
        Object typeTag = imageView.getTag();
        imageView.setTag(url);
        Bitmap cached = url == null ? null : memoryCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        if (loadingImages != null && loadingImages.length > 0) {
            int index = typeTag instanceof Integer ? (Integer) typeTag : 0;
            if (index < 0 || index >= loadingImages.length) {
                index = 0;
            }
            imageView.setImageResource(loadingImages[loadingImages.length - 1 - index]);
        }
        if (url == null || url.isEmpty() || executor.isShutdown()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                waitWhilePaused();
                if (exitTasksEarly || !url.equals(imageView.getTag())) {
                    // the screen is going away, or the view shows another image by now
                    return;
                }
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

    public void display(String url, ImageView imageView, boolean fadeIn) {
        loadImage(url, imageView, fadeIn);
    }

    public void displayImage(String url, ImageView imageView, boolean fadeIn) {
        loadImage(url, imageView, fadeIn);
    }

    public void load(String url, ImageView imageView, boolean fadeIn) {
        loadImage(url, imageView, fadeIn);
    }

    /**
     * The drawables shown while an image loads. The view's Integer tag, set by the caller before
     * loadImage, counts from the last one: with (ai, psd, image) tag 2 is ai, 1 psd and 0 image;
     * a view without such a tag gets the last one.
     */
    public void setLoadingImages(int... resIds) {
        loadingImages = resIds;
    }

    public void setPlaceholderImages(int... resIds) {
        setLoadingImages(resIds);
    }

    public void setPlaceholders(int... resIds) {
        setLoadingImages(resIds);
    }

    public void setPlaceholder(int resId) {
        setLoadingImages(resId);
    }

    public void setDefaultImages(int... resIds) {
        setLoadingImages(resIds);
    }

    public void setTypeIcons(int... resIds) {
        setLoadingImages(resIds);
    }

    public void setPauseWork(boolean paused) {
        setPaused(paused);
    }

    /**
     * While a list is flung, loads wait.
     */
    public void setScrolling(boolean scrolling) {
        setPaused(scrolling);
    }

    /**
     * With true (the screen is going away), loads not yet started are dropped and waiting ones
     * are let go; with false, loading works again.
     */
    public void setExitTasksEarly(boolean exit) {
        exitTasksEarly = exit;
        if (exit) {
            setPaused(false);
        }
    }

    /**
     * Brings the disk cache within its size limit, deleting the least recently written files.
     */
    public void flushCache() {
        File dir = cacheDir;
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        if (total <= DISK_CACHE_LIMIT) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            if (total <= DISK_CACHE_LIMIT) {
                break;
            }
            long length = file.length();
            if (file.delete()) {
                total -= length;
            }
        }
    }

    /**
     * Frees the memory cache and trims the disk cache; the loader can still be used afterwards.
     */
    public void closeCache() {
        memoryCache.evictAll();
        flushCache();
    }

    public void destroy() {
        release();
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
        File file = new File(dir, cacheFileName(url));
        if (file.exists()) {
            return file;
        }
        dir.mkdirs();
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = HttpUtils.createDefaultClient().newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            File part = File.createTempFile(file.getName(), ".part", dir);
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
