package com.velvovik.library.imagepicker;

import android.content.Context;

import com.velvovik.library.data.ImageItem;
import com.velvovik.library.views.CropImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * Process-wide settings, selection and loader of the image picker, shared by its screens.
 */
public class ImageDataManager {
    private static ImageDataManager instance;

    private ImagePickerOptions imageLoader;
    /** Never replaced, only cleared: ImageGridAdapter keeps a reference to this list. */
    private final ArrayList<ImageItem> selectedImages = new ArrayList<>();
    private ArrayList<ImageItem> imageItems = new ArrayList<>();

    private boolean multiMode = true;
    private int selectLimit = 9;
    private boolean showCamera = true;
    private boolean showVideo = false;
    private boolean showGif = true;
    private boolean showFolders = true;
    private boolean showOriginal = false;
    private boolean crop = false;
    private boolean previewEnabled = true;
    private boolean saveRectangle = false;
    private CropImageView.Style focusStyle = CropImageView.Style.RECTANGLE;
    private int focusWidth = 800;
    private int focusHeight = 800;
    private int outputWidth = 800;
    private int outputHeight = 800;

    private ImageDataManager() {
    }

    public static synchronized ImageDataManager getInstance() {
        if (instance == null) {
            instance = new ImageDataManager();
        }
        return instance;
    }

    /** The loader set by the app, or a default one when none was set. */
    public ImagePickerOptions getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImagePickerOptions();
        }
        return imageLoader;
    }

    /** Replaces the loader; loads still queued on the old one are dropped. */
    public void setImageLoader(ImagePickerOptions imageLoader) {
        if (this.imageLoader != null && this.imageLoader != imageLoader) {
            this.imageLoader.cancelPending();
        }
        this.imageLoader = imageLoader;
    }

    public void setOptions(ImagePickerOptions options) {
        setImageLoader(options);
    }

    /** Drops the thumbnail loads that have not started yet. */
    public void cancelDownload() {
        if (imageLoader != null) {
            imageLoader.cancelPending();
        }
    }

    /** The live selection list; callers and adapters see each other's changes. */
    public ArrayList<ImageItem> getSelectedImages() {
        return selectedImages;
    }

    /**
     * Adds item to the selection when isAdd is true and it is not there yet, otherwise removes
     * it. The position is not used: the item itself, compared by path, is the key. The select
     * limit is not checked here (ImageGridAdapter does that).
     */
    public void addSelectedImageItem(int position, ImageItem item, boolean isAdd) {
        if (item == null) {
            return;
        }
        if (isAdd) {
            if (!selectedImages.contains(item)) {
                selectedImages.add(item);
            }
        } else {
            selectedImages.remove(item);
        }
    }

    public void clearSelected() {
        selectedImages.clear();
    }

    /** The items the grid currently shows; the preview pages through them. */
    public ArrayList<ImageItem> getImageItems() {
        return imageItems;
    }

    public void setImageItems(ArrayList<ImageItem> imageItems) {
        this.imageItems = imageItems == null ? new ArrayList<ImageItem>() : imageItems;
    }

    /** True when several items can be selected, i.e. in multi mode. */
    public boolean isSelectionEnabled() {
        return multiMode;
    }

    /** The most items a multi-mode selection may hold; 0 means no limit. */
    public int getSelectLimit() {
        return selectLimit;
    }

    public void setSelectLimit(int selectLimit) {
        this.selectLimit = selectLimit;
    }

    public void setMaxCount(int maxCount) {
        setSelectLimit(maxCount);
    }

    public boolean isMultiMode() {
        return multiMode;
    }

    public void setMultiMode(boolean multiMode) {
        this.multiMode = multiMode;
    }

    public void setMultiSelect(boolean multiSelect) {
        setMultiMode(multiSelect);
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }

    public boolean isShowVideo() {
        return showVideo;
    }

    public void setShowVideo(boolean showVideo) {
        this.showVideo = showVideo;
    }

    public boolean isShowGif() {
        return showGif;
    }

    public void setShowGif(boolean showGif) {
        this.showGif = showGif;
    }

    public boolean isShowFolders() {
        return showFolders;
    }

    public void setShowFolders(boolean showFolders) {
        this.showFolders = showFolders;
    }

    public boolean isShowOriginal() {
        return showOriginal;
    }

    public void setShowOriginal(boolean showOriginal) {
        this.showOriginal = showOriginal;
    }

    /** Whether the grid offers a preview of the selected images (on unless a caller turns it off). */
    public boolean isPreviewEnabled() {
        return previewEnabled;
    }

    public void setPreviewEnabled(boolean previewEnabled) {
        this.previewEnabled = previewEnabled;
    }

    /** Whether a single-mode pick goes through ImageCropActivity. */
    public boolean isCrop() {
        return crop;
    }

    public void setCrop(boolean crop) {
        this.crop = crop;
    }

    public void setCropEnabled(boolean cropEnabled) {
        setCrop(cropEnabled);
    }

    /**
     * Whether a circular crop is still saved as the full rectangle. ImageCropActivity passes this
     * value as CropImageView.saveBitmapToFile's isSaveRectangle argument.
     */
    public boolean isSaveRectangle() {
        return saveRectangle;
    }

    public void setSaveRectangle(boolean saveRectangle) {
        this.saveRectangle = saveRectangle;
    }

    public CropImageView.Style getFocusStyle() {
        return focusStyle;
    }

    /** Crop frame width in pixels. */
    public int getFocusWidth() {
        return focusWidth;
    }

    /** Crop frame height in pixels. */
    public int getFocusHeight() {
        return focusHeight;
    }

    /** Width in pixels of the saved crop. */
    public int getOutputWidth() {
        return outputWidth;
    }

    /** Height in pixels of the saved crop. */
    public int getOutputHeight() {
        return outputHeight;
    }

    /** The folder in the app's cache where cropped images are written; created when missing. */
    public File getCropCacheFolder(Context context) {
        File folder = new File(context.getCacheDir(), "imagepicker/crop");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }
}
