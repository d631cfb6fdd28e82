/*
 * Lists one folder off the main thread for DialogMessageFolderPreviewActivity and
 * LibraryFileSelectActivity: the subclass asks the server in doInBackground, and a good answer goes
 * to show as rows, with a first row that leads up one folder when upRow is set. The empty view
 * tells the outcome: the server's error, "server failed" without an answer, else "empty folder".
 * A cancelled task shows nothing. Also the path helpers of both screens.
 */
package com.velvovik.cloud.activitys;

import android.os.AsyncTask;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.FileListResponse;

import java.util.ArrayList;

abstract class FolderListTask extends AsyncTask<Void, Void, FileListResponse> {

    private final TextView emptyText;
    private final boolean upRow;

    FolderListTask(TextView emptyText, boolean upRow) {
        this.emptyText = emptyText;
        this.upRow = upRow;
    }

    abstract void show(ArrayList<FileItem2> items);

    @Override
    protected void onPostExecute(FileListResponse response) {
        if (isCancelled()) {
            return;
        }
        if (response == null) {
            emptyText.setText(R.string.tip_connect_server_failed);
            return;
        }
        if (response.getCode() != 200) {
            emptyText.setText(response.getErrorMsg());
            return;
        }
        ArrayList<FileItem2> items = new ArrayList<>();
        if (upRow) {
            items.add(FileItem2.createLocal());
        }
        if (response.getItems() != null) {
            items.addAll(response.getItems());
        }
        show(items);
        emptyText.setText(R.string.empty_folder);
    }

    /**
     * The folder holding a path, with a trailing "/", or "" for the root: "a/b/" and "a/b.txt"
     * both give "a/".
     */
    static String parentOf(String path) {
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        int slash = trimmed.lastIndexOf('/');
        return slash < 0 ? "" : trimmed.substring(0, slash + 1);
    }

    /**
     * The last name in a path: "a/b/" gives "b".
     */
    static String nameOf(String path) {
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }
}
