package com.velvovik.cloud.download;

import android.app.Activity;

import com.velvovik.cloud.AppConstants;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.progress.DownloadProgressDialog;
import com.velvovik.library.data.FileData;

/**
 * Downloads a library file named in a chat message behind the progress dialog: type 0 opens it in
 * another app once it is here, type 1 saves it to the download folder.
 */
public class FileDownloader {

    private static final FileDownloader instance = new FileDownloader();

    private FileDownloader() {
    }

    public static FileDownloader getInstance() {
        return instance;
    }

    public void download(Activity activity, FileData file, int type) {
        FileItem2 item = new FileItem2();
        item.setMountId(file.getMountId());
        item.setFullPath(file.getFullpath());
        item.setFileName(file.getFilename());
        item.setFileHash(file.getFileHash());
        item.setHash(file.getUuidHash());
        item.setFileSize(file.getFilesize());
        item.setDirFlag(file.getDir());
        // Progress dialog modes: 0 opens the file in another app, 6 saves it to the downloads.
        int mode = type == 1 ? 6 : 0;
        DownloadProgressDialog.getInstance().startDownload(activity, item, mode, AppConstants.TaskIds.get(0));
    }
}
