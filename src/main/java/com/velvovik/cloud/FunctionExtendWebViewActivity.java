/*
 * Shows one WebView screen whose page is chosen by an integer type in the launching intent, and
 * answers the messages that page sends back. initViews builds the view and sets the webView and
 * progressBar fields; handleIntent reads that type into webviewType, picks a relative path or URL
 * and a title, and loads it either directly or through an SSO URL from AccountManager. Pages call
 * onJsMessage, which can close the screen, show an alert, start a login, play media or open
 * another slide window. Login results come back through onReceivedData, sharing username,
 * password, slideKey and loginTask with onJsMessage. initViews must run before handleIntent,
 * because handleIntent loads into webView and the retry views replace the content.
 */
package com.velvovik.cloud;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.velvovik.cloud.authenticator.AuthenticatorActivity;
import com.velvovik.library.BaseActivity;
import com.velvovik.library.DataCallback;
import com.velvovik.library.NetworkUtils;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.util.Logger;
import com.velvovik.library.util.NetUtils;
import com.velvovik.library.util.ToastUtils;
import com.velvovik.library.webview.JsBridgeListener;
import com.velvovik.library.webview.WebViewFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives page messages as JsBridgeListener and login results as DataCallback. The same instance
 * is passed to WebViewFactory and to the AccountManager login calls.
 */
public class FunctionExtendWebViewActivity extends BaseActivity implements JsBridgeListener, DataCallback {
    public static final String EXTRA_KEY_WEBVIEW_TYPE = "webview_type";
    public static final String EXTRA_KEY_WEBVIEW_FULL_PATH = "webview_fullpath";
    public static final String EXTRA_KEY_WEBVIEW_SCAN_VISIT = "webview_scan_result";
    public static final String EXTRA_KEY_SLIDE_URL = "slide_url";
    public static final String EXTRA_KEY_SLIDE_TITLE = "slide_title";
    public static final String EXTRA_KEY_SLIDE_KEY = "slide_key";
    public static final String EXTRA_KEY_NEED_VISIT_SSO = "need_visit_sso";
    public static final String EXTRA_KEY_URL = "url";

    public static final String KEY_USERNAME = "key_username";
    public static final String KEY_PASSWORD = "key_password";
    /**
     * Only TYPE_SCAN is greater than TYPE_WEBVIEW_URL. handleIntent uses that ordering to give the
     * scan type its own branch.
     */
    public static final int TYPE_MY_QR = 0;
    public static final int TYPE_SHARE_DETAIL_QR = 1;
    public static final int TYPE_FIND_PASSWORD = 3;
    public static final int TYPE_DISCUSSION = 4;
    public static final int TYPE_NOTICE = 5;
    public static final int TYPE_SLIDE = 7;
    public static final int TYPE_WEBVIEW_URL = 8;
    public static final int TYPE_SCAN = 9;

    /**
     * Request code used to match the file chooser's result in onActivityResult with the pending
     * uploadCallback.
     */
    private static final int REQUEST_UPLOAD_FILE = 1;
    /**
     * Compared against businessType in onReceivedData to tell a password login from a login by
     * slide key.
     */
    private static final int BUSINESS_TYPE_LOGIN = 1;
    private static final int BUSINESS_TYPE_LOGIN_BY_KEY = 51;
    private String slideKey;
    private String username;
    private String password;
    /**
     * Is -1 when the intent has no type extra. In that case no case in handleIntent matches, url
     * stays "", and loadSsoUrl("") is called.
     */
    int webviewType;
    String fullPath = null;

    ProgressBar progressBar;
    private WebView webView;
    /**
     * Set by openFileChooser and cleared after one answer in onActivityResult, so each upload
     * request is answered at most once.
     */
    protected ValueCallback<Uri> uploadCallback;

    /**
     * Held so that cancelling the login dialog can cancel the running request with interruption.
     */
    AsyncTask loginTask;

    /**
     * Slide windows keep passing the same slideKey along, and gLoginByKey later uses that key.
     */
    public static void startSlideWindow(Context context, String title, String slideUrl, String slideKey) {
        Intent intent = new Intent(context, FunctionExtendWebViewActivity.class);
        intent.putExtra(EXTRA_KEY_WEBVIEW_TYPE, TYPE_SLIDE);
        intent.putExtra(EXTRA_KEY_SLIDE_URL, slideUrl);
        intent.putExtra(EXTRA_KEY_SLIDE_TITLE, title);
        intent.putExtra(EXTRA_KEY_SLIDE_KEY, slideKey);
        context.startActivity(intent);
    }

    public static void startWebViewUrl(Context context, boolean sso, String url) {
        Intent intent = new Intent(context, FunctionExtendWebViewActivity.class);
        intent.putExtra(EXTRA_KEY_WEBVIEW_TYPE, TYPE_WEBVIEW_URL);
        intent.putExtra(EXTRA_KEY_NEED_VISIT_SSO, sso);
        intent.putExtra(EXTRA_KEY_URL, url);
        context.startActivity(intent);
    }

    /**
     * The nonce is drawn from 0 to 65534. If AccountManager returns an empty URL, nothing is
     * loaded: with a network a toast is shown, and without one the content is replaced by the
     * retry view.
     */
    private void loadSsoUrl(String url) {
        int nonce = new SecureRandom().nextInt(65535);
        long time = NetUtils.getTimestamp();
        String loadUrl = AccountManager.getInstance().getSsoUrl(url, nonce, time);

        if (!loadUrl.equals("")) {
            webView.loadUrl(loadUrl);
            Logger.debug("FunctionExtendWebViewActivity", "ssourl:" + loadUrl);
        } else {
            if (NetUtils.isNetworkAvailable()) {
                ToastUtils.showToast(R.string.tip_access_userinfo_exception);
            } else {
                showRetryView();
            }
        }
    }

    /**
     * Recreates the whole content each time it runs, so the retry buttons call it again before
     * handleIntent to get fresh webView and progressBar references.
     */
    final void initViews() {
        getActionBarCompat().setupHomeButton();
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Once progress reaches 100 the bar is hidden. Nothing here shows it again for
                // later page loads.
                progressBar.setProgress(newProgress);

                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            // Called by older WebView versions when a page asks for a file upload
            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                uploadCallback = uploadMsg;

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                FunctionExtendWebViewActivity.this.startActivityForResult(Intent.createChooser(intent, null), REQUEST_UPLOAD_FILE);
            }
        };
        View.OnClickListener retryLis = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reloads the intent's page, since the view built by initViews is still in
                // place.
                FunctionExtendWebViewActivity.this.handleIntent();
            }
        };
        View contentView = WebViewFactory.createView(
                this,
                this,
                retryLis,
                webChromeClient);

        setContentView(contentView);
        progressBar = (ProgressBar) contentView.findViewById(R.id.webview_progressbar);
        webView = (WebView) contentView.findViewById(R.id.webview);
    }

    final void handleIntent() {
        Intent intent = getIntent();

        webviewType = intent.getIntExtra(EXTRA_KEY_WEBVIEW_TYPE, -1);
        // A scan result is loaded only if it is a valid URL whose host is NetworkUtils.DOMAIN or
        // ends with "." plus that domain. A host that merely ends with the domain text without the
        // dot does not match; otherwise the page stays blank and the result is only logged.
        if (webviewType > TYPE_WEBVIEW_URL) {
            String scanResult = intent.getStringExtra(EXTRA_KEY_WEBVIEW_SCAN_VISIT);

            switch (webviewType) {
                case TYPE_SCAN:
                    setTitle(R.string.velvovik_scan);

                    if (URLUtil.isValidUrl(scanResult)) {
                        try {
                            URL url = new URL(scanResult);
                            if (url.getHost().equals(NetworkUtils.DOMAIN) || url.getHost().endsWith("." + NetworkUtils.DOMAIN)) {
                                webView.loadUrl(scanResult);
                            }

                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }

                    Logger.debug("FunctionExtendWebViewActivity", "visit:" + scanResult);
                    break;
            }

            return;
        }

        // Most types map to a relative path passed to loadSsoUrl. TYPE_SLIDE loads its intent URL
        // directly, and TYPE_WEBVIEW_URL loads directly or through SSO depending on the
        // need_visit_sso extra, which defaults to false.
        String url = "";
        switch (webviewType) {
            case TYPE_MY_QR:
                url = "/qr/mobile_show_myqr";
                setTitle(R.string.webview_my_qr);
                break;
            case TYPE_SHARE_DETAIL_QR:
                url = "/qr/mobile_showshareqr";
                fullPath = intent.getStringExtra(EXTRA_KEY_WEBVIEW_FULL_PATH);
                setTitle(R.string.webview_share_qr);
                break;
            case TYPE_FIND_PASSWORD:
                url = "/account/mobile_find_password";
                setTitle(R.string.find_password);
                break;
            case TYPE_DISCUSSION:
                url = "/storage/mobile_discuss";
                fullPath = intent.getStringExtra(EXTRA_KEY_WEBVIEW_FULL_PATH);
                setTitle(R.string.webview_discuss);
                break;
            case TYPE_NOTICE:
                url = "/storage/mobile_notice";
                setTitle(R.string.webview_notice);
                break;
            case TYPE_SLIDE:
                url = intent.getStringExtra(EXTRA_KEY_SLIDE_URL);
                String title = intent.getStringExtra(EXTRA_KEY_SLIDE_TITLE);
                slideKey = intent.getStringExtra(EXTRA_KEY_SLIDE_KEY);
                setTitle(title);
                break;
            case TYPE_WEBVIEW_URL:
                setTitle(R.string.app_name);
                break;
        }

        if (webviewType == TYPE_WEBVIEW_URL) {
            String urlStr = intent.getStringExtra(EXTRA_KEY_URL);
            boolean needSso = intent.getBooleanExtra(EXTRA_KEY_NEED_VISIT_SSO, false);

            if (!needSso) {
                webView.loadUrl(urlStr);
            } else {
                loadSsoUrl(urlStr);
            }

        } else {
            if (webviewType == TYPE_SLIDE) {
                webView.loadUrl(url);
            } else {
                loadSsoUrl(url);
            }
        }
    }

    /**
     * Swaps in a layout without the WebView. The retry button must rebuild it with initViews
     * before handleIntent loads into it.
     */
    final void showOutOfNetworkView() {
        setContentView(R.layout.out_of_network_view);
        Button retryBtn = (Button) findViewById(R.id.retry_btn);
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FunctionExtendWebViewActivity.this.initViews();
                FunctionExtendWebViewActivity.this.handleIntent();
            }
        });
    }

    final void showRetryView() {
        setContentView(R.layout.retry_view);
        Button retryBtn = (Button) findViewById(R.id.webview_retry_btn);
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FunctionExtendWebViewActivity.this.initViews();
                FunctionExtendWebViewActivity.this.handleIntent();
            }
        });
    }

    private void showLoginProgress() {
        // Cancelling the dialog cancels loginTask if one exists; this also covers
        // showLoginProgress being called before gLoginByKey assigns it.
        ToastUtils.showLoadingDialog(this, getString(R.string.tip_is_logining), new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (loginTask != null) {
                    loginTask.cancel(true);
                }
            }
        }, false);
    }

    private void hideLoadingDialog() {
        ToastUtils.dismissLoadingDialog(this);
    }

    @Override
    public void onReceivedData(int businessType, Object object, int statusCode) {
        Logger.debug("authgk", "onReceivedData:" + businessType);
        hideLoadingDialog();

        if (statusCode == 1) {
            ToastUtils.showNetworkErrorToast();
            return;
        }

        if (businessType == BUSINESS_TYPE_LOGIN) {
            if (object != null) {
                ResponseData infoMember = (ResponseData) object;
                // A code of 200 returns the entered credentials to the caller with RESULT_OK and
                // closes the screen. Other codes show the server's error message after the failure
                // text.
                if (infoMember.getCode() == 200) {
                    Intent res = new Intent();
                    res.putExtra(KEY_USERNAME, username);
                    res.putExtra(KEY_PASSWORD, password);
                    setResult(RESULT_OK, res);
                    finish();
                } else {
                    ToastUtils.showAlert(this,
                            getString(R.string.tip_login_failed)
                                    + infoMember.getErrorMessage());
                }
            } else {
                ToastUtils.showAlert(this, getString(R.string.tip_connect_server_failed));
            }
        } else if (businessType == BUSINESS_TYPE_LOGIN_BY_KEY) {
            if (object != null) {
                ResponseData infoMember = (ResponseData) object;
                // A successful key login hands over to AuthenticatorActivity with the username,
                // the slide key and flags marking it as a register and other-method login, then
                // closes this screen.
                if (infoMember.getCode() == 200) {
                    Intent intent = new Intent(this, AuthenticatorActivity.class);
                    intent.putExtra(KEY_USERNAME, username);
                    intent.putExtra(EXTRA_KEY_SLIDE_KEY, slideKey);
                    intent.putExtra("register_login", true);
                    intent.putExtra("is_othermethod_login", true);
                    intent.putExtra("authtokenType", "com.velvovik.cloud");
                    startActivity(intent);
                    finish();
                } else {
                    ToastUtils.showAlert(this,
                            getString(R.string.tip_other_method_login_failed)
                                    + infoMember.getErrorMessage());
                }
            } else {
                ToastUtils.showAlert(this, getString(R.string.tip_connect_server_failed));
            }
        }
    }

    @Override
    public void onJsMessage(String message) {
        // Unknown methods are ignored. Malformed JSON only prints a stack trace, so a bad message
        // never reaches the screen.
        try {
            JSONObject messageJson = new JSONObject(message);
            String method = messageJson.optString("method");
            // Only the method is logged, the message may carry a password
            Logger.debug("FunctionExtendWebViewActivity", "method:" + method);

            if (method.equals("subscribe")) {
                super.setActivityAnimations(0, 0, R.anim.hold, R.anim.fade_out);
                finish();
            } else if (method.equals("gAlert")) {
                ToastUtils.showAlert(this, messageJson.optString("message"));
            } else if (method.equals("gLogin")) {
                // The credentials are stored in fields so that onReceivedData can put them in the
                // result intent after the asynchronous login answers.
                username = messageJson.optString("username");
                password = messageJson.optString("password");
                showLoginProgress();
                loginTask = AccountManager.getInstance().login(username, password, this);
            } else if (method.equals("gLoginByKey")) {
                showLoginProgress();
                username = messageJson.optString("username");
                // An empty username is replaced by a display string, because AuthenticatorActivity
                // receives it later under KEY_USERNAME.
                if (TextUtils.isEmpty(username)) {
                    username = getString(R.string.other_method_account);
                }
                String key = slideKey;
                loginTask = AccountManager.getInstance().loginByKey(key, this);
            } else if (method.equals("gPlay")) {
                NetUtils.playMedia(this, messageJson.optString("url"));
            } else if (method.equals("gSlideWindow")) {
                String url = messageJson.optString("url");
                if (!url.startsWith("http")) {
                    url = "http://" + NetworkUtils.WEB_HOST + url;
                } else {
                    url = "";
                }
                startSlideWindow(this, messageJson.optString("title"), url, slideKey);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgressChanged(int progress) {

    }

    @Override
    public void onStatusChanged(int param) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_UPLOAD_FILE:
                if (uploadCallback != null) {
                    // A null Uri is sent when the chooser was cancelled or returned no data, so
                    // the page's upload request still gets an answer.
                    Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                    uploadCallback.onReceiveValue(result);
                    uploadCallback = null;
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The type is read from the intent here because webviewType is only set later by
        // handleIntent. The slide animations are set before super.onCreate runs.
        int type = getIntent().getIntExtra(EXTRA_KEY_WEBVIEW_TYPE, -1);

        if (type == TYPE_SLIDE) {
            super.setActivityAnimations(R.anim.gk_push_left_in, R.anim.gk_push_left_out,
                    R.anim.gk_push_right_in, R.anim.gk_push_right_out);
        }

        super.onCreate(savedInstanceState);
        initViews();

        handleIntent();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean processed = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // For the discussion type, a URL with a fragment not at the end, such as
                // "page#reply", only goes back in history. Without such a fragment finish() is
                // called and goBack still runs; every other type just closes.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (webviewType) {
                        case TYPE_DISCUSSION:
                            if (webView.canGoBack()) {
                                if (!(webView.getUrl().contains("#") && !webView.getUrl().endsWith("#"))) {
                                    finish();
                                }
                                webView.goBack();
                            } else {
                                finish();
                            }
                            break;
                        default:
                            finish();
                            break;
                    }

                } else {
                    processed = super.onKeyUp(keyCode, event);
                }
                break;
            default:
                processed = super.onKeyUp(keyCode, event);
                break;
        }
        return processed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.btn_return_to_client:
                finish();
                break;
            case android.R.id.home:
                // TYPE_DISCUSSION repeats the back-key rule. TYPE_WEBVIEW_URL walks back through
                // history until none is left, then closes, and every other type closes at once.
                switch (webviewType) {
                    case TYPE_SCAN:
                    case TYPE_SLIDE:
                    default:
                        finish();
                        break;
                    case TYPE_DISCUSSION:
                        if (webView.canGoBack()) {
                            if (!(webView.getUrl().contains("#") && !webView.getUrl().endsWith("#"))) {
                                finish();
                            }
                            webView.goBack();
                        } else {
                            finish();
                        }
                        break;
                    case TYPE_WEBVIEW_URL:
                        if(webView.canGoBack()){
                            webView.goBack();
                        } else {
                            finish();
                        }
                        break;
                }
                return false;
        }

        return false;
    }
}
