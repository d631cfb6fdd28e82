package com.velvovik.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.authenticator.AuthenticatorActivity;
import com.velvovik.cloud.router.IntentRouter;
import com.velvovik.cloud.router.SecondaryIntentRouter;
import com.velvovik.library.NetworkUtils;
import com.velvovik.library.ResultCallback;
import com.velvovik.library.data.AccountData;
import com.velvovik.library.util.CryptoUtils;
import com.velvovik.library.util.NetUtils;
import com.velvovik.library.util.ToastUtils;

public class StartActivity extends Activity implements View.OnClickListener, ResultCallback {
    private LinearLayout loginLayout;
    private LinearLayout registerLayout;
    LinearLayout controlLayout;
    /**
     * This starts true, and back presses are ignored until other code sets it to false.
     */
    boolean launching = true;
    private Button qqLoginButton;
    private Button sinaLoginButton;
    private Button entLoginButton;
    private TextView versionView;
    private TextView copyrightView;
    /**
     * This holds the last StartActivity that ran initViews, and getInstance returns null before
     * any has done so.
     */
    private static StartActivity instance;

    public static StartActivity getInstance() {
        return instance;
    }

    private void initViews() {
        this.setContentView(R.layout.start_layout);

        versionView = (TextView) this.findViewById(R.id.start_version);
        versionView.setText(this.getString(R.string.version_format, NetUtils.getVersionName(this)));

        copyrightView = (TextView) this.findViewById(R.id.start_copy_right_tv);
        controlLayout = (LinearLayout) this.findViewById(R.id.start_layout_control);

        // The server time is in seconds and is multiplied by 1000L to get milliseconds. The long
        // literal makes this long arithmetic, so a value near 2^31 seconds does not overflow an
        // int.
        final String changeDate = NetUtils.formatTime(NetUtils.getServerTime() * 1000L, "", this);
        copyrightView.setText(String.format(this.getString(R.string.copyright), changeDate));

        loginLayout = (LinearLayout) this.findViewById(R.id.start_layout_login_btn_ll);
        registerLayout = (LinearLayout) this.findViewById(R.id.start_layout_register_btn_ll);

        qqLoginButton = (Button) this.findViewById(R.id.start_layout_qq_login_btn);
        sinaLoginButton = (Button) this.findViewById(R.id.start_layout_sina_login_btn);
        entLoginButton = (Button) this.findViewById(R.id.start_layout_ent_login_btn);

        loginLayout.setOnClickListener(this);
        registerLayout.setOnClickListener(this);
        qqLoginButton.setOnClickListener(this);
        sinaLoginButton.setOnClickListener(this);
        entLoginButton.setOnClickListener(this);

        // The account is cleared before routing, so any routed intent is handled with no account
        // set.
        GKApplication.getInstance().setAccount((AccountData) null);
        checkStorage();
        Intent intent = getIntent();
        IntentRouter.getInstance().route(intent);
        if (!IntentRouter.getInstance().isHandled()) {
            // getIntent() returns the same intent routed above, now passed to the secondary
            // router.
            SecondaryIntentRouter.getInstance().route(getIntent());
        }

        // The static reference is set only after routing and the storage check have run.
        instance = this;
    }

    private void checkStorage() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            delayedEnter();
        } else {
            // Without mounted storage the delayed step is never posted, so the screen stays as it
            // is.
            ToastUtils.showStorageError(this);
        }
    }

    private void delayedEnter() {
        // The Handler is created on the UI thread in onCreate, so the runnable runs on the UI
        // thread 380 ms later.
        new Handler().postDelayed(new StartDelayRunnable(this), 380);
    }

    final void playEnterAnimation() {
        copyrightView.setVisibility(View.GONE);
        versionView.setVisibility(View.GONE);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom_for_start_page);
        // loadAnimation is null-checked before use; when it is null the control layout is shown
        // without sliding in.
        if (animation != null) {
            animation.setAnimationListener(new StartAnimationListener(this));
            controlLayout.startAnimation(animation);
        }
    }

    private String createLoginKey() {
        // Despite the variable name, this is the device clock in milliseconds. The key is the
        // client key with that number appended, then encrypted, so each click produces a new key
        // unless two clicks fall in the same millisecond.
        long serverTime = System.currentTimeMillis();
        String key = NetUtils.getClientKey() + serverTime;
        return CryptoUtils.encrypt(key);
    }

    @Override
    public void onResult(int requestCode, Object result, int type) {

    }

    @Override
    public void onLoadStart(int requestCode) {

    }

    @Override
    public void onLoadEnd(int requestCode) {

    }

    @Override
    public void finish() {
        super.finish();
        // The transition is set after super.finish so the hold and fade-out apply to this
        // activity's close.
        this.overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        if (launching) {
            return;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_layout_login_btn_ll: {
                Intent intent = new Intent(this, AuthenticatorActivity.class);
                intent.putExtra("authtokenType", "");
                startActivity(intent);
            }
            break;
            case R.id.start_layout_register_btn_ll:
                NetUtils.openActivity(this, RegisterActvity.class);
                break;
            case R.id.start_layout_qq_login_btn: {
                String key = createLoginKey();
                // The key is sent both in the URL and as a separate argument. The first two web
                // logins also get "&client=yk" appended, while the enterprise login at 796 does
                // not.
                FunctionExtendWebViewActivity.open(this, getString(R.string.qq_login), NetworkUtils.QQ_LOGIN_URL
                        + "&key=" + key + "&client=yk", key);
            }
            break;
            case R.id.start_layout_sina_login_btn: {
                String key = createLoginKey();
                FunctionExtendWebViewActivity.open(this, getString(R.string.sina_weibo_login), NetworkUtils.SINA_LOGIN_URL
                        + "&key=" + key + "&client=yk", key);
            }
            break;
            case R.id.start_layout_ent_login_btn: {
                String key = createLoginKey();
                FunctionExtendWebViewActivity.open(this, getString(R.string.ent_login), NetworkUtils.ENT_LOGIN_URL
                        + "&key=" + key, key);
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
