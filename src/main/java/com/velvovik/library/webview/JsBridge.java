/*
 * Exposes two methods to page JavaScript: send passes a message to the JsMessageListener, and
 * processHTML logs the page text as a warning.
 */
package com.velvovik.library.webview;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.velvovik.library.util.AppLog;

public class JsBridge {
    private JsMessageListener listener;
    Context context;

    public interface JsMessageListener {
        void onMessage(String msg);
    }

    public JsBridge(Context context, JsMessageListener listener) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * Called from page script on a thread the WebView owns, not the UI thread.
     */
    @JavascriptInterface
    public void send(String msg) {
        listener.onMessage(msg);
    }

    @JavascriptInterface
    public void processHTML(String html) {
        AppLog.logWarn("BaseWebAtivity", html);
    }
}
