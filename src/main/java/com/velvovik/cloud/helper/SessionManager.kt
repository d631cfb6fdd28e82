package com.velvovik.cloud.helper

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils

import java.io.UnsupportedEncodingException
import java.net.URLDecoder

import org.json.JSONException
import org.json.JSONObject

object SessionManager {
    private var pending = false
    private var pendingUri: String? = null

    val isPending: Boolean
        get() = pending

    @JvmStatic
    fun getInstance(): SessionManager {
        return this
    }

    @JvmStatic
    fun reset() {
        pending = false
        pendingUri = null
    }

    fun handleIntent(intent: Intent) {
        // Earlier state is cleared first, so any intent that is not a VIEW with a non-empty URI
        // leaves nothing pending.
        pending = false
        pendingUri = null
        val action = intent.action
        if (Intent.ACTION_VIEW == action) {
            val uri = intent.data
            if (uri != null && !TextUtils.isEmpty(uri.toString())) {
                pending = true
                pendingUri = uri.toString()
            }
        }
    }

    /**
     * Does not clear the pending state. Because of the !! in dispatch, it needs a stored URI,
     * which isPending reports.
     */
    fun dispatchPending() {
        dispatch(pendingUri)
    }

    fun dispatch(uri: String?) {
        // URIs with any other prefix are ignored.
        if (uri!!.startsWith("ykp://")) {
            try {
                val query = URLDecoder.decode(uri.replace("ykp://", ""), "UTF-8")
                val obj = JSONObject(query)
                val bundle = Bundle()
                val i = Intent()
                // optString returns an empty string for a missing key, so absent fields still
                // reach LoginHandler as empty values.
                bundle.putString("action", obj.optString("action"))
                bundle.putString("params", obj.optString("params"))
                i.putExtras(bundle)
                LoginHandler.getInstance().init(i)
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

        }
    }
}
