/*
 * Hosts a WebView whose page is chosen by the integer webview_type extra. Type 7 opens a given
 * slide address and type 8 opens a given address either directly or after signing it through
 * CloudApi. Type 9 opens a scanned address only on the configured domain, and the remaining types
 * up to 8 sign an empty address. setupWebView builds the view with clients that track the current
 * page, show progress and switch to an offline or retry layout on load errors; both layouts
 * rebuild the view and reload. Bridge messages are acted on only while the page is on a server
 * host, and can start a login, media playback, a slide page or an update check.
 */
package com.velvovik.cloud.activitys;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.helper.DeprecatedClientDialog;
import com.velvovik.cloud.helper.SessionManager;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;
import com.velvovik.library.webview.JsBridge;
import com.velvovik.library.webview.WebViewFactory;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使用WebView 实现页面打开
 */
public class FunctionExtendWebViewActivity extends ToolbarActivity implements JsBridge.JsMessageListener {

    private final static String LOG = "FunctionExtendWebViewActivity";
    /**
     * Answered by onActivityResult for request code 1 with the picked Uri, or with null, and then
     * cleared.
     */
    protected ValueCallback<Uri> filePathCallback;
    private ProgressBar progressBar;
    private WebView webView;
    /**
     * Set by loadPage from the intent, and -1 when the extra is missing. The clients read it to
     * pick the offline view and progress handling for type 7, and the home button reads it for
     * type 8.
     */
    private int webviewType;
    /** The page now showing, kept by onPageStarted; the bridge answers only a page of the server. */
    private volatile String pageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupWebView();
        loadPage();
    }

    private void setupWebView() {
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("ykp://")) {
                    SessionManager.getInstance().dispatch(url);
                    finish();
                    return true;
                }

                AppLog.logWarn(LOG, "loadUrl:" + url);
                return false;
            }

            @Override
            public void onReceivedError(WebView view,
                                        int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // Type 7 pages fall back to the offline layout and every other type gets the retry
                // layout. Both replace the content view, and their buttons rebuild the WebView.
                if (webviewType == 7) {
                    showOfflineView();
                } else {
                    showRetryView();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The bar is looked up again because a fallback layout may have replaced the
                // content view; that layout lacks this id, so the lookup returns null and nothing
                // is hidden.
                View progressView = findViewById(R.id.webview_progressbar);
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recorded first, so that onMessage checks the page that is loading now.
                pageUrl = url;
                View progressView = findViewById(R.id.webview_progressbar);
                if (progressView != null) {
                    // Type 7 pages never show the progress bar; other types show it until
                    // onPageFinished hides it.
                    if (webviewType != 7) {
                        progressView.setVisibility(View.VISIBLE);
                    } else {
                        progressView.setVisibility(View.GONE);
                    }
                }
                super.onPageStarted(view, url, favicon);
            }
        };

        // The chrome client turns page alert and confirm calls into native dialogs and feeds load
        // progress to the bar.
        View view = WebViewFactory.createCustomWebView(this, this, new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                DialogHelper.showAlertDialog(FunctionExtendWebViewActivity.this, message);
                // The alert is confirmed at once, so the page's script continues without waiting
                // for the dialog to be dismissed.
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // The dialog cannot be cancelled, so the script's JsResult is resolved only by the
                // positive or the negative button.
                DialogBuilder dialogBuilder = DialogBuilder.create(FunctionExtendWebViewActivity.this);
                dialogBuilder.setTitle(getString(R.string.app_name))
                        .setMessage(message)
                        .setPositiveCallback(new DialogBuilder.ButtonCallback() {
                            @Override
                            public void onClick(DialogInterface dialog) {
                                result.confirm();
                            }
                        }).setNegativeCallback(new DialogBuilder.ButtonCallback() {
                    @Override
                    public void onClick(DialogInterface dialog) {
                        result.cancel();
                    }
                }).setCancelable(false);

                dialogBuilder.build().show();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (progressBar != null) {
                    progressBar.setProgress(newProgress);
                }
            }
        }, webViewClient, "GK_ANDROID;%s;Android");
        setContentView(view);

        // Both views are looked up again each time a fallback button runs setupWebView, so these
        // fields always point at the newest WebView.
        progressBar = (ProgressBar) view.findViewById(R.id.webview_progressbar);
        webView = (WebView) view.findViewById(R.id.webview);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only request code 1 is handled. A missing intent or a result other than RESULT_OK is
        // passed on as null, so the page sees a cancelled pick.
        if (requestCode == 1) {
            if (filePathCallback == null) {
                return;
            }

            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();

            filePathCallback.onReceiveValue(result);
            // Clearing the callback makes a later result for code 1 return early, so each callback
            // is answered once.
            filePathCallback = null;
        }
    }

    private void loadPage() {
        Intent intent = getIntent();
        // Defaults to -1 when the extra is absent, which falls into the branch for types up to 8.
        webviewType = intent.getIntExtra("webview_type", -1);
        String url;

        // In this range url starts empty and only type 7 fills it, so every type other than 7 and
        // 8, including -1, passes an empty address to loadSsoUrl. Type 8 reads its own url extra
        // instead.
        if (webviewType <= 8) {
            url = "";
            switch (webviewType) {
                case 7:
                    url = intent.getStringExtra("slide_url");
                    setTitle(intent.getStringExtra("slide_title"));
                    break;

                case 8:
                    setTitle(R.string.app_name);
                    break;
            }

            if (webviewType == 8) {
                String urlFullScreen = intent.getStringExtra("url");
                // need_visit_sso decides whether the address is loaded as given or is first signed
                // by loadSsoUrl.
                boolean needVisitSSO = intent.getBooleanExtra("need_visit_sso", false);

                if (!needVisitSSO) {
                    webView.loadUrl(urlFullScreen);
                } else {
                    loadSsoUrl(urlFullScreen);
                }

            } else if (webviewType == 7) {
                webView.loadUrl(url);
            } else {
                loadSsoUrl(url);
            }

        } else {
            // Above 8, only type 9 loads anything; other higher types load no page.
            String scanUrl = intent.getStringExtra("webview_scan_result");
            if (webviewType == 9) {
                if (URLUtil.isValidUrl(scanUrl)) {

                    try {
                        // The scanned address loads only when its host equals the configured
                        // domain D or ends with ".D". For example, x.D passes, while xD fails
                        // because the required suffix includes the dot. A malformed address is
                        // only printed, and the address is logged in every case.
                        String host = new URL(scanUrl).getHost();
                        String domain = VelvovikConfig.defaultDomain;
                        if (host.equals(domain) || host.endsWith(domain.startsWith(".") ? domain : "." + domain)) {
                            webView.loadUrl(scanUrl);
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
                AppLog.logWarn(LOG, "visit:" + scanUrl);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // For type 8 the toolbar home button steps back through the page history and closes
            // the screen only when there is no history left; other types close at once. The method
            // returns false in every case.
            if (webviewType != 8) {
                finish();
            } else {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        }

        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware back key closes the screen on release without stepping back through page
        // history, unlike the type 8 home button.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            finish();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    private void loadSsoUrl(String url) {
        // CloudApi signs the address, with the https flag taken from the address prefix. An empty
        // result loads nothing: with a network the user gets an account-info error toast, and
        // without one the retry layout.
        String ssourl = CloudApi.getInstance().getSignedUrl(url, url.startsWith("https://"));
        if (!ssourl.equals("")) {
            webView.loadUrl(ssourl);
            AppLog.logWarn(LOG, "ssourl:" + ssourl);
        } else {
            if (TextFormatter.isNetworkAvailable()) {
                ToastUtils.showToast(R.string.tip_access_userinfo_exception);
            } else {
                showRetryView();
            }
        }
    }

    private void showOfflineView() {
        Button button;
        // Both fallback layouts replace the WebView completely, so retrying has to call
        // setupWebView to build a new one before loadPage reads the intent again.
        setContentView(R.layout.out_of_network_view);

        button = (Button) findViewById(R.id.retry_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupWebView();
                loadPage();
            }
        });
    }

    private void showRetryView() {
        setContentView(R.layout.retry_view);

        Button button = (Button) findViewById(R.id.retry_view_retry_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupWebView();
                loadPage();
            }
        });
    }

    /**
     * Opens type 8; needVisitSSO chooses between signed and direct loading of url.
     */
    public static void startWebView(Context context, boolean needVisitSSO, String url) {
        Intent intent = new Intent(context, FunctionExtendWebViewActivity.class);
        intent.putExtra("webview_type", 8);
        intent.putExtra("need_visit_sso", needVisitSSO);
        intent.putExtra("url", url);

        context.startActivity(intent);
    }

    /**
     * Opens type 7, which loads url directly and uses title as the screen title.
     */
    public static void startSlideWebView(Context context, String title, String url) {
        Intent intent = new Intent(context, FunctionExtendWebViewActivity.class);
        intent.putExtra("webview_type", 7);
        intent.putExtra("slide_url", url);
        intent.putExtra("slide_title", title);

        context.startActivity(intent);
    }

    @Override
    public void onMessage(String message) {
        // The check uses the authority of the page URL, so the host and any port are tested
        // together; a null page also makes the message ignored.
        if (pageUrl == null || !VelvovikConfig.isServerHost(Uri.parse(pageUrl).getAuthority())) {
            return;
        }
        try {
            // Messages are JSON objects with a method field. optString gives an empty string for
            // absent fields, so a missing or unknown method does nothing, and malformed JSON is
            // only printed.
            JSONObject jsonObject = new JSONObject(message);
            String method = jsonObject.optString("method");
            AppLog.logWarn(LOG, "method:" + method);
            if (method.equals("gAlert")) {
                ToastUtils.showMessage(this, jsonObject.optString("message"));
            } else if (method.equals("gLogin") || method.equals("gRegister")) {
                // gLogin and gRegister both pass the page's username and password to
                // StartActivity.
                startLoginByPassword(jsonObject.optString("username"), jsonObject.optString("password"));
            } else if (method.equals("gLoginByKey")) {
                String username = jsonObject.optString("username");
                // An empty username is replaced by the other-method account label before the key
                // login starts.
                startLoginByKey(TextUtils.isEmpty(username) ? getString(R.string.other_method_account) : username, jsonObject.optString("key"), jsonObject.optString("site"));
            } else if (method.equals("gPlay")) {
                TextFormatter.playMedia(this, jsonObject.optString("url"));
            } else if (method.equals("gSlideWindow")) {
                String jslUrl = jsonObject.optString("url");
                String title = jsonObject.optString("title");

                // Any address beginning with http, https included, is used unchanged.
                boolean httpUrl = jslUrl.startsWith("http");
                // A relative address is on the configured server, with its scheme (urlScheme).
                startSlideWebView(this, title, (httpUrl ? "" : VelvovikConfig.urlScheme + VelvovikConfig.webDomain) + jslUrl);
            } else if (method.equals("gUpgrade")) {
                // The update check reports code 1 as network unavailable, code 2 as already up to
                // date and code 3 as a server failure; other codes show nothing here.
                new DeprecatedClientDialog().checkWithListener(new DeprecatedClientDialog.UpdateListener() {
                    @Override
                    public void onResult(int checkCode) {
                        switch (checkCode) {
                            case 1:
                                DialogHelper.showNetUnavailable();
                                break;
                            case 2:
                                DialogHelper.showToast(R.string.apk_already_new);
                                break;
                            case 3:
                                DialogHelper.showToast(R.string.tip_connect_server_failed);
                                break;
                        }
                    }
                }, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void startLoginByKey(String username, String key, String extraSite) {
        // Hands the username, key and site to StartActivity with flags that mark a register and
        // other-method login, then closes this screen.
        Intent intent = new Intent(this, StartActivity.class);
        intent.putExtra("login_username", username);
        intent.putExtra("login_key", key);
        intent.putExtra("register_login", true);
        intent.putExtra( "extra_site", extraSite);
        intent.putExtra("is_othermethod_login",true);
        //Activity已经存在，则该Activity之上的其它Activity会被删除，然后将该Activity提到最顶层。
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void startLoginByPassword(String username, String password) {
        // Unlike the key login, this adds no CLEAR_TOP flag and no other-method flag.
        Intent intent = new Intent(this, StartActivity.class);
        intent.putExtra("login_username", username);
        intent.putExtra("login_password", password);
        intent.putExtra("register_login", true);
        startActivity(intent);
        finish();
    }
}
