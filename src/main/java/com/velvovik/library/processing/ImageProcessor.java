package com.velvovik.library.processing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velvovik.library.activitys.ImageScannerActivity;
import com.velvovik.library.data.CapturedImages;
import com.velvovik.library.data.PreviewFrameMessage;
import com.velvovik.library.data.WorkerMessage;
import com.velvovik.library.views.HUDCanvasView;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/** Worker-thread Handler of the scanner: finds the page in camera frames and cuts it out of pictures. */
public class ImageProcessor extends Handler {

    /** Detection works on a grid about this many cells along the longer side. */
    private static final int GRID_SIZE = 160;
    /** A taken picture is decoded to at most about this many pixels along its longer side. */
    private static final int MAX_PICTURE_SIDE = 2560;
    /** The bright region must cover at least this share of the frame to count as a document. */
    private static final float MIN_AREA = 0.10f;
    /** ...and at most this share; a frame that is bright all over shows no page edges. */
    private static final float MAX_AREA = 0.95f;
    /** The bright and dark sides of the threshold must differ this much in mean luminance. */
    private static final int MIN_CONTRAST = 40;
    /** In auto mode, the page must hold still for this many frames before the picture is taken. */
    private static final int AUTO_CAPTURE_FRAMES = 10;
    /** Corners moving less than this share of the frame width count as holding still. */
    private static final float STILL_TOLERANCE = 0.04f;

    private final Handler uiHandler;
    private final ImageScannerActivity activity;

    private boolean colorMode = true;
    private boolean filterMode = false;

    private float[] lastQuad;
    private int stillFrames;

    public ImageProcessor(Looper looper, Handler uiHandler, ImageScannerActivity activity) {
        super(looper);
        this.uiHandler = uiHandler;
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (!(msg.obj instanceof WorkerMessage)) {
            return;
        }
        WorkerMessage message = (WorkerMessage) msg.obj;
        if ("previewFrame".equals(message.what)) {
            processPreviewFrame((PreviewFrameMessage) message.obj);
        } else if ("pictureTaken".equals(message.what)) {
            processPicture((Mat) message.obj);
        } else if ("colorMode".equals(message.what)) {
            colorMode = Boolean.TRUE.equals(message.obj);
        } else if ("filterMode".equals(message.what)) {
            filterMode = Boolean.TRUE.equals(message.obj);
        }
    }

    private void processPreviewFrame(PreviewFrameMessage message) {
        Mat frame = message.frame;
        int width = frame.cols();
        int height = frame.rows();
        float[] quad = null;
        if (width > 0 && height > 0 && frame.channels() == 4) {
            quad = findDocument(frameLuminance(frame), width, height);
        }
        frame.release();

        HUDCanvasView hud = activity.getHudView();
        if (quad != null) {
            hud.setQuad(quad, width, height);
        } else {
            hud.clear();
        }
        activity.invalidateHud();

        if (message.autoMode && !message.previewOnly && isHeldStill(quad, width)) {
            stillFrames = 0;
            lastQuad = null;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (activity.takePicture()) {
                        activity.showWaitSpinner();
                    } else {
                        activity.setPaused(false);
                    }
                }
            });
            return;
        }
        // The activity pauses itself for every frame it hands over; the next frame is wanted now.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                activity.setPaused(false);
            }
        });
    }

    /** Counts frames in which the page stays where it was; true once it has held still long enough. */
    private boolean isHeldStill(float[] quad, int frameWidth) {
        if (quad == null) {
            stillFrames = 0;
            lastQuad = null;
            return false;
        }
        boolean still = lastQuad != null;
        for (int i = 0; still && i < 8; i++) {
            still = Math.abs(quad[i] - lastQuad[i]) < STILL_TOLERANCE * frameWidth;
        }
        stillFrames = still ? stillFrames + 1 : 0;
        lastQuad = quad;
        return stillFrames >= AUTO_CAPTURE_FRAMES;
    }

    /**
     * The Mat from the camera's picture callback holds the JPEG bytes at its start, the rest being
     * zeros. Decodes it, looks for the page and hands the whole picture and the straightened page
     * to the activity on the UI thread.
     */
    private void processPicture(Mat picture) {
        Bitmap bitmap = decodePicture(picture);
        picture.release();

        activity.getHudView().clear();
        activity.invalidateHud();

        if (bitmap == null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    activity.hideWaitSpinner();
                    activity.setPaused(false);
                }
            });
            return;
        }

        float[] quad = findDocument(bitmap);
        Mat origin = toMat(bitmap, false);
        Mat crop = null;
        if (quad != null) {
            Bitmap page = straighten(bitmap, quad);
            crop = toMat(page, true);
            page.recycle();
        }
        bitmap.recycle();

        final CapturedImages images = new CapturedImages(origin, crop);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                activity.hideWaitSpinner();
                activity.saveCapturedImages(images);
            }
        });
    }

    private static Bitmap decodePicture(Mat picture) {
        int size = picture.rows() * picture.cols() * picture.channels();
        if (size == 0) {
            return null;
        }
        byte[] data = new byte[size];
        picture.get(0, 0, data);
        // A JPEG ends with the marker FF D9, so dropping the zero padding leaves exactly the file.
        int length = data.length;
        while (length > 0 && data[length - 1] == 0) {
            length--;
        }
        if (length < 4 || (data[0] & 0xff) != 0xFF || (data[1] & 0xff) != 0xD8) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, length, options);
        int longer = Math.max(options.outWidth, options.outHeight);
        if (longer <= 0) {
            return null;
        }
        int sample = 1;
        while (longer / (sample * 2) >= MAX_PICTURE_SIDE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeByteArray(data, 0, length, options);
    }

    /** Luminance of an RGBA frame on a grid of about GRID_SIZE cells along the longer side. */
    private static Grid frameLuminance(Mat frame) {
        int width = frame.cols();
        int height = frame.rows();
        int step = Math.max(1, Math.max(width, height) / GRID_SIZE);
        Grid grid = new Grid(Math.max(1, width / step), Math.max(1, height / step));
        byte[] row = new byte[width * 4];
        for (int gy = 0; gy < grid.height; gy++) {
            frame.get(Math.min(height - 1, gy * step + step / 2), 0, row);
            for (int gx = 0; gx < grid.width; gx++) {
                int p = Math.min(width - 1, gx * step + step / 2) * 4;
                grid.values[gy * grid.width + gx] =
                        luminance(row[p] & 0xff, row[p + 1] & 0xff, row[p + 2] & 0xff);
            }
        }
        return grid;
    }

    /** Finds the page in a decoded picture; corners in the picture's pixels, or null. */
    private static float[] findDocument(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = (float) GRID_SIZE / Math.max(width, height);
        int gridWidth = Math.max(1, Math.round(width * scale));
        int gridHeight = Math.max(1, Math.round(height * scale));
        Bitmap small = Bitmap.createScaledBitmap(bitmap, gridWidth, gridHeight, true);
        int[] pixels = new int[gridWidth * gridHeight];
        small.getPixels(pixels, 0, gridWidth, 0, 0, gridWidth, gridHeight);
        if (small != bitmap) {
            small.recycle();
        }
        Grid grid = new Grid(gridWidth, gridHeight);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            grid.values[i] = luminance(Color.red(c), Color.green(c), Color.blue(c));
        }
        return findDocument(grid, width, height);
    }

    /**
     * Splits the grid into bright and dark at Otsu's threshold, takes the largest connected bright
     * region as the page and returns its extreme corners (top-left, top-right, bottom-right,
     * bottom-left) scaled to an image of width x height, or null when no clear page is seen.
     */
    private static float[] findDocument(Grid grid, int width, int height) {
        int w = grid.width;
        int h = grid.height;
        int[] values = grid.values;
        int threshold = otsuThreshold(values);
        long brightSum = 0;
        long darkSum = 0;
        int brightCount = 0;
        for (int v : values) {
            if (v > threshold) {
                brightSum += v;
                brightCount++;
            } else {
                darkSum += v;
            }
        }
        int darkCount = values.length - brightCount;
        if (brightCount == 0 || darkCount == 0
                || brightSum / brightCount - darkSum / darkCount < MIN_CONTRAST) {
            return null;
        }

        // Largest 4-connected bright region, by breadth-first search over the grid.
        int[] label = new int[values.length];
        int[] queue = new int[values.length];
        int bestLabel = 0;
        int bestSize = 0;
        int next = 0;
        for (int start = 0; start < values.length; start++) {
            if (values[start] <= threshold || label[start] != 0) {
                continue;
            }
            next++;
            int head = 0;
            int tail = 0;
            queue[tail++] = start;
            label[start] = next;
            while (head < tail) {
                int cell = queue[head++];
                int x = cell % w;
                int y = cell / w;
                tail = visit(values, label, queue, tail, threshold, next, x > 0 ? cell - 1 : -1);
                tail = visit(values, label, queue, tail, threshold, next, x < w - 1 ? cell + 1 : -1);
                tail = visit(values, label, queue, tail, threshold, next, y > 0 ? cell - w : -1);
                tail = visit(values, label, queue, tail, threshold, next, y < h - 1 ? cell + w : -1);
            }
            if (tail > bestSize) {
                bestSize = tail;
                bestLabel = next;
            }
        }
        if (bestSize < MIN_AREA * values.length || bestSize > MAX_AREA * values.length) {
            return null;
        }

        // The corners are the region's cells furthest towards each diagonal.
        int tl = -1;
        int tr = -1;
        int br = -1;
        int bl = -1;
        for (int cell = 0; cell < values.length; cell++) {
            if (label[cell] != bestLabel) {
                continue;
            }
            int x = cell % w;
            int y = cell / w;
            if (tl < 0 || x + y < tl % w + tl / w) {
                tl = cell;
            }
            if (br < 0 || x + y > br % w + br / w) {
                br = cell;
            }
            if (tr < 0 || x - y > tr % w - tr / w) {
                tr = cell;
            }
            if (bl < 0 || x - y < bl % w - bl / w) {
                bl = cell;
            }
        }
        float sx = (float) width / w;
        float sy = (float) height / h;
        float[] quad = new float[8];
        int[] corners = {tl, tr, br, bl};
        for (int i = 0; i < 4; i++) {
            // Outer edge of the corner cell, so the outline takes in the whole page.
            int x = corners[i] % w + (i == 1 || i == 2 ? 1 : 0);
            int y = corners[i] / w + (i >= 2 ? 1 : 0);
            quad[2 * i] = Math.min(width, x * sx);
            quad[2 * i + 1] = Math.min(height, y * sy);
        }
        if (quadArea(quad) < MIN_AREA * width * height) {
            return null;
        }
        return quad;
    }

    private static int visit(int[] values, int[] label, int[] queue, int tail, int threshold,
                             int current, int cell) {
        if (cell >= 0 && label[cell] == 0 && values[cell] > threshold) {
            label[cell] = current;
            queue[tail++] = cell;
        }
        return tail;
    }

    private static int otsuThreshold(int[] values) {
        int[] histogram = new int[256];
        long total = 0;
        for (int v : values) {
            histogram[v]++;
            total += v;
        }
        int count = values.length;
        long darkSum = 0;
        int darkCount = 0;
        double bestVariance = -1;
        int best = 127;
        for (int t = 0; t < 256; t++) {
            darkCount += histogram[t];
            darkSum += (long) t * histogram[t];
            int brightCount = count - darkCount;
            if (darkCount == 0 || brightCount == 0) {
                continue;
            }
            double darkMean = (double) darkSum / darkCount;
            double brightMean = (double) (total - darkSum) / brightCount;
            double variance = (double) darkCount * brightCount * (darkMean - brightMean) * (darkMean - brightMean);
            if (variance > bestVariance) {
                bestVariance = variance;
                best = t;
            }
        }
        return best;
    }

    private static float quadArea(float[] q) {
        float sum = 0;
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            sum += q[2 * i] * q[2 * j + 1] - q[2 * j] * q[2 * i + 1];
        }
        return Math.abs(sum) / 2f;
    }

    /** Maps the page's four corners onto an upright rectangle as large as its longer edges. */
    private static Bitmap straighten(Bitmap source, float[] quad) {
        float top = distance(quad, 0, 1);
        float bottom = distance(quad, 3, 2);
        float left = distance(quad, 0, 3);
        float right = distance(quad, 1, 2);
        int width = Math.max(1, Math.round(Math.max(top, bottom)));
        int height = Math.max(1, Math.round(Math.max(left, right)));
        float[] target = {0, 0, width, 0, width, height, 0, height};
        Matrix matrix = new Matrix();
        if (!matrix.setPolyToPoly(quad, 0, target, 0, 4)) {
            // Degenerate corners: fall back to the bounding box of the four points.
            int x0 = (int) Math.max(0, Math.min(Math.min(quad[0], quad[2]), Math.min(quad[4], quad[6])));
            int y0 = (int) Math.max(0, Math.min(Math.min(quad[1], quad[3]), Math.min(quad[5], quad[7])));
            int x1 = (int) Math.min(source.getWidth(), Math.max(Math.max(quad[0], quad[2]), Math.max(quad[4], quad[6])));
            int y1 = (int) Math.min(source.getHeight(), Math.max(Math.max(quad[1], quad[3]), Math.max(quad[5], quad[7])));
            return Bitmap.createBitmap(source, x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0));
        }
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return page;
    }

    private static float distance(float[] q, int a, int b) {
        float dx = q[2 * a] - q[2 * b];
        float dy = q[2 * a + 1] - q[2 * b + 1];
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Copies the bitmap into a four-channel Mat in blue, green, red, alpha order, the layout the
     * activity writes out. For the page, the colour and filter modes apply: without colour the
     * page turns grey, with the filter its luminance range is stretched to full contrast.
     */
    private Mat toMat(Bitmap bitmap, boolean isPage) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        boolean grey = isPage && !colorMode;
        boolean stretch = isPage && filterMode;
        int low = 0;
        int high = 255;
        if (stretch) {
            int[] range = luminanceRange(bitmap);
            low = range[0];
            high = Math.max(low + 1, range[1]);
        }
        Mat mat = new Mat(height, width, CvType.CV_8UC4);
        int[] pixels = new int[width];
        byte[] row = new byte[width * 4];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int c = pixels[x];
                int r = Color.red(c);
                int g = Color.green(c);
                int b = Color.blue(c);
                if (grey) {
                    r = luminance(r, g, b);
                    g = r;
                    b = r;
                }
                if (stretch) {
                    r = levels(r, low, high);
                    g = levels(g, low, high);
                    b = levels(b, low, high);
                }
                int p = x * 4;
                row[p] = (byte) b;
                row[p + 1] = (byte) g;
                row[p + 2] = (byte) r;
                row[p + 3] = (byte) 0xff;
            }
            mat.put(y, 0, row);
        }
        return mat;
    }

    /** The 2nd and 98th percentiles of luminance, from a small copy of the bitmap. */
    private static int[] luminanceRange(Bitmap bitmap) {
        float scale = 100f / Math.max(bitmap.getWidth(), bitmap.getHeight());
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        if (small != bitmap) {
            small.recycle();
        }
        int[] histogram = new int[256];
        for (int c : pixels) {
            histogram[luminance(Color.red(c), Color.green(c), Color.blue(c))]++;
        }
        int cut = pixels.length / 50;
        int low = 0;
        for (int seen = 0; low < 255 && seen + histogram[low] <= cut; low++) {
            seen += histogram[low];
        }
        int high = 255;
        for (int seen = 0; high > 0 && seen + histogram[high] <= cut; high--) {
            seen += histogram[high];
        }
        return new int[]{low, high};
    }

    private static int levels(int value, int low, int high) {
        int v = (value - low) * 255 / (high - low);
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    private static int luminance(int r, int g, int b) {
        return (77 * r + 150 * g + 29 * b) >> 8;
    }

    /** Luminance values of a downscaled image, row after row. */
    private static final class Grid {
        final int width;
        final int height;
        final int[] values;

        Grid(int width, int height) {
            this.width = width;
            this.height = height;
            this.values = new int[width * height];
        }
    }
}
