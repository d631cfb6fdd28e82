/*
 * Builds a view from R.layout.web_view whose WebView runs JavaScript, exposes a JsBridge as
 * window.Android, hands downloads to other apps and drives the layout's progress bar.
 * createWebView sets fixed clients and a user agent built from the app version.
 * createCustomWebView uses the caller's clients, or for null installs defaults that also show page
 * alert and confirm calls in DialogBuilder dialogs, and it takes the user agent as a format
 * string. createDefaultWebView calls it with null clients. Each method returns the inflated root,
 * not the WebView, so callers look up R.id.webview themselves.
 */
package com.velvovik.library.webview;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.velvovik.library.R;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.util.TextFormatter;

public class WebViewFactory {

    @SuppressLint("SetJavaScriptEnabled")
    public static View createWebView(final Context context, final JsBridge.JsMessageListener listener) {
        final View root = LayoutInflater.from(context).inflate(R.layout.web_view, null);

        WebView webView = (WebView) root.findViewById(R.id.webview);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // The download URL goes to whatever app handles ACTION_VIEW. If none does, the exception
        // is caught and nothing else happens.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.getMessage();
                }
            }
        });
        // 增加js 与 Java交互接口
        webView.addJavascriptInterface(new JsBridge(context, listener), "Android");

        webView.setWebChromeClient(new WebChromeClient() {
            // Looked up once, when the client is built, from the same inflated root.
            ProgressBar progressBar = (ProgressBar) root.findViewById(R.id.webview_progressbar);

            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                progressBar.setProgress(progress);
            }
        });

        // The progress bar is shown when a page starts and hidden when it finishes; the null
        // checks cover a layout without it.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                View progressBar = root.findViewById(R.id.webview_progressbar);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                View progressBar = root.findViewById(R.id.webview_progressbar);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                super.onPageStarted(view, url, favicon);
            }

        });

        WebSettings webSettings = webView.getSettings();

        // Together these lay the page out at its viewport width and zoom it out to fit the screen.
        webSettings.setUseWideViewPort(true);

        webSettings.setLoadWithOverviewMode(true);
        // Replaces the whole user agent string; %s becomes the app version.
        webSettings.setUserAgentString(String.format("GK_ANDROID;%s;Android", TextFormatter.getAppVersion(context)));

        webSettings.setJavaScriptEnabled(true);

        return root;
    }

    /**
     * Uses the built-in clients and the same user agent pattern as createWebView.
     */
    public static View createDefaultWebView(final Context context, final JsBridge.JsMessageListener listener) {
        return createCustomWebView(context, listener, null, null, String.format("GK_ANDROID;%s;Android", TextFormatter.getAppVersion(context)));
    }

    /**
     * userAgent is a String.format pattern whose %s becomes the app version. A pattern without %s
     * is used as written, since String.format ignores the extra argument.
     */
    public static View createCustomWebView(final Context context, final JsBridge.JsMessageListener listener, WebChromeClient webChromeClient,
                                           WebViewClient webViewClient, String userAgent) {
        final View root = LayoutInflater.from(context).inflate(R.layout.web_view, null);

        WebView webView = (WebView) root.findViewById(R.id.webview);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.getMessage();
                }
            }
        });
        // 增加js 与 Java交互接口
        webView.addJavascriptInterface(new JsBridge(context, listener), "Android");

        if (webChromeClient == null) {
            webView.setWebChromeClient(new WebChromeClient() {
                ProgressBar progressBar = (ProgressBar) root.findViewById(R.id.webview_progressbar);

                // Returning true tells the WebView the alert is handled here. The page's alert
                // call waits until result.confirm runs from the dialog's only button, and the
                // dialog cannot be cancelled, so the page is never left waiting.
                @Override
                public boolean onJsAlert(WebView view, String url, String message,
                                         final JsResult result) {
                    DialogBuilder builder = DialogBuilder.newInstance(context);
                    builder.setTitle((CharSequence) context.getString(R.string.app_name)).setMessage((CharSequence) message).setPositiveListener(new DialogBuilder.ButtonCallback() {
                        @Override
                        public void onClick(DialogInterface dialog) {
                            result.confirm();
                        }
                    }).setCancelable(false);
                    builder.create().show();
                    return true;
                }

                // The positive button makes the page's confirm call return true and the negative
                // one false.
                @Override
                public boolean onJsConfirm(WebView view, String url, String message,
                                           final JsResult result) {
                    DialogBuilder builder = DialogBuilder.newInstance(context);
                    builder.setTitle((CharSequence) context.getString(R.string.app_name)).setMessage((CharSequence) message).setPositiveListener(new DialogBuilder.ButtonCallback() {
                        @Override
                        public void onClick(DialogInterface dialog) {
                            result.confirm();
                        }
                    }).setNegativeListener(new DialogBuilder.ButtonCallback() {

                        @Override
                        public void onClick(DialogInterface dialog) {
                            result.cancel();
                        }
                    }).setCancelable(false);
                    builder.create().show();
                    return true;
                }

                @Override
                public void onProgressChanged(WebView view, int progress) {
                    super.onProgressChanged(view, progress);
                    progressBar.setProgress(progress);
                }
            });
        } else {
            webView.setWebChromeClient(webChromeClient);
        }

        if (webViewClient == null) {
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    View progressBar = root.findViewById(R.id.webview_progressbar);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    super.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    View progressBar = root.findViewById(R.id.webview_progressbar);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    super.onPageStarted(view, url, favicon);
                }

                // Returning false lets the WebView load every link itself rather than passing it
                // to another app.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }

            });
        } else {
            webView.setWebViewClient(webViewClient);
        }

        WebSettings webSettings = webView.getSettings();

        webSettings.setUseWideViewPort(true);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUserAgentString(String.format(userAgent, TextFormatter.getAppVersion(context)));

        webSettings.setJavaScriptEnabled(true);

        return root;
    }
}
