/*
 * Runs an app update check through UpdateChecker, with this object as the response callback.
 * Repeated calls are rate-limited by a last-check time kept in GKApplication. A checking flag
 * stops a second request while one is in flight. On a response, the reported version name is
 * compared part by part with the installed one. A newer version is broadcast with its data, and
 * every other outcome is reported to an optional listener as a code.
 */
package com.velvovik.cloud.helper

import android.content.Intent
import android.text.TextUtils

import com.velvovik.cloud.GKApplication
import com.velvovik.cloud.data.AppVersionInfo
import com.velvovik.cloud.data.ParcelableItem
import com.velvovik.cloud.manager.BroadcastActions
import com.velvovik.cloud.util.CloudUtils
import com.velvovik.cloud.util.UpdateChecker
import com.velvovik.library.BaseHttpEngine
import com.velvovik.library.util.TextFormatter

class DeprecatedClientDialog : BaseHttpEngine.ResponseCallback {
    /**
     * Set when a request starts and cleared on any response, so checkForUpdate does nothing in
     * between.
     */
    private var checking: Boolean = false
    private var listener: UpdateListener? = null
    /**
     * Copied into the broadcast item's isSelected field when a newer version is found.
     */
    private var forceUpdate: Boolean = false

    interface UpdateListener {
        fun onResult(code: Int)
    }

    /**
     * The check is always forced, so the interval never blocks a call made through here.
     */
    fun checkWithListener(listener: UpdateListener, forceUpdate: Boolean) {
        this.listener = listener
        checkForUpdate(true)
        this.forceUpdate = forceUpdate
    }

    fun checkForUpdate(force: Boolean) {
        if (checking) return
        val now = CloudUtils.getCurrentTime()
        val lastCheck = GKApplication.getInstance().getLastCheckTime()
        // force bypasses the 30-unit interval. The time is stored when the request starts,
        // whether or not it succeeds.
        if (force || now - lastCheck >= checkInterval) {
            checking = true
            UpdateChecker().checkUpdate(this)
            GKApplication.getInstance().setLastCheckTime(now)
        }
    }

    override fun onResult(requestId: Int, data: Any?, status: Int) {
        // Cleared before any branch, so a later check can start whatever the response was.
        checking = false
        if (status == 1) {
            notifyListener(1)
            return
        }
        // Only request id 206 with a data code of 200 is compared. An empty version returns without
        // notifying the listener.
        if (requestId == 206 && data != null && (data as AppVersionInfo).code == 200) {
            // After the cast above, data is known to be AppVersionInfo, so name is read without
            // another cast.
            if (TextUtils.isEmpty(data.name)) {
                return
            }

            val version = data.name
            if (isNewerVersion(version)) {
                broadcastUpdate(data)
            } else {
                notifyListener(2)
            }
            return
        }

        // Listener codes: 1 for status 1, 2 when the version is not newer, 3 for every other
        // response.
        notifyListener(3)
    }

    /**
     * Equal versions, including "1.2" against "1.2.0", return false. A part that is not a decimal
     * integer makes Integer.parseInt throw NumberFormatException.
     */
    private fun isNewerVersion(newVersion: String): Boolean {
        val curVersion = TextFormatter.getVersionName(GKApplication.getInstance())
        // Trailing empty parts from a version ending in a dot are dropped before comparing.
        val curParts = "\\.".toRegex().split(curVersion, 0).dropLastWhile(
            String::isEmpty).toTypedArray()
        val newParts = "\\.".toRegex().split(newVersion, 0).dropLastWhile(
            String::isEmpty).toTypedArray()

        // Parts are compared in order and a missing part counts as 0, so "2.1" beats "2.0.1".
        for (i in 0 until maxOf(newParts.size, curParts.size)) {
            val newVer = if (i < newParts.size) Integer.parseInt(newParts[i]) else 0
            val curVer = if (i < curParts.size) Integer.parseInt(curParts[i]) else 0

            if (newVer > curVer) {
                return true
            } else if (newVer < curVer) {
                return false
            }
        }

        return false
    }

    private fun notifyListener(code: Int) {
        listener?.onResult(code)
    }

    private fun broadcastUpdate(item: ParcelableItem) {
        val intent = Intent(BroadcastActions.ACTION_CHECK_APK_UPDATE)
        intent.putExtra("extra_apk_update_version_data", item)

        // The flag is set on the same item object that was put into the intent, before the
        // broadcast is sent.
        item.isSelected = forceUpdate
        GKApplication.getInstance().sendBroadcast(intent)
    }

    companion object {
        private val checkInterval = 30
    }
}
