/*
 * Downloads one cloud file into a temporary cache file and, at end of stream, moves it to the
 * task's target path. run checks the file name, calls createFile, then queryRemoteFile picks a URL
 * source from ownerType and hands the URLs to download. download tries the URLs in order and
 * resumes with a Range request when the temporary file already holds data. Progress is written to
 * the task's NetInfo row and a ProgressListener. Each outcome goes through notifySuccess,
 * notifyError or notifyPending, which update TransferDao and may send a broadcast.
 */
package com.velvovik.cloud.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.database.DatabaseContract;
import com.velvovik.cloud.file.FileMover;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.AppController;
import com.velvovik.library.net.HttpUtils;
import com.velvovik.library.net.PausableTask;
import com.velvovik.library.util.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DownloadThread extends PausableTask {


    /**
     * Last percentage passed to the listener, used to drop repeated values; since it starts at 0,
     * a computed 0% is never reported.
     */
    private int lastPercent = 0;

    private Context context;
    private DownloadTask info;
    /**
     * Optional; updateProgress does nothing when it is null.
     */
    public ProgressListener listener;

    public interface ProgressListener {
        void onProgress(int percent);
    }

    public DownloadThread(Context context, DownloadTask info, ProgressListener listener) {
        this.context = context;
        this.info = info;
        this.listener = listener;
        AppLog.logInfo("NetThread", "mInfo is:" + info.toString());
    }

    @Override public void run() {

        // A task with no target name fails at once, before any network call is made.
        if (TextUtils.isEmpty(info.fileName)) {
            notifyError();
        } else {
            CloudApi.getInstance().createFile(info.mountId, info.uri, info.hid, 20);
            queryRemoteFile();
        }
    }

    /**
     * 查询文件的下载地址
     */
    private void queryRemoteFile() {
        String[] urls;

        // Owner type 1 resolves URLs by content hash and type 0 by mount and path; any other value
        // returns without downloading or notifying.
        if (info.ownerType == 1) {
            urls = CloudApi.getInstance().getUrlsByFileHash(info.mountId, info.fileHash, "");
            download(urls);
        } else if (info.ownerType == 0) {
            urls = CloudApi.getInstance().openFile(info.mountId, info.uri, info.hid);
            download(urls);
        }

    }

    /**
     * Stores a readable failure reason in the task's NetInfo row, addressed as CONTENT_URI/taskId,
     * through the application-wide content resolver.
     */
    private void updateError(String ret) {
        Uri uri = Uri.parse(DatabaseContract.NetInfo.CONTENT_URI + "/" + info.taskId);
        ContentValues contentValues = new ContentValues();
        contentValues.put("error_description", ret);
        AppController.getInstance().getContentResolver().update(uri, contentValues, null, null);
    }

    /**
     * 依次从各个下载地址下载到临时文件，完成后移动到目标文件
     *
     * @param urls 下载地址
     */

    private void download(String[] urls) {

        Uri uri = null;
        FileOutputStream outStream = null;
        // Each loop pass reads at most 1024 bytes.
        byte[] buffer = new byte[1024];
        boolean isSupportResume = false;

        long savedLength = 0l;//上次写数据库时已下载的长度

        PowerManager.WakeLock wakeLock = null;
        // The temporary path depends only on fileHash, so any partial data already at that path is
        // resumed instead of downloaded again.
        String loadTempFileName = VelvovikConfig.getTempCacheDir(info.fileHash);

        File loadTempFile = new File(loadTempFileName);

        uri = Uri.parse(DatabaseContract.NetInfo.CONTENT_URI + "/" + info.taskId);
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "NetThread");
            // The partial wake lock keeps the CPU running while the stream is read; the finally
            // block releases it on every exit from the try, including the early returns.
            wakeLock.acquire();

            // A non-empty temp file switches on resume mode and is opened for appending. An empty
            // one with totalBytes 0 is already the complete file, so it is moved into place and
            // marked finished with no request.
            if (loadTempFile.exists()) {
                savedLength = loadTempFile.length();
                if (savedLength > 0) {
                    isSupportResume = true;
                    outStream = new FileOutputStream(loadTempFile, true);
                } else if (info.totalBytes == 0) {
                    FileMover.getInstance().moveFile(loadTempFile, new File(info.fileName));
                    loadTempFile.delete();
                    touchTempFile(uri);
                    return;
                }
            } else {
                // An empty or new temp file with nothing to resume leaves outStream null; it is
                // opened lazily before the first write.
                loadTempFile.createNewFile();
            }

            if (urls == null || urls.length <= 0) {
                notifyError();
                loadTempFile.delete();
                return;
            }
            final long MIN_DOWNLOAD_SIZE = 4096; //超过多少字节写数据库
            final long MIN_DOWNLOAD_TIME = 1500; //超过多少时间写数据库
            long downloadedLength = savedLength;   //已经下载的文件大小


            long lastTime = 0; //上次写数据库的时间 毫秒
            urlLoop:
            for (String url : urls) {
                // Connection failures on external links end the whole task, while other links fall
                // through to the next URL.
                boolean isExternalLink = VelvovikConfig.isExternalUrl(url);
                OkHttpClient client = HttpUtils.createDefaultClient();

                Headers.Builder okBuilder = new Headers.Builder();
                if (isSupportResume) {
                    // Asks only for the bytes not yet on disk; with 300000 bytes saved the header
                    // is "bytes=300000-".
                    okBuilder.add("Range", "bytes=" + downloadedLength + "-");
                }

                Request request = new Request.Builder().headers(okBuilder.build()).url(url).get().build();
                Response response;

                try {
                    response = client.newCall(request).execute();
                } catch (Exception ioe) {
                    ioe.printStackTrace();
                    if (isExternalLink) {
                        updateError(context.getString(R.string.yk_file_preview_error_inner_server));
                        notifyError();
                        return;
                    }
                    // Marks the task pending, then tries the next URL with the same Range offset,
                    // since nothing was read from this one.
                    notifyPending();

                    continue;
                }

                int statusCode = response.code();

                if ((!isSupportResume && statusCode == 200) || (isSupportResume && statusCode == 206)) {
                    // 状态码符合预期，直接读取
                } else if (statusCode == 200) {
                    // A 200 to a Range request carries the whole body, so the temp file is emptied
                    // and the counters reset to zero before writing restarts from byte 0.
                    AppLog.logWarn("NetThread", "onResponse StatusCode == 200");
                    AppLog.logWarn("NetThread", "Server not support  StatusCode == 200");

                    if (outStream != null) {
                        outStream.close();
                        new File(loadTempFileName).delete();
                        new File(loadTempFileName).createNewFile();
                        outStream = new FileOutputStream(loadTempFileName);
                        isSupportResume = false;
                        downloadedLength = 0;
                        savedLength = 0;
                    }
                    AppLog.logWarn("NetThread", "entryStream Length is:" + response.body().byteStream().available());
                } else if (DatabaseContract.NetInfo.isErrorCode(statusCode)) {
                    // Status codes that isErrorCode accepts mark the task pending and move on to
                    // the next URL. Codes that are neither expected nor errors fall through and
                    // the body is read anyway.
                    notifyPending();
                    response.body().close();
                    continue;
                }

                // Stays null on non-resumed downloads, which is why the end-of-stream update then
                // records the downloaded count as the total.
                String contentLength = null;
                if (isSupportResume) {
                    String acceptRanges = response.header("Accept-Ranges");
                    if (acceptRanges != null) {
                        AppLog.logWarn("NetThread", "AcceptRange header is:" + acceptRanges.toString());
                    }
                    contentLength = response.header("Content-Length");
                    AppLog.logWarn("NetThread", "Context Length header is:" + contentLength);
                    // A resumed reply without Content-Length ends the task as pending without
                    // trying other URLs.
                    if (contentLength == null) {
                        notifyPending();
                        response.body().close();
                        return;
                    }


                    if (outStream == null) {
                        outStream = new FileOutputStream(new File(loadTempFileName), true);
                    }
                }


                InputStream httpStream;
                try {
                    httpStream = response.body().byteStream();
                } catch (Exception e) {
                    notifyPending();
                    return;
                }

                while (true) {

                    if (this.getCancelled()) {
                        response.body().close();
                        continue urlLoop;
                    }

                    // Blocks on the PausableTask lock while paused. An interrupt ends the wait,
                    // and reading carries on even if the task is still paused.
                    lock.lock();
                    try {
                        while (this.paused) {
                            resumeCondition.await();
                        }
                    } catch (InterruptedException interrupt) {
                        // 被中断时结束等待，继续下载
                    } finally {
                        lock.unlock();
                    }

                    int length;
                    try {
                        length = httpStream.read(buffer);
                        if (length != -1) {
                            try {
                                if (outStream == null) {
                                    outStream = new FileOutputStream(loadTempFileName, true);
                                }
                                outStream.write(buffer, 0, length);
                            } catch (IOException e) {
                                e.printStackTrace();
                                notifyPending();
                                response.body().close();
                                return;
                            }
                        }
                    } catch (IOException e) {
                        // A read failure saves the bytes reached so far with status 1 before the
                        // task is marked pending. The temp file is kept, so a later run resumes
                        // from there.
                        ContentValues finishedValues = new ContentValues();
                        finishedValues.put("current", downloadedLength);
                        finishedValues.put("status", 1);
                        context.getContentResolver().update(uri, finishedValues, null, null);
                        notifyPending();
                        response.body().close();
                        return;
                    }

                    // End of stream: the temp file becomes the target file, the row is set to
                    // status 4 with the final counts, and success is reported.
                    if (length == -1) {
                        ContentValues finishedValues = new ContentValues();
                        finishedValues.put("current", downloadedLength);
                        if (contentLength == null) {
                            finishedValues.put("total", downloadedLength);
                        }


                        FileMover.getInstance().moveFile(new File(loadTempFileName), new File(info.fileName));
                        new File(loadTempFileName).delete();

                        finishedValues.put("lastmodify", System.currentTimeMillis());
                        finishedValues.put("status", 4);
                        context.getContentResolver().update(uri, finishedValues, null, null);

                        notifySuccess();

                        AppLog.logWarn("DownloadRunnable", "DownLoad Success");
                        return;
                    }

                    downloadedLength += length;
                    long time = System.currentTimeMillis();
                    // Writes a status 3 snapshot only when both limits are passed. Starting from
                    // savedLength 0 and lastTime 0, the fifth 1024-byte read (5120 > 4096)
                    // triggers the first write, and later writes wait at least 1500 ms.
                    if (downloadedLength - savedLength > MIN_DOWNLOAD_SIZE && time - lastTime > MIN_DOWNLOAD_TIME) {
                        ContentValues finishedValues = new ContentValues();
                        finishedValues.put("current", downloadedLength);
                        finishedValues.put("status", 3);
                        finishedValues.put("lastmodify", System.currentTimeMillis());
                        context.getContentResolver().update(uri, finishedValues, null, null);
                        // Moving savedLength forward makes the 4096-byte limit count from this
                        // write.
                        savedLength = downloadedLength;
                        lastTime = time;

                        // The percentage uses the expected totalBytes from the task, not the
                        // Content-Length of this reply.
                        this.updateProgress(info.totalBytes, downloadedLength);
                    }
                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
            notifyError();
        } finally {

            // The stream is closed here, not on each return path, so every exit inside the try
            // releases the file handle.
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (wakeLock != null) {
                wakeLock.release();
            }

        }
    }

    /**
     * Marks a zero-length download as complete with current and total both 0, then runs the normal
     * success path.
     */
    private void touchTempFile(Uri uri) {
        ContentValues finishedValues = new ContentValues();
        finishedValues.put("current", 0L);
        finishedValues.put("lastmodify", System.currentTimeMillis());
        finishedValues.put("total", 0L);
        finishedValues.put("status", 4);
        context.getContentResolver().update(uri, finishedValues, null, null);

        notifySuccess();
    }


    private void updateProgress(long total, long current) {
        final ProgressListener pl = this.listener;
        if (pl != null) {
            // Integer percentage of the expected size; 500000 of 2000000 bytes gives 50.
            int percent = (int) (current * 100 / total);
            if (this.lastPercent == percent) {
                return;
            }
            this.lastPercent = percent;
            pl.onProgress(percent);
        }
    }

    private void notifySuccess() {
        // Records the task's declared totalBytes as finished. Operation values not handled below
        // update the record but send no broadcast.
        TransferDao.getInstance().markFinished(context, info.taskId, info.totalBytes, "");
        // Operation decides which broadcast is sent on success: 0 download, 1 open, 2 share, 4
        // version view.
        if (info.operation == 0) {
            Intent localIntent = BroadcastActions.createDownloadIntent(info);
            context.sendBroadcast(localIntent);
        } else if (info.operation == 1) {
            Intent localIntent = BroadcastActions.createOpenIntent(info);
            context.sendBroadcast(localIntent);
        } else if (info.operation == 2) {
            Intent localIntent = BroadcastActions.createShareIntent(info);
            context.sendBroadcast(localIntent);
        } else if (info.operation == 4) {
            Intent localIntent = BroadcastActions.createVersionViewIntent(info);
            context.sendBroadcast(localIntent);
        }
    }

    void notifyError() {
        AppLog.logWarn("NetThread", "notifyError");
        TransferDao.getInstance().markFailed(context, info.taskId, "");

        // Failure and pending broadcasts are sent only for operation 0 tasks.
        if (info.operation == 0) {
            Intent localIntent = BroadcastActions.createDownloadIntent(info);
            context.sendBroadcast(localIntent);
        }
    }

    void notifyPending() {
        AppLog.logWarn("NetThread", "notifyPending");
        // Leaves the task pending rather than failed, and only operation 0 tasks are told through
        // the download broadcast.
        TransferDao.getInstance().markPending(context, info.taskId);

        if (info.operation == 0) {
            Intent localIntent = BroadcastActions.createDownloadIntent(info);
            context.sendBroadcast(localIntent);
        }
    }


    @Override
    public int hashCode() {
        // Hashes by the task id narrowed to int, so it agrees with equals: tasks with the same
        // taskId always share a hash.
        return (int) info.taskId;
    }

    @Override
    public boolean equals(Object o) {
        // Two threads are equal when they serve the same taskId, whatever their context, listener
        // or progress.
        if (!(o instanceof DownloadThread)) return false;

        return info.taskId == ((DownloadThread) o).info.taskId;
    }
}
