/*
 * Shows one gallery image inside a RelativeLayout that stacks a zoomable image, a placeholder
 * icon, a top progress bar, a message, a reload icon and a button, and switches their visibility
 * as loading proceeds. setSource stores the source and its type and starts the first
 * ImageLoadTask, while the reload icon and the button rerun loading through startLoading. Local
 * files are decoded directly; plain urls and cloud items are fetched by downloadBitmap into a
 * cache file and decoded from there. downloadBitmap runs on background threads but writes the
 * errorCode and serverError fields, which the result callbacks on the UI thread read to choose the
 * failure message.
 */
package com.velvovik.cloud.gallery.touchview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.LocalFile;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.library.callback.ResultCallback;
import com.velvovik.library.exception.DownloadException;
import com.velvovik.library.net.HttpUtils;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.Sha1Hasher;
import com.velvovik.library.util.TextFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

public class UrlTouchImageView extends RelativeLayout {

    protected Context context;

    protected TouchImageView imageView;

    protected ProgressBar progressBar;

    protected TextView textView;

    private ImageView placeholderView;

    protected ImageView reloadImage;

    protected Button button;

    private OnClickListener clickListener;

    /**
     * Created by the first setSource call only; once it is non-null, later setSource calls change
     * the source, type and click listener without starting another load.
     */
    private ImageLoadTask loadTask;

    /**
     * The value handed to the load tasks: a LocalFile when sourceType is 2, a url read through
     * toString when it is 4, and a FileItem2 for any other type.
     */
    private Object source;

    private int sourceType;

    private AsyncTask loadingTask;

    /**
     * Last error_code parsed from an unsuccessful download response, read by
     * ImageLoadTask.showBitmap to pick its failure text.
     */
    private int errorCode;

    /**
     * Set by each downloadBitmap call from whether its url is external; the failure branch of the
     * startLoading task reads it to choose between its two messages.
     */
    private boolean serverError;

    /**
     * The views are built before the listener is stored, so the listener reaches the image only
     * later, in setSource.
     */
    public UrlTouchImageView(Context ctx, OnClickListener onClickListener) {
        super(ctx);
        context = ctx;
        initViews();
        clickListener = onClickListener;
    }

    public TouchImageView getImageView() {
        return imageView;
    }

    public TextView getTextView() {
        return textView;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public Button getButton() {
        return button;
    }

    /**
     * Children are added in this order, so within the RelativeLayout later ones draw over earlier
     * ones and the image lies beneath the placeholder, progress bar, message, reload icon and
     * button. Only the placeholder and the progress bar start visible.
     */
    protected void initViews() {
        imageView = new TouchImageView(context);
        RelativeLayout.LayoutParams pImage = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(pImage);
        addView(imageView);
        imageView.setVisibility(View.GONE);

        placeholderView = new ImageView(context);
        // getDimension returns pixels as a float and the cast truncates, so a 96.5 px value
        // becomes 96.
        int placeholderViewWidth = (int) getResources().getDimension(R.dimen.file_image_type_96);
        int placeholderViewHeight = (int) getResources().getDimension(R.dimen.file_image_type_96);
        RelativeLayout.LayoutParams lpTxtIcon = new RelativeLayout.LayoutParams(placeholderViewWidth, placeholderViewHeight);
        placeholderView.setBackgroundResource(R.drawable.ic_image);
        lpTxtIcon.addRule(RelativeLayout.CENTER_IN_PARENT);
        placeholderView.setLayoutParams(lpTxtIcon);
        addView(placeholderView);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        RelativeLayout.LayoutParams pProgress = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pProgress.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        progressBar.setLayoutParams(pProgress);
        progressBar.setIndeterminate(true);
        int topOffset = getResources().getDimensionPixelSize(R.dimen.gallery_percent_6dp);
        // A negative top padding lifts the horizontal bar toward the top edge by
        // gallery_percent_6dp pixels.
        progressBar.setPadding(0, -topOffset, 0, 0);
        addView(progressBar);

        textView = new TextView(context);
        RelativeLayout.LayoutParams pText = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pText.addRule(RelativeLayout.CENTER_HORIZONTAL);
        pText.addRule(RelativeLayout.CENTER_IN_PARENT);
        textView.setLayoutParams(pText);
        int paddingLeft = getResources().getDimensionPixelSize(R.dimen.gallery_percent_tv_padding_left);
        int paddingTop = getResources().getDimensionPixelSize(R.dimen.gallery_percent_tv_padding_top);
        int paddingRight = getResources().getDimensionPixelSize(R.dimen.gallery_percent_tv_padding_right);
        int paddingBottom = getResources().getDimensionPixelSize(R.dimen.gallery_percent_tv_padding_bottom);
        textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.BLACK);
        textView.setText(R.string.tip_is_preparing_for_data);
        textView.setVisibility(View.GONE);
        addView(textView);

        reloadImage = new ImageView(context);
        reloadImage.setImageResource(R.drawable.ic_file_detail_reload);
        RelativeLayout.LayoutParams pReloadImage = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pReloadImage.addRule(RelativeLayout.CENTER_IN_PARENT);
        reloadImage.setLayoutParams(pReloadImage);
        reloadImage.setVisibility(View.GONE);
        addView(reloadImage);
        // Retry goes through startLoading, which reruns the first load for local file and plain
        // url sources.
        reloadImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoading();
            }
        });

        button = new Button(context);
        LayoutParams btnLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        button.setLayoutParams(btnLayoutParams);
        button.setGravity(Gravity.CENTER);
        button.setText(R.string.tip_image_button);
        float padding = context.getResources().getDimension(R.dimen.thin_padding);
        button.setPadding((int) padding, (int) padding, (int) padding, (int) padding);
        button.setId(android.R.id.button1);
        button.setTextColor(Color.WHITE);
        button.setBackgroundResource(R.drawable.btn_check_image);
        button.setVisibility(View.GONE);
        addView(button);
        // The button starts GONE and is exposed through getButton; a tap reruns loading in the
        // same way as the reload icon.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoading();
            }
        });
    }

    /**
     * Must be called before any loading, since startLoading reads source and sourceType. The first
     * call runs ImageLoadTask with source as its single parameter.
     */
    public void setSource(Object source, int sourceType) {
        this.source = source;
        this.sourceType = sourceType;
        imageView.setOnClickListener(clickListener);
        if(loadTask == null){
            loadTask = new ImageLoadTask();
            loadTask.execute(source);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void startLoading() {
        // For types 2 and 4 the views are reset to the loading state here on the UI thread,
        // because ImageLoadTask's progress updates do not touch the views.
        if (sourceType == 2 || sourceType == 4) {
            reloadImage.setVisibility(View.GONE);
            textView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            new ImageLoadTask().execute(source);
            return;
        }

        // Every other type goes through this task, which asks the cloud API for fresh file info
        // before downloading.
        loadingTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                // The cast holds because execute(new Void[0]) passes that Void[] through unchanged
                // as the parameter array.
                return loadInBackground((Void[]) objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                showBitmap((Bitmap) o);
            }

            @Override
            protected void onProgressUpdate(Object[] values) {
                // publishProgress is only called with an explicit Integer[], so the values arrive
                // as that array and the cast succeeds.
                updateProgress((Integer[]) values);
            }

            protected Bitmap loadInBackground(Void... none) {
                Bitmap bitmap = null;

                // A null source, or one that is not a FileItem2, yields a null bitmap, which
                // showBitmap turns into the failure state.
                if (source != null) {
                    FileItem2 fileData = null;
                    String localFile = null;
                    if (source instanceof FileItem2) {
                        fileData = (FileItem2) source;
                        FileItem2 file = null;
                        // Without a full path the item is looked up by hash and mount id,
                        // otherwise by path and mount id. A null lookup ends the load with null,
                        // and a 401 code repeats the same lookup once.
                        if (TextUtils.isEmpty(fileData.getFullPath())) {
                            file = CloudApi.getInstance().getFileInfoByHash(fileData.getHash(), fileData.getMountId());
                            if (file == null) {
                                return null;
                            }
                            if (file.getCode() == 401) {
                                file = CloudApi.getInstance().getFileInfoByHash(fileData.getHash(), fileData.getMountId());
                            }
                        } else {
                            file = CloudApi.getInstance().getFileInfo(fileData.getFullPath(), fileData.getMountId(), "");
                            if (file == null) {
                                return null;
                            }
                            if (file.getCode() == 401) {
                                file = CloudApi.getInstance().getFileInfo(fileData.getFullPath(), fileData.getMountId(), "");
                            }
                        }
                        if (file == null) {
                            return null;
                        }
                        // The download goes into a cache subdirectory keyed by the returned file
                        // hash, so opening the same content again decodes the cached file instead
                        // of downloading it.
                        localFile = VelvovikConfig.getCacheSubdir(file.getFileHash());
                        bitmap = downloadBitmap(localFile, file.getUri(), new ResultCallback() {
                            @Override
                            public void onResult(Object value) {
                                // Each progress value, the initial -1 included, only switches the
                                // views to the loading state; the number itself is never shown.
                                publishProgress(new Integer[]{(Integer) value});
                            }
                        });
                    }
                }
                return bitmap;
            }

            protected void updateProgress(Integer... progress) {
                super.onProgressUpdate(progress);
                reloadImage.setVisibility(View.GONE);
                textView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                placeholderView.setVisibility(View.VISIBLE);
            }

            // Both failure branches hide the progress bar and show the reload icon.
            // serverError only chooses the message.
            protected void showBitmap(Bitmap result) {
                super.onPostExecute(result);
                // On success the image is shown with the MATRIX scale type, and the reload icon,
                // message, progress bar and placeholder are hidden.
                if (imageView != null && progressBar != null) {
                    if (result != null) {
                        reloadImage.setVisibility(View.GONE);
                        imageView.setScaleType(ImageView.ScaleType.MATRIX);
                        imageView.setImageBitmap(result);
                        textView.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        placeholderView.setVisibility(View.GONE);
                    }else {
                        if(serverError){
                            reloadImage.setVisibility(View.VISIBLE);
                            textView.setVisibility(View.VISIBLE);
                            textView.setText(R.string.yk_file_preview_error_inner_server);
                            progressBar.setVisibility(View.GONE);
                        }else {
                            reloadImage.setVisibility(View.VISIBLE);
                            textView.setVisibility(View.VISIBLE);
                            textView.setText(R.string.tip_open_image_failed);
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Loads the bitmap for the current sourceType, reading the source from its parameter array;
     * setSource starts it, and so does startLoading for types 2 and 4.
     */
    public class ImageLoadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            // objects is the array built by execute(source), so objects[0] is the source.
            return loadInBackground(objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showBitmap((Bitmap) o);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Integer[]) values);
        }

        protected Bitmap loadInBackground(Object... params) {
            // 2: local file, 4: plain url, otherwise a cloud file item
            if(sourceType == 2){
                LocalFile item = (LocalFile) params[0];
                // A local file is decoded straight from its path, with no download and no progress
                // updates.
                return TextFormatter.decodeBitmap(new File(item.getFilePath()));
            }else if(sourceType == 4){
                String url = params[0].toString();
                // The cache name is the filehash value that TextFormatter.parseQuery finds in the
                // query; without one, or when the url cannot be parsed, it is the SHA-1 of the
                // whole url plus _url, so equal urls reuse one cached file.
                String tag = "";
                try{
                    URI uri = new URI(url);
                    String query = uri.getQuery();
                    if(!TextUtils.isEmpty(query)){
                        tag = TextFormatter.parseQuery(query).get("filehash");
                    }
                    if(TextUtils.isEmpty(tag)){
                        tag = Sha1Hasher.hash(url) + "_url";
                    }

                }catch (URISyntaxException e){
                    e.printStackTrace();
                    tag = Sha1Hasher.hash(url) + "_url";
                }
                String targetFilePath = VelvovikConfig.getThumbnailCacheDir(tag);
                return downloadBitmap(targetFilePath, url, new ResultCallback() {
                    @Override
                    public void onResult(Object value) {
                        publishProgress(new Integer[]{(Integer) value});
                    }
                });
            }else {
                FileItem2 item = (FileItem2) params[0];
                // A cloud item is first copied out of the download cache to its library path. A
                // failed copy is only logged, and the load then falls back to downloading the big
                // download url into the thumbnail cache keyed by file hash.
                String openTempPath = VelvovikConfig.getLibraryFilePath(item.getFileHash(), item.getFileName());
                try {
                    CloudUtils.copyFromCache(openTempPath, item.getFileHash(),item.getFileSize());
                } catch (DownloadException e) {
                    AppLog.logError("UrlTouchImageView","copy open temp exception:" + e.getMessage());
                }
                File fileTemp = new File(openTempPath);

                String targetFilePath = VelvovikConfig.getThumbnailCacheDir(item.getFileHash());
                // The copied file is used only if it exists and decodes; otherwise downloadBitmap
                // runs, and it also reuses an existing thumbnail file that decodes.
                if (fileTemp.exists()) {
                    Bitmap bitmap = TextFormatter.decodeBitmap(fileTemp);
                    if (bitmap != null) {
                        return bitmap;
                    }
                }
                return downloadBitmap(targetFilePath, item.getBigDownloadUrl(), new ResultCallback() {
                    @Override
                    public void onResult(Object value) {
                        publishProgress(new Integer[]{(Integer) value});
                    }
                });
            }
        }

        /**
         * Progress values are passed to the base method only, so the views stay as startLoading or
         * initViews left them.
         */
        protected void updateProgress(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        /**
         * Failure shows the message and reload icon and hides the progress bar and placeholder.
         * errorCode 40017 gives the unsupported-format text, 400171 and 50302 give the
         * loading-failed text, and any other value gives the generic open-failed text.
         */
        protected void showBitmap(Bitmap result) {

            if (imageView != null && progressBar != null) {
                if (result == null) {
                    textView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    reloadImage.setVisibility(View.VISIBLE);
                    placeholderView.setVisibility(View.GONE);
                    if (errorCode == 40017) {
                        textView.setText(R.string.tip_image_format_nonsupport);
                    } else if(errorCode == 400171){
                        textView.setText(R.string.tip_image_loading_failed);
                    } else if(errorCode == 50302){
                        textView.setText(R.string.tip_image_loading_failed);
                    }else {
                        textView.setText(R.string.tip_open_image_failed);
                    }
                } else {
                    imageView.setScaleType(ImageView.ScaleType.MATRIX);
                    imageView.setImageBitmap(result);

                    textView.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    placeholderView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Returns a bitmap for url and uses targetFilePath as a cache: an existing file that decodes
     * is returned at once, and one that does not decode is deleted and fetched again. Progress
     * goes to callback on the calling background thread, first -1 and then whole percentages when
     * the length is known. Returns null on an unsuccessful response or when nothing could be
     * decoded.
     */
    private Bitmap downloadBitmap(String targetFilePath, String url, ResultCallback callback) {
        serverError = VelvovikConfig.isExternalUrl(url);
        File file = new File(targetFilePath);
        if (file.exists()) {
            Bitmap bitmap = TextFormatter.decodeBitmap(file);
            if (bitmap != null) {
                return bitmap;
            } else {
                file.delete();
            }
        } else if (!file.getParentFile().isDirectory()) {
            // Creates any missing parent directories so the FileOutputStream below can open the
            // target.
            file.getParentFile().mkdirs();
        }

        FileOutputStream output = null;
        InputStream is = null;
        try {
            // The -1 marks the start of a download, before any bytes arrive.
            callback.onResult(-1);
            OkHttpClient client = HttpUtils.createDefaultClient();
            Request request = new Request.Builder().url(url).get().build();

            Response response = client.newCall(request).execute();

            // The body length is -1 when the server sends no Content-Length header.
            long contentLength = response.body().contentLength();

            if (response.isSuccessful()) {
                is = response.body().byteStream();
                output = new FileOutputStream(new File(targetFilePath));
                byte data[] = new byte[8192];
                int count;
                long progress = 0;
                while ((count = is.read(data)) > 0) {
                    output.write(data, 0, count);
                    progress += count;
                    if (contentLength > 0) {
                        // The percentage is truncated to an int, so 1000 of 3000 bytes gives
                        // 33.33, which is reported as 33. When the length is unknown, no
                        // percentages are sent.
                        callback.onResult(((int) (((float) progress) / ((float) contentLength) * 100)));
                    }
                }
                response.body().close();
            } else {
                // unsuccessful response: the body carries an error description
                try {
                    // string() reads the whole body. A body that is not JSON, or has no
                    // error_code, leaves errorCode unchanged, and the method returns null either
                    // way.
                    String json = response.body().string();
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("error_code")) {
                        errorCode = jsonObject.optInt("error_code");
                    }
                } catch (Exception e) {
                }
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The partly written file is deleted, so no truncated file stays in the cache and the
            // decode below finds nothing and returns null.
            new File(targetFilePath).delete();
        } finally {
            // The streams are closed here, before the decode below, so the file handle is released
            // before the file is read back.
            try {
                if (output != null) output.close();
                if (is != null) is.close();
            } catch (IOException e) {
            }
        }

        // After a successful copy this decodes the file just written; after an exception the file
        // was deleted, and null is returned.
        File f = new File(targetFilePath);
        if (f.exists()) {
            return TextFormatter.decodeBitmap(f);
        }
        return null;
    }
}
