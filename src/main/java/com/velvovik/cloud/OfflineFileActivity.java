/*
 * Lists the plain files found under a directory tree. onCreate first shows a loading layout and
 * starts ScanOfflineFilesTask. scanFiles walks the tree depth first, adding a LocalFileData to
 * files for each plain file and adding each image path to cachedPaths. After every file it signals
 * the handler with message 1. The destroyed flag, set in onDestroy, lets a scan in progress stop
 * early once the screen is gone.
 */
package com.velvovik.cloud;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.adapter.OfflineFileAdapter;
import com.velvovik.library.BaseActivity;
import com.velvovik.library.data.LocalFileData;
import com.velvovik.library.image.ImageLoader;
import com.velvovik.library.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class OfflineFileActivity extends BaseActivity {
    private Handler handler = new OfflineFileHandler(this);
    private OfflineFileAdapter adapter;
    private ListView listView;
    ArrayList<LocalFileData> files;
    boolean destroyed;
    ArrayList<String> cachedPaths;
    private ImageLoader loader;

    // Recursively collects the files below the given directory
    private void scanFiles(File file) {
        File[] cachedFiles;
        if (file.isDirectory()) {
            cachedFiles = file.listFiles();
            try {
                for (File cur : cachedFiles) {
                    // This check runs before every entry at every level of recursion, so a scan
                    // stops within one entry after the activity finishes or is destroyed.
                    if (destroyed || this.isFinishing())
                        return;
                    if (cur.isDirectory())
                        scanFiles(cur);
                    else {
                        // The LocalFileData records the name, size, path, directory flag and
                        // modification time read from this File.
                        File fc = new File(cur.getAbsolutePath());
                        files.add(new LocalFileData(fc.getName(), fc.length(), fc.getPath(), fc.isDirectory(), fc.lastModified()));

                        if (FileUtils.isImageFile(fc.getName())) {
                            cachedPaths.add(fc.getPath());
                        }

                        // Removing any queued message 1 before sending a new one keeps at most one
                        // pending from this loop. A burst of files found in quick succession then
                        // leads to one handler run, not one per file.
                        handler.removeMessages(1);
                        handler.sendEmptyMessage(1);
                    }

                }
            } catch (Exception e) {

            }
        }
    }

    final void initViews() {
        setContentView(R.layout.listview_layout_commen);
        listView = (ListView) this.findViewById(R.id.list);
        TextView emptyTv = (TextView) findViewById(R.id.empty);
        emptyTv.setText(R.string.tip_no_cache_file);
        adapter = new OfflineFileAdapter(this, files, listView, loader);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OfflineFileItemClickListener(this));
        listView.setEmptyView(findViewById(R.id.empty_ll));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.offline_file);
        getTitleBar().showBack();
        files = new ArrayList<LocalFileData>();
        cachedPaths = new ArrayList<String>();
        this.setContentView(R.layout.loading_view);
        new ScanOfflineFilesTask(this).execute();
        loader = this.createImageLoader();
    }

    @Override
    protected void onDestroy() {
        // The flag is set before super.onDestroy so the scan loop sees it on its next entry.
        destroyed = true;
        super.onDestroy();
    }

}
