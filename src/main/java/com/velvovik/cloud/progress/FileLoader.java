/*
 * Loads file lists for the UI on background threads in two passes. The first pass sends locally
 * cached data through onItems. The second, when the network is available, sends a server response
 * through onList, and otherwise reports onError or onNetworkUnavailable. Folder and search loads
 * also arm a 90 ms main-looper message that calls onTimeout unless the cached pass finishes first
 * and cancels it. Folder and search results are written to FileDataBaseManager and read back from
 * it, so onList shows the stored view; root lists go to CacheStorage instead. One shared instance
 * keeps the latest callback and thread references, so each new load replaces the callback that a
 * pending timeout will notify.
 */
package com.velvovik.cloud.progress;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.FileListResponse;
import com.velvovik.cloud.fragmentitem.BaseFileListFragment;
import com.velvovik.cloud.manager.FileDataBaseManager;
import com.velvovik.cloud.util.CacheStorage;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.util.TextFormatter;

import java.util.ArrayList;

public class FileLoader {

    /**
     * Created lazily by the synchronized getInstance.
     */
    private static FileLoader instance;

    /**
     * The most recently started thread of each kind. The cancel methods interrupt these references
     * and set them to null.
     */
    private Thread rootThread, dirThread, fallbackThread, searchThread;
    // 设置超时handler
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                callback.onTimeout();
            }
        }
    };

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized FileLoader getInstance() {
        if (instance == null) {
            instance = new FileLoader();
        }
        return instance;
    }

    /**
     * Set by every load method. Only the timeout handler reads it.
     */
    private LoadCallback callback;

    /**
     * 加载应用顶层数据（标签列表） 用来加载最近修改、收藏夹表单
     *
     * @param context
     *            (上下文)
     * @param loadcallback
     *            (回调地址)
     * @param folderId
     *            (-10:最近修改 ;其他:收藏夹）
     */
    public void loadRootList(final Context context, final LoadCallback loadcallback, final int folderId) {
        // Stores the callback but arms no timeout, unlike the folder and search loads.
        callback = loadcallback;
        rootThread = new Thread() {
            @Override
            public void run() {
                // 加载本地数据
                FileListResponse responseFile = CacheStorage.loadRecentModified(folderId);
                // Cached items go out before any network check, so the caller can show them even
                // when offline.
                loadcallback.onItems(responseFile.getItems());
                if (TextFormatter.isNetworkAvailable()) {
                    FileListResponse response;
                    if (folderId == -10) {
                        response = CloudApi.getInstance().getLastVisitFiles(folderId, "", "");
                    } else {
                        response = CloudApi.getInstance().getFavoriteFiles(folderId, "", "");
                    }
                    if (response != null) {
                        if (response.getCode() == 200) {
                            ArrayList<FileItem2> fileItems = response.getItems();
                            // The server items are passed straight to onList with an empty path
                            // and folder id -1, then cached under this folderId for the next
                            // cached pass.
                            loadcallback.onList(fileItems, "", -1);
                            CacheStorage.saveRecentModified(response, folderId);
                        } else {
                            // A server error is followed by an empty onList, so the caller can
                            // clear the list shown from cache.
                            loadcallback.onError(response.getErrorCode(), response.getErrorMsg());
                            loadcallback.onList(new ArrayList<FileItem2>(), "", -1);
                        }
                    } else {
                        // A null response reports code 40000 with the connect-failed text, and no
                        // onList follows.
                        loadcallback.onError(40000,
                                context.getString(R.string.tip_connect_server_failed));
                    }
                } else {
                    loadcallback.onNetworkUnavailable();
                }
            }
        };
        rootThread.start();
    }

    /**
     * 加载当前点击文件夹下的文件列表
     *
     * @param context
     * @param fullPath
     *            （点击文件的全文件路径）
     * @param mountId
     *            （页面mountId）
     * @param keyWord
     *            （搜索关键字）
     * @param filter
     *            （过滤条件）
     * @param callback
     *            {@link LoadCallback}
     */
    public void loadSearchResults(final Context context, final String fullPath, final int mountId, final String keyWord, final String filter, final LoadCallback callback) {
        this.callback = callback;
        // The timeout is armed before the thread starts. If reading the local preview takes longer
        // than 90 ms, onTimeout fires on the main thread, and onItems still arrives later.
        handler.sendEmptyMessageDelayed(1, 90);
        searchThread = new Thread() {
            @Override
            public void run() {
                // 加载本地数据
                callback.onItems(FileDataBaseManager.getInstance().getDialogFolderPreview(fullPath, mountId, true));
                // Cancelled right after the cached pass, so the timeout covers only the local
                // read, not the network call.
                cancelTimeout();
                if (TextFormatter.isNetworkAvailable()) {
                    // The server is queried with the keyword and filter, but onList reports the
                    // stored dialog-folder preview for fullPath.
                    FileListResponse response = CloudApi.getInstance().listFilesByDialog(
                            mountId, fullPath, keyWord, filter);
                    if (response != null) {
                        if (response.getCode() == 200) {
                            ArrayList<FileItem2> fileItems = response.getItems();
                            // 存储文件到本地
                            FileDataBaseManager.getInstance().addFileList(fileItems, mountId, response.getPath(), true);
                            // Reading back after storing merges the server items into what the
                            // database already holds. The path and folder id come from the
                            // response.
                            callback.onList(FileDataBaseManager.getInstance().getDialogFolderPreview(fullPath, mountId, true), response.getPath(), response.getFolderId());
                        } else {
                            callback.onError(response.getErrorCode(), response.getErrorMsg());
                        }
                    } else {
                        callback.onError(40000,
                                context.getString(R.string.tip_connect_server_failed));
                    }
                } else {
                    callback.onNetworkUnavailable();
                }
            }
        };
        searchThread.start();
    }

    /**
     * 加载当前点击文件夹下的文件列表
     *
     * @param context
     * @param fullPath
     *            （点击文件的全文件路径）
     * @param mountId
     *            （页面mountId）
     * @param callback
     *            {@link LoadCallback}
     */
    public void loadChildren(final Context context, final String fullPath, final int mountId, final int type,
            final LoadCallback callback) {
        this.callback = callback;
        handler.sendEmptyMessageDelayed(1, 90);
        // BaseFileListFragment callbacks always get the full file list. Any other callback takes
        // the fallback branch, where type 1 limits the result to folders.
        if (callback instanceof BaseFileListFragment) {
            dirThread = new Thread() {
                @Override
                public void run() {
                    callback.onItems(FileDataBaseManager.getInstance().getFilesFromPath(fullPath, mountId, true));
                    cancelTimeout();
                    if (TextFormatter.isNetworkAvailable()) {
                        FileListResponse response = CloudApi.getInstance().listFilesPage(mountId,
                                fullPath);
                        if (response != null) {
                            if (response.getCode() == 200) {
                                ArrayList<FileItem2> fileItems = response.getItems();
                                // 存储文件到本地
                                FileDataBaseManager.getInstance().addFileList(fileItems, mountId, response.getPath(), false);
                                callback.onList(FileDataBaseManager.getInstance().getFilesFromPath(fullPath, mountId, true), response.getPath(), response.getFolderId());
                            } else {
                                callback.onError(response.getErrorCode(), response.getErrorMsg());
                            }
                        } else {
                            callback.onError(40000,
                                    context.getString(R.string.tip_connect_server_failed));
                        }
                    } else {
                        callback.onNetworkUnavailable();
                    }
                }
            };
            dirThread.start();
        } else {
            // 加载本地数据
            fallbackThread = new Thread() {
                @Override
                public void run() {
                    ArrayList<FileItem2> arrayList;
                    // type 为 1 时只加载文件夹
                    if (type == 1) {
                        arrayList = FileDataBaseManager.getInstance().getFolders(fullPath, mountId);
                    } else {
                        arrayList = FileDataBaseManager.getInstance().getFilesFromPath( fullPath, mountId, true);
                    }
                    callback.onItems(arrayList);
                    cancelTimeout();
                    if (TextFormatter.isNetworkAvailable()) {
                        FileListResponse response = CloudApi.getInstance().listFilesPage(mountId, fullPath);
                        if (response != null) {
                            if (response.getCode() == 200) {
                                ArrayList<FileItem2> fileItems = response.getItems();

                                // 存储文件到本地
                                FileDataBaseManager.getInstance().addFileList(fileItems, mountId, response.getPath(), false);

                                // The same type choice is applied again after storing, so onList
                                // returns the same kind of list as onItems did.
                                if (type == 1) {
                                    arrayList = FileDataBaseManager.getInstance().getFolders(fullPath, mountId);
                                } else {
                                    arrayList = FileDataBaseManager.getInstance().getFilesFromPath( fullPath, mountId, true);
                                }

                                callback.onList(arrayList, response.getPath(), response.getFolderId());
                            } else {
                                callback.onError(response.getErrorCode(), response.getErrorMsg());
                            }
                        } else {
                            callback.onError(40000,
                                    context.getString(R.string.tip_connect_server_failed));
                        }
                    } else {
                        callback.onNetworkUnavailable();
                    }
                }
            };
            fallbackThread.start();
        }
    }

    /**
     * Interrupts and forgets the folder-list thread and removes a pending timeout. Interrupting
     * only signals the thread, so code in run() that does not react to the signal still runs to
     * the end and may invoke the callback.
     */
    public void cancelDirThread() {
        if (dirThread != null) {
            dirThread.interrupt();
            dirThread = null;
        }
        cancelTimeout();
    }

    /**
     * Same as cancelDirThread, for the thread started by the non-fragment branch of loadChildren.
     */
    public void cancelFallbackThread() {
        if (fallbackThread != null) {
            fallbackThread.interrupt();
            fallbackThread = null;
        }
        cancelTimeout();
    }

    /**
     * Same as cancelDirThread, for the thread started by loadSearchResults.
     */
    public void cancelSearchThread() {
        if (searchThread != null) {
            searchThread.interrupt();
            searchThread = null;
        }
        cancelTimeout();
    }

    /**
     * Every method except onTimeout is called on the loader's worker thread; onTimeout runs on the
     * main thread. Each load sends onItems first, then onList, onError or onNetworkUnavailable; a
     * root server error sends onError followed by an empty onList.
     */
    public interface LoadCallback {
        void onItems(ArrayList<FileItem2> fileItems);

        void onNetworkUnavailable();

        /**
         * fileId receives the response's folder id, or -1 for root lists.
         */
        void onList(ArrayList<FileItem2> fileItems, String path, int fileId);

        void onTimeout();

        void onError(int errorCode, String errorMsg);

    }

    /**
     * Removes a timeout message that has not been delivered yet. A timeout that has already run
     * cannot be undone.
     */
    public void cancelTimeout() {
        handler.removeMessages(1);
    }

}
