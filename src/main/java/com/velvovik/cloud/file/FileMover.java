package com.velvovik.cloud.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.library.AppController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Moves and copies the app's local files (downloads leaving the temp file, cached files saved to
 * the phone's folders, preview copies) and holds the per-account key of the chat database.
 */
public class FileMover {
    private static final String PREFS = "file_mover";
    private static final String PREF_DEVICE_SECRET = "device_secret";

    private static final FileMover instance = new FileMover();

    private byte[] keyBytes;

    private FileMover() {
    }

    public static FileMover getInstance() {
        return instance;
    }

    /**
     * True when the file lies in the app's own cache tree (VelvovikConfig.velvovikCloudDir). Such
     * files belong to the app, so callers move them out instead of copying; files elsewhere are
     * copied and the original stays.
     */
    public boolean isInAppDir(String path) {
        if (path == null) {
            return false;
        }
        try {
            String root = new File(VelvovikConfig.velvovikCloudDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(root.endsWith(File.separator) ? root : root + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Renames from to to, replacing an existing target; when the rename fails (another volume) it
     * copies and then deletes the source. The target's folder is created when missing.
     */
    public void moveFile(File from, File to) throws IOException {
        if (!from.exists()) {
            throw new IOException("no such file: " + from.getPath());
        }
        File parent = to.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create folder: " + parent.getPath());
        }
        if (to.exists() && !to.equals(from)) {
            to.delete();
        }
        if (from.renameTo(to)) {
            return;
        }
        copy(from, to);
        if (!from.delete()) {
            throw new IOException("cannot remove moved file: " + from.getPath());
        }
    }

    /**
     * moveFile that reports failure as false instead of throwing.
     */
    public boolean move(File from, File to) {
        try {
            moveFile(from, to);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies the bytes of from into to, replacing it; the target's folder is created when missing.
     * A partly written target is removed when the copy fails.
     */
    public void copy(File from, File to) throws IOException {
        File parent = to.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create folder: " + parent.getPath());
        }
        boolean done = false;
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
                done = true;
            } finally {
                out.close();
                if (!done) {
                    to.delete();
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * True when path names an existing file, that is when there is something to copy; false for a
     * missing path, for which the caller opens the copy it made before.
     */
    public boolean shouldCopy(String path) {
        return path != null && new File(path).isFile();
    }

    /**
     * The key material of the signed-in account's chat database: the account id joined to a random
     * secret made once per installation. The same account on the same device always gets the same
     * bytes, so its database opens again after a new login.
     */
    public synchronized byte[] getKeyBytes() {
        if (keyBytes == null) {
            Context context = AppController.getContext();
            String material = VelvovikConfig.getAccountId(context) + ":" + getDeviceSecret(context);
            keyBytes = material.getBytes(StandardCharsets.UTF_8);
        }
        return keyBytes.clone();
    }

    /**
     * Forgets the key of the account that signs out.
     */
    public synchronized void reset() {
        keyBytes = null;
    }

    private static String getDeviceSecret(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String secret = sp.getString(PREF_DEVICE_SECRET, null);
        if (secret == null) {
            byte[] random = new byte[24];
            new SecureRandom().nextBytes(random);
            secret = Base64.encodeToString(random, Base64.NO_WRAP);
            sp.edit().putString(PREF_DEVICE_SECRET, secret).commit();
        }
        return secret;
    }
}
