/*
 * Runs one upload from start to end: run calls upload and turns any exception into a failed row,
 * except a cancellation, which is only logged. Before anything is sent, upload may read the source
 * twice: once to count its size when it is not a plain file, and once to hash it when the row has
 * no hash. SourceBody reads it a third time while the bytes go out. Every write that ends the row
 * goes through finish or fail, and both do nothing once the task is cancelled. The pause state
 * (paused, lock, resumeCondition) comes from PausableTask and is read only between blocks of the
 * body.
 */
package com.velvovik.cloud.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.velvovik.cloud.data.FileOperationResult;
import com.velvovik.cloud.database.DatabaseContract;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.net.HttpUtils;
import com.velvovik.library.net.PausableTask;
import com.velvovik.library.util.AppLog;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

/**
 * Sends one queued upload (a type 2 row of the transfer table, built by TransferDao.insertUpload):
 * asks the server to create the file (/2/file/create_file with the row's path, file hash and
 * size; a dialog attachment goes with its dialog id and mount 0), and when the server does not
 * hold those bytes yet, posts them to the first upload address it returned, as the file part of a
 * multipart body. Progress is written to the row while the bytes go out; pausing the task holds
 * the transfer between two blocks, cancelling it stops it without touching the row (the canceller
 * removes it). The row ends finished (TransferDao.markFinished, with the file's hash) or failed
 * with the reason (TransferDao.markFailed).
 */
public class UploadTask extends PausableTask {
    private static final String TAG = "UploadTask";
    /**
     * Size of each read, whether counting, hashing or sending.
     */
    private static final int BLOCK = 8192;
    /**
     * Progress is written to the row only when both limits are passed at once, so the provider is
     * not updated for every block.
     */
    private static final long MIN_PROGRESS_BYTES = 64 * 1024;
    private static final long MIN_PROGRESS_TIME = 1000;

    private final Context context;
    private final DownloadTask info;

    public UploadTask(Context context, DownloadTask info) {
        // The application context, when there is one, serves the content resolver and the
        // broadcasts, so the task keeps no screen alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.info = info;
    }

    @Override
    public void run() {
        // A task cancelled before it starts leaves its row as it was.
        if (info == null || getCancelled()) {
            return;
        }
        try {
            upload();
        } catch (CancelledException e) {
            AppLog.logWarn(TAG, "upload cancelled: " + info.serverPath);
        } catch (Exception e) {
            AppLog.logError(TAG, "upload failed: " + info.serverPath + ": " + e.getMessage());
            // Some exceptions carry no message, so toString still gives the row a reason.
            fail(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    private void upload() throws IOException, CancelledException {
        Uri source = Uri.parse(info.uri);
        long size = sizeOf(source);
        String fileHash = info.fileHash;
        if (TextUtils.isEmpty(fileHash)) {
            fileHash = hashOf(source);
        }
        checkCancelled();
        // Status 3 is written with zero bytes before the create request; the body later writes the
        // same status with the bytes sent.
        setStatus(3, 0);

        FileOperationResult created = CloudApi.getInstance().createFileOrFolder(info.mountId,
                info.serverPath, fileHash, size, info.createdAt, info.dialogId, info.entId);
        if (created == null) {
            fail("no answer from the server");
            return;
        }
        if (created.getCode() != 200) {
            fail(created.getErrorMsg());
            return;
        }
        checkCancelled();

        String uploadUrl = created.getFirstUpload();
        // In both cases no bytes are sent, and the row is finished with the hash from the create
        // answer.
        if (created.getState() == 1 || TextUtils.isEmpty(uploadUrl)) {
            // The server holds these bytes already and made the file from them.
            finish(size, created.getHash());
            return;
        }

        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("token", String.valueOf(CloudApi.getInstance().getToken()))
                .addFormDataPart("mount_id", String.valueOf(info.mountId))
                .addFormDataPart("fullpath", info.serverPath)
                .addFormDataPart("filehash", fileHash)
                .addFormDataPart("filesize", String.valueOf(size))
                .addFormDataPart("file", fileName(), new SourceBody(source, size))
                .build();
        Request request = new Request.Builder().url(uploadUrl).post(body).build();
        OkHttpClient client = HttpUtils.createDefaultClient();
        // execute returns only after SourceBody.writeTo has written the whole body. A cancel
        // during writing ends the call with an IOException; run passes it to fail, which then does
        // nothing.
        Response response = client.newCall(request).execute();
        try {
            // A cancel that arrives after the send throws here, and the finally block still closes
            // the response.
            checkCancelled();
            String text = response.body() != null ? response.body().string() : "";
            if (response.code() != 200) {
                fail(errorMessage(response.code(), text));
                return;
            }
            // The hash from the create answer is kept unless the upload answer names one.
            String hash = created.getHash();
            try {
                String answered = new JSONObject(text).optString("hash");
                if (!TextUtils.isEmpty(answered)) {
                    hash = answered;
                }
            } catch (Exception e) {
                // A body that is not JSON still means the bytes arrived (status 200).
            }
            finish(size, hash);
        } finally {
            response.close();
        }
    }

    private String fileName() {
        String path = info.serverPath == null ? "" : info.serverPath;
        // A trailing slash moves the search start back one character. For "/a/b.txt" the slash is
        // at 2, giving "b.txt". For "/a/dir/" the search starts at 5 and finds 2, giving "dir/".
        // An empty path finds -1 and ends as "file".
        int slash = path.lastIndexOf('/', path.endsWith("/") ? path.length() - 2 : path.length() - 1);
        String name = slash >= 0 ? path.substring(slash + 1) : path;
        return TextUtils.isEmpty(name) ? "file" : name;
    }

    private long sizeOf(Uri source) throws IOException {
        // Other schemes cannot be measured directly, so their whole content is read once only to
        // count its bytes.
        if ("file".equals(source.getScheme()) || source.getScheme() == null) {
            File file = new File(source.getPath());
            if (!file.isFile()) {
                throw new IOException("no such file: " + source.getPath());
            }
            return file.length();
        }
        long counted = 0;
        InputStream in = open(source);
        try {
            byte[] buffer = new byte[BLOCK];
            int length;
            while ((length = in.read(buffer)) != -1) {
                counted += length;
            }
        } finally {
            in.close();
        }
        return counted;
    }

    /**
     * SHA-1 of the content in lower-case hex, for rows queued without a hash.
     */
    private String hashOf(Uri source) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e.getMessage());
        }
        InputStream in = open(source);
        try {
            byte[] buffer = new byte[BLOCK];
            int length;
            while ((length = in.read(buffer)) != -1) {
                digest.update(buffer, 0, length);
            }
        } finally {
            in.close();
        }
        // Each of the 20 digest bytes becomes two hex digits, 40 characters in all.
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private InputStream open(Uri source) throws IOException {
        // A URI without a scheme is taken as a file path; every other URI goes through the content
        // resolver.
        if (source.getScheme() == null) {
            return new FileInputStream(source.getPath());
        }
        InputStream in = context.getContentResolver().openInputStream(source);
        if (in == null) {
            throw new IOException("cannot read " + source);
        }
        return in;
    }

    private void checkCancelled() throws CancelledException {
        if (getCancelled()) {
            throw new CancelledException();
        }
    }

    /**
     * Blocks while the task is paused; an interrupt ends the wait.
     */
    private void waitWhilePaused() {
        lock.lock();
        try {
            // The condition is checked again after each wake, so a wake that comes while the task
            // is still paused keeps it waiting.
            while (paused && !getCancelled()) {
                resumeCondition.await();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is set again and the method returns; the cancel check in writeTo
            // follows.
            Thread.currentThread().interrupt();
        } finally {
            lock.unlock();
        }
    }

    private Uri rowUri() {
        // The row is addressed by the task id under the transfer table's content URI.
        return Uri.parse(DatabaseContract.NetInfo.CONTENT_URI + "/" + info.taskId);
    }

    private void setStatus(int status, long current) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("current", current);
        values.put("lastmodify", System.currentTimeMillis());
        context.getContentResolver().update(rowUri(), values, null, null);
    }

    private void finish(long size, String hash) {
        // After a cancel the row belongs to the canceller, so it is neither written nor broadcast.
        if (getCancelled()) {
            return;
        }
        TransferDao.getInstance().markFinished(context, info.taskId, size, hash);
        notifyChange();
    }

    private void fail(String reason) {
        if (getCancelled()) {
            return;
        }
        TransferDao.getInstance().markFailed(context, info.taskId, reason == null ? "" : reason);
        notifyChange();
    }

    private void notifyChange() {
        Intent intent = BroadcastActions.createUploadIntent(info);
        context.sendBroadcast(intent);
    }

    private static String errorMessage(int code, String body) {
        try {
            String message = new JSONObject(body).optString("error_msg");
            if (!TextUtils.isEmpty(message)) {
                return message;
            }
        } catch (Exception e) {
            // not a JSON error body
        }
        // Used when the body is not JSON or has no error_msg.
        return "HTTP " + code;
    }

    /**
     * The file part: streams the source in blocks, waiting while the task is paused, stopping when
     * it is cancelled, and recording progress in the row.
     */
    private class SourceBody extends RequestBody {
        private final Uri source;
        private final long size;

        SourceBody(Uri source, long size) {
            this.source = source;
            this.size = size;
        }

        @Override
        public MediaType contentType() {
            return MediaType.parse("application/octet-stream");
        }

        @Override
        public long contentLength() {
            // The length measured in upload; the source must give that many bytes when it is read
            // again.
            return size;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            InputStream in = open(source);
            try {
                byte[] buffer = new byte[BLOCK];
                long sent = 0;
                long savedBytes = 0;
                long savedTime = 0;
                int length;
                while ((length = in.read(buffer)) != -1) {
                    // The wait comes after a block is read and before it is written, so a paused
                    // task holds one block in memory.
                    waitWhilePaused();
                    if (getCancelled()) {
                        // Thrown as an IOException so OkHttp stops the call mid-body.
                        throw new IOException("cancelled");
                    }
                    sink.write(buffer, 0, length);
                    sent += length;
                    long now = System.currentTimeMillis();
                    // savedTime starts at 0, so the time check passes at first. With 8192-byte
                    // blocks, the first write comes after the ninth block (73728 > 65536), because
                    // eight blocks make exactly 65536, which is not more.
                    if (sent - savedBytes > MIN_PROGRESS_BYTES && now - savedTime > MIN_PROGRESS_TIME) {
                        setStatus(3, sent);
                        savedBytes = sent;
                        savedTime = now;
                    }
                }
            } finally {
                in.close();
            }
        }
    }

    private static class CancelledException extends Exception {
    }
}
