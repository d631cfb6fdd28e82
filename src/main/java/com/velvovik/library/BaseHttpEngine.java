/*
 * Abstract base for the app's HTTP engine: constructing any subclass registers it with
 * AppController, and each subclass supplies the token. buildSign joins a parameter map's values in
 * ascending key order with newlines and passes that string and a secret to TextFormatter.getSign.
 * signRequest replaces the token and sign entries so the signature covers the fresh token.
 * download runs a single background AsyncTask that fetches a URL through OkHttp with a retrying
 * interceptor, writes the body to a file and reports progress and a final result to a
 * DownloadListener. The downloadTask field is the state shared by download, cancelDownload and the
 * task's completion.
 */
package com.velvovik.library;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.velvovik.library.net.HttpUtils;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * 网络连接引擎
 */
public abstract class BaseHttpEngine {
    protected long expireTime;
    protected String accessToken;
    protected String refreshTokenValue;
    protected String previousAccessToken;
    /**
     * Non-null while a download is running; download starts nothing new while it is set, and
     * cancelDownload or the task's completion clears it.
     */
    private AsyncTask downloadTask;

    public interface ResponseCallback {
        void onResult(int requestId, Object result, int totalPage);
    }

    /**
     * onFinish gets error 1 when there is no network and nothing was started, and -1 after an
     * attempt, with isSuccess giving the outcome; onProgress gets a percentage of bytes written
     * against the expected size.
     */
    public interface DownloadListener {
        void onFinish(boolean isSuccess, int error);

        void onProgress(int percentage);
    }

    /**
     * Each constructed subclass instance passes itself to AppController.setHttpEngine.
     */
    protected BaseHttpEngine() {
        AppController.setHttpEngine(this);
    }

    public boolean hasAccessToken() {
        // Null and empty strings both count as having no token.
        return !TextUtils.isEmpty(accessToken);
    }

    /**
     * Plain String.compareTo, so keys sort case-sensitively by UTF-16 code unit: "B" sorts before
     * "a".
     */
    private Comparator<String> keyComparator = new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            return lhs.compareTo(rhs);
        }
    };

    //生成签名（公用方式）
    public String buildSign(HashMap<String, String> map, String secret) {
        // An empty exclude list filters out no key.
        return buildSign(map, secret, new ArrayList<String>());
    }

    //生成签名（排除某些字段）
    protected String buildSign(HashMap<String, String> map, String secret, ArrayList<String> exclude) {
        List<String> keys = new ArrayList<String>(map.keySet());
        Collections.sort(keys, keyComparator);
        int length = map.size();
        int i = 0;
        String strSign = "";
        if (length > 0) {
            // Every key but the last adds its value plus a newline; null values are skipped
            // entirely, so they leave no empty line.
            while (i < length - 1) {
                if (exclude == null || !exclude.contains(keys.get(i))) {
                    String tmp = map.get(keys.get(i));
                    if (tmp != null) {
                        strSign += tmp + '\n';
                    }
                }
                i++;
            }
            // The last key's value is added with no newline; if it is null, the previous value's
            // trailing newline is trimmed instead. Example: sorted a="1", b="2", c=null gives
            // "1\n2\n" from the loop, then "1\n2"; with c="3" it gives "1\n2\n3".
            if (map.get(keys.get(i)) != null) {
                strSign += map.get(keys.get(i));
            } else if (strSign.length() > 0) {
                strSign = strSign.substring(0, strSign.length() - 1);
            }
        }
        return TextFormatter.getSign(strSign, secret);
    }

    //请求参数增加token和sign
    protected void signRequest(HashMap<String, String> params, String appKey, ArrayList<String> exclude) {
        // Removing both keys first keeps an old sign value out of the new signature. The sign is
        // then computed while params holds the fresh token and no sign entry, and only afterwards
        // added, so the map ends with both.
        params.remove("token");
        params.remove("sign");
        params.put("token", getToken());
        params.put("sign", buildSign(params, appKey, exclude));
    }

    /**
     * Supplies the token that signRequest puts into each signed request.
     */
    public abstract String getToken();

    /**
     * cancel(true) may interrupt the worker, and the copy loop also stops once isCancelled is
     * true; clearing the field lets a new download start at once. AsyncTask calls onCancelled
     * rather than onPostExecute for a cancelled task, so handleResult and the listener's onFinish
     * do not run then.
     */
    public void cancelDownload() {
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
    }

    @SuppressLint("StaticFieldLeak")
    public void download(final String httpurl, final String filepath, final DownloadListener listener, final long filesize) {
        // Without a network the listener hears failure with error 1 at once and no task is
        // created.
        if (!TextFormatter.isNetworkAvailable()) {
            if (listener != null) {
                listener.onFinish(false, 1);
            }
            return;
        }

        // A call while a task is still running is ignored and its listener is never notified; only
        // the running task's listener hears back.
        if (this.downloadTask == null) {
            this.downloadTask = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return this.downloadFile((String[]) params);
                }

                @Override
                protected void onPostExecute(Object o) {
                    // onPostExecute runs on the main thread, so listener.onFinish is delivered
                    // there.
                    handleResult((Boolean) o);
                }

                protected Boolean downloadFile(String... aUrl) {
                    File outputFile = new File(filepath);

                    // Missing parent folders are created; on Android N and later an existing
                    // parent is first passed to TextFormatter.prepareDirectory and then mkdirs
                    // runs again.
                    if (!outputFile.getParentFile().exists()) {
                        outputFile.getParentFile().mkdirs();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        TextFormatter.prepareDirectory(outputFile.getParentFile().getAbsolutePath());
                        outputFile.getParentFile().mkdirs();
                    }

                    // Any earlier file at the path is removed and an empty one created; if
                    // creation throws, the task returns false before any network request.
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                    if (!outputFile.exists()) {
                        try {
                            outputFile.createNewFile();
                        } catch (IOException e) {
                            AppLog.logInfo("HttpEngine", "download(): Exception is: " + e.toString());
                            return false;
                        }
                    }

                    final OkHttpClient client = HttpUtils.createDefaultClient();

                    Request request = new Request.Builder().url(httpurl).get().build();
                    List<Interceptor> interceptors = client.interceptors();
                    List<Interceptor> allInterceptors = new ArrayList<Interceptor>();
                    allInterceptors.addAll(interceptors);
                    // This interceptor retries up to 3 more times when the response is not
                    // successful. The request below runs on a client built from this list.
                    allInterceptors.add(new Interceptor() {
                        @Override
                        public Response intercept(Interceptor.Chain chain) throws IOException {
                            Request request = chain.request();
                            Response response = chain.proceed(request);
                            int tryCount = 0;
                            while (!response.isSuccessful()
                                    && tryCount < 3) {
                                tryCount++;
                                // The failed response is closed before proceeding again so its
                                // body and connection are released. Tracing the loop: the first
                                // call plus retries at tryCount 1, 2 and 3 make four attempts at
                                // most. An IOException from proceed is not retried and reaches the
                                // catch below.
                                response.close();
                                response = chain.proceed(request);
                            }
                            return response;
                        }
                    });

                    InputStream is = null;
                    FileOutputStream os = null;
                    boolean isSuccess = false;
                    try {
                        // newBuilder copies the client's interceptors, so they are cleared before
                        // addAll, which leaves the originals once with the retry interceptor last.
                        OkHttpClient.Builder builder = client.newBuilder();
                        builder.interceptors().clear();
                        builder.interceptors().addAll(allInterceptors);
                        Response response = builder.build().newCall(request).execute();
                        // Only status 200 counts; any other code, including other 2xx codes,
                        // closes the response, deletes the file and leaves isSuccess false.
                        if (response.code() == 200) {
                            if (response.body() != null) {

                                is = response.body().byteStream();
                                byte data[] = new byte[2048];
                                int count;
                                long total = 0;
                                // contentLength is -1 when the size is unknown; a positive
                                // filesize argument overrides it, and with no positive size
                                // progress is never reported.
                                long totalsize = response.body().contentLength();
                                if (filesize > 0) {
                                    totalsize = filesize;
                                }
                                if (listener != null && totalsize > 0) {
                                    // total is still 0 here, so this first report is always 0.
                                    listener.onProgress((int) (total / totalsize));
                                }
                                os = new FileOutputStream(filepath);
                                while ((count = is.read(data)) > 0) {
                                    if (!isCancelled()) {
                                        total += count;
                                        os.write(data, 0, count);
                                        if (listener != null && totalsize > 0) {
                                            // 100 * total is long arithmetic, so large files do
                                            // not overflow. Example: totalsize 4096 and two
                                            // 2048-byte reads report 50 then 100.
                                            listener.onProgress((int) (100 * total / totalsize));
                                        }
                                    } else {
                                        break;
                                    }
                                }
                                isSuccess = true;
                            }
                            response.body().close();

                        } else {
                            response.close();
                            outputFile.delete();
                        }
                    } catch (Exception e) {
                        AppLog.logInfo("HttpEngine", "download(): Exception is: " + e.toString());
                        outputFile.delete();
                    } finally {
                        // Each stream closes in its own try, so a failure closing the input still
                        // lets the output close.
                        try {
                            if (is != null) is.close();
                        } catch (IOException e) {
                            AppLog.logInfo("HttpEngine", "download(): Exception is: " + e.toString());
                        }
                        try {
                            if (os != null) os.close();
                        } catch (IOException e) {
                            AppLog.logInfo("HttpEngine", "download(): Exception is: " + e.toString());
                        }
                    }
                    return isSuccess;
                }

                // The same -1 error code is sent for success and failure alike; isSuccess carries
                // the outcome.
                protected void handleResult(Boolean isSuccess) {
                    super.onPostExecute(isSuccess);
                    if (listener != null) {
                        // downloadTask is cleared whether or not a listener exists.
                        listener.onFinish(isSuccess, -1);
                    }
                    downloadTask = null;
                }
            };
            // The single empty string only fills the varargs call; doInBackground casts the array
            // but the URL and path come from the captured parameters.
            downloadTask.execute(new String[]{""});
        }
    }
}
