/*
 * Checks for an app update by posting to the configured API host's checkAppUpdate endpoint on a
 * background AsyncTask and parsing the reply into an AppVersionInfo. When the reply carries a
 * download URL, a HEAD request to it supplies the size. The task is handed to
 * RequestBuilder.executeTask with code 206, and the same code tags the result sent to the
 * callback.
 */
package com.velvovik.cloud.util

import android.os.AsyncTask
import android.text.TextUtils
import okhttp3.Request
import com.velvovik.cloud.VelvovikConfig
import com.velvovik.cloud.data.AppVersionInfo
import com.velvovik.library.BaseHttpEngine
import com.velvovik.library.net.HttpMethod
import com.velvovik.library.net.HttpUtils
import java.io.IOException
import java.util.HashMap

class UpdateChecker : CloudApi() {
    companion object {
        private val UPDATE_CODE = 501
    }

    fun checkUpdate(callback: BaseHttpEngine.ResponseCallback?): AsyncTask<Any, Any, Any> {
        val checkTask = object : AsyncTask<String, Void, Any>() {
            override fun doInBackground(vararg params: String): Any? {
                return fetchVersionInfo()
            }

            override fun onPostExecute(o: Any?) {
                super.onPostExecute(o)
                // Runs on the main thread and may deliver null when no version info could be
                // parsed.
                callback?.onResult(206, o, -1)
            }
        }

        return RequestBuilder().executeTask(checkTask, callback, 206)
    }

    private fun fetchVersionInfo(): AppVersionInfo? {
        val post = HashMap<String, String>()
        post.put("appId", "YOUR_APP_ID")

        // The configured server answers the check, as it does every API call.
        val result = RequestBuilder().setUrl(VelvovikConfig.urlScheme + VelvovikConfig.apiHost + "/api/checkAppUpdate").setMethod(HttpMethod.POST).setParams(post).setSecret("post_json_type").doRequest()
        // A missing response string becomes an empty one, which parse treats as invalid JSON and
        // answers with null.
        val info = AppVersionInfo.parse(result.getString("response") ?: "")
        val code = result.getInt("code")
        if (info != null) {
            info.code = code
            val url = info.parentPath

            if (!TextUtils.isEmpty(url)) {
                // Take the download size from the Content-Length header
                try {
                    val client = HttpUtils.createDefaultClient()
                    val response = client.newCall(Request.Builder().url(url).head().build()).execute()
                    val length = response.header("Content-Length")
                    response.close()
                    // A reply without Content-Length sets the size to -1, while an IOException
                    // leaves the size as it was.
                    info.size = if (length != null) java.lang.Long.parseLong(length) else -1L
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }

        return info
    }

}
