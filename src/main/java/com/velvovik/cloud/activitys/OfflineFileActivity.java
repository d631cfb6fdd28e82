/*
 * Lists files found under a directory tree. onCreate shows a loading layout and starts
 * OfflineFileLoadTask. scanFiles walks folders depth first, adds every non-folder entry to
 * fileList and image paths to filePaths, and nudges the handler after each file. initViews swaps
 * in a list layout bound to the same fileList. isDestroyed, set in onDestroy, lets a running scan
 * stop early.
 */
package com.velvovik.cloud.activitys;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.LocalFileAdapter;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.cloud.data.LocalFile;
import com.velvovik.library.image.ImageLoader;
import com.velvovik.cloud.util.FileTypeUtils;

import java.io.File;
import java.util.ArrayList;

public class OfflineFileActivity extends BaseActivity {

    private ListView listView;
    ArrayList<LocalFile> fileList;
    ArrayList<String> filePaths;
    /**
     * Set on destroy and checked by scanFiles before each entry, so a scan that outlives the
     * screen returns.
     */
    boolean isDestroyed;
    private LocalFileAdapter adapter;
    private ImageLoader fileLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.offline_file);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fileList = new ArrayList<>();
        filePaths = new ArrayList<>();
        setContentView(R.layout.loading_view);
        (new OfflineFileLoadTask(this)).execute();
        fileLoader = new ImageLoader(this, getResources().getDimensionPixelSize(R.dimen.list_item_image_size));
        fileLoader.init(this, ".thumbnail/");
    }

    final void initViews() {
        this.setContentView(R.layout.listview_layout_commen);
        listView = (ListView) findViewById(R.id.list);

        TextView emptyView = (TextView) findViewById(R.id.empty);
        emptyView.setText(R.string.tip_no_cache_file);
        adapter = new LocalFileAdapter(this, fileList, listView, fileLoader);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OfflineFileItemClickListener(this));
        listView.setEmptyView(this.findViewById(R.id.empty_ll));
    }

    private Handler handler = new OfflineFileHandler(this);

    /**
     * Recurses into subfolders. If listFiles returns null, the loop throws, and the empty catch
     * silently ends that folder's scan.
     */
    private void scanFiles(File file) {
        if (file.isDirectory()) {
            File files[] = file.listFiles();
            try {
                for (File f : files) {
                    if (isDestroyed || isFinishing()) {
                        return;
                    }
                    if (!f.isDirectory()) {
                        File desetFile = new File(f.getAbsolutePath());
                        fileList.add(new LocalFile(desetFile.getName(), desetFile.length(), desetFile.getPath(),
                                desetFile.isDirectory(), desetFile.lastModified()));

                        if (FileTypeUtils.isImage(desetFile.getName())) {
                            filePaths.add(desetFile.getPath());
                        }

                        // Removing pending message 1 before sending keeps at most one queued, so a
                        // burst of files triggers a few handler runs rather than one per file.
                        handler.removeMessages(1);
                        handler.sendEmptyMessage(1);

                    } else {
                        scanFiles(f);
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    @Override
    protected void onDestroy() {

        isDestroyed = true;
        fileLoader.release();
        super.onDestroy();

    }

    /**
     * Scans the offline cache folder off the main thread, then shows the list.
     */
    private static class OfflineFileLoadTask extends android.os.AsyncTask<Void, Void, Void> {
        private final OfflineFileActivity activity;

        OfflineFileLoadTask(OfflineFileActivity activity) {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            activity.scanFiles(new File(com.velvovik.cloud.VelvovikConfig.getFileCacheDir()));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!activity.isDestroyed && !activity.isFinishing()) {
                activity.initViews();
            }
        }
    }

    /**
     * Message 1, sent after each file found, redraws the list once it is shown.
     */
    private static class OfflineFileHandler extends Handler {
        private final java.lang.ref.WeakReference<OfflineFileActivity> activityRef;

        OfflineFileHandler(OfflineFileActivity activity) {
            super(android.os.Looper.getMainLooper());
            activityRef = new java.lang.ref.WeakReference<>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            OfflineFileActivity activity = activityRef.get();
            if (msg.what == 1 && activity != null && activity.adapter != null) {
                activity.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Opens the tapped cached file with an app that handles its type.
     */
    private static class OfflineFileItemClickListener implements android.widget.AdapterView.OnItemClickListener {
        private final OfflineFileActivity activity;

        OfflineFileItemClickListener(OfflineFileActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
            LocalFile item = activity.fileList.get(position);
            if (!com.velvovik.cloud.util.CloudUtils.openLocalFile(activity, item.getPath(), 0)) {
                com.velvovik.library.util.ToastUtils.show(R.string.tip_file_not_exist);
            }
        }
    }

}
