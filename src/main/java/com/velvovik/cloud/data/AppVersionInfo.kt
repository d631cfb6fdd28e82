/*
 * Turns a JSON update-check reply into an AppVersionInfo, reading only the first entry of its
 * version array and mapping that entry's fields onto the inherited ParcelableItem properties.
 */
package com.velvovik.cloud.data

import org.json.JSONObject

class AppVersionInfo : ParcelableItem() {

    companion object {
        val showVersionKey = "showVersion"

        val appDownKey = "appDown"

        val hashKey = "hash"

        val versionKey = "version"

        fun parse(jsonStr: String): AppVersionInfo? {
            var json: JSONObject? = null
            try {
                json = JSONObject(jsonStr)
            } catch (e: Exception) {
            }

            // Null results cover three cases: text that is not valid JSON, a reply with no version
            // array, or an array whose first element is not an object.
            if (json == null) return null
            val versionArray = json.optJSONArray(versionKey)
            if (versionArray != null) {
                val temp = versionArray.optJSONObject(0) ?: return null
                val version = temp.optString(showVersionKey)
                val info = AppVersionInfo()
                info.name = version
                // The local file name is built from the shown version, so "2.1" gives
                // "app_2.1.apk".
                info.localPath = "app_$version.apk"
                info.parentPath = temp.optString(appDownKey)
                info.hash = temp.optString(hashKey)
                return info
            }
            return null
        }
    }
}
