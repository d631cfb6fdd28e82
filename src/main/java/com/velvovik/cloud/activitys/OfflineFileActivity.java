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
import com.velvovik.cloud.adapter.FileListAdapter;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.data.FileItem;
import com.velvovik.library.list.ListMode;
import com.velvovik.library.util.FileIconUtils;

import java.io.File;
import java.util.ArrayList;

public class OfflineFileActivity extends BaseActivity {

    private ListView listView;
    ArrayList<FileItem> fileList;
    ArrayList<String> filePaths;
    /**
     * Set on destroy and checked by scanFiles before each entry, so a scan that outlives the
     * screen returns.
     */
    boolean isDestroyed;
    private FileListAdapter adapter;
    private ListMode fileLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.offline_file);

        g().c();

        fileList = new ArrayList<>();
        filePaths = new ArrayList<>();
        setContentView(R.layout.loading_view);
        (new OfflineFileLoadTask(this)).execute();
        fileLoader = getListMode();
    }

    final void initViews() {
        this.setContentView(R.layout.listview_layout_commen);
        listView = (ListView) findViewById(R.id.list);

        TextView emptyView = (TextView) findViewById(R.id.empty);
        emptyView.setText(R.string.tip_no_cache_file);
        adapter = new FileListAdapter(this, fileList, listView, fileLoader);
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
                        fileList.add(new FileItem(desetFile.getName(), desetFile.length(), desetFile.getPath(),
                                desetFile.isDirectory(), desetFile.lastModified()));

                        if (FileIconUtils.isImage(desetFile.getName())) {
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
        super.onDestroy();

    }

}
