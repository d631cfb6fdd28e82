/*
 * Runs the pattern-lock screen in one of three modes picked by the intent action: creating a new
 * pattern, checking a drawn pattern, or redrawing a shown pattern as a captcha. onCreate applies
 * the theme and calls loadMetaData to read limits and an optional encrypter class. It then presets
 * a cancelled result and builds the views in refreshUi. Patterns of enough dots go to a background
 * task held in currentTask. Outcomes leave through finishWithResult or handlePatternResult, which
 * report to setResult, an optional ResultReceiver and an optional PendingIntent before finishing.
 */
package com.velvovik.cloud.activitys;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import haibison.android.lockpattern.b.b_2;
import haibison.android.lockpattern.b.c_2;
import haibison.android.lockpattern.b.h;
import haibison.android.lockpattern.b.i;
import haibison.android.lockpattern.b.j;
import haibison.android.lockpattern.b.m;
import haibison.android.lockpattern.b.n;
import haibison.android.lockpattern.widget.LockPatternView;
import haibison.android.lockpattern.widget.a_2;
import haibison.android.lockpattern.widget.k;

import com.velvovik.cloud.R;
import com.velvovik.library.SessionUtils;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.util.FormatUtils;

import java.util.ArrayList;
import java.util.List;

public class LockPatternActivity extends BaseActivity {
    /**
     * Every action and extra key is built from the class name, so each is unique to this class;
     * ACTION_CREATE_PATTERN, for example, is the fully qualified class name followed by
     * ".CREATE_PATTERN".
     */
    static final String TAG = LockPatternActivity.class.getName();
    public static final String ACTION_CREATE_PATTERN =
            TAG + ".CREATE_PATTERN";
    public static final String ACTION_COMPARE_PATTERN =
            TAG + ".COMPARE_PATTERN";
    public static final String ACTION_VERIFY_CAPTCHA =
            TAG + ".VERIFY_CAPTCHA";
    public static final String EXTRA_RETRY_COUNT = TAG + ".RETRY_COUNT";
    public static final String EXTRA_THEME = TAG + ".THEME";
    public static final String EXTRA_PATTERN = TAG + ".PATTERN";
    public static final String EXTRA_RESULT_RECEIVER = TAG + ".RESULT_RECEIVER";
    public static final String EXTRA_PENDING_INTENT_OK = TAG + ".PENDING_INTENT_OK";
    public static final String EXTRA_PENDING_INTENT_CANCELLED = TAG + ".PENDING_INTENT_CANCELLED";
    public static final String EXTRA_PENDING_INTENT_FORGOT_PATTERN =
            TAG + ".PENDING_INTENT_FORGOT_PATTERN";
    /**
     * Reloaded from SessionUtils on every refreshUi. In compare mode, finishWithResult reports it
     * unchanged, while a success reports retryCount + 1.
     */
    int retryCount;

    /**
     * minWiredDots and captchaWiredDots are set once by loadMetaData. processPattern rejects
     * patterns shorter than minWiredDots, and refreshUi generates captcha patterns with
     * captchaWiredDots dots.
     */
    private int minWiredDots;
    int maxRetries;
    boolean autoSavePattern;
    private int captchaWiredDots;


    private boolean stealthMode;

    /**
     * Created by reflection in loadMetaData and left null when neither the meta-data nor the c_2
     * call yields a class name.
     */
    haibison.android.lockpattern.b.h encrypter;
    /**
     * Created in onCreate and immediately set as the RESULT_CANCELED result, so leaving by any
     * path that sets no other result reports a cancel. Later extras are added to this same
     * instance.
     */
    Intent resultIntent;

    /**
     * Replaced each time a pattern task starts. onDestroy and the back key in compare mode call
     * cancel(true) on it.
     */
    private j<Void, Void, Object> currentTask;

    /**
     * These listeners are built once per instance and reattached in every refreshUi, because
     * setContentView there creates new view objects.
     */
    final haibison.android.lockpattern.widget.l patternListener = new PatternListener(this);
    private final View.OnClickListener cancelClickListener = new CancelClickListener(this);
    private final View.OnClickListener confirmClickListener = new ConfirmClickListener(this);
    final Runnable clearPatternRunnable = new ClearPatternRunnable(
            this);
    private final View.OnClickListener progressClickListener = new ProgressClickListener(this);
    private final View.OnClickListener forgetClickListener = new ForgetClickListener(this);

    /**
     * In compare mode the retry count goes both into resultIntent and into a new Bundle for the
     * ResultReceiver; other modes send the receiver null extras. Only the cancelled PendingIntent
     * is fired here, with the same code and intent. A failure to send it is logged rather than
     * thrown, so finish() still runs.
     */
    private void finishWithResult(int resultCode) {
        if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
            resultIntent.putExtra(EXTRA_RETRY_COUNT, retryCount);
        }
        setResult(resultCode, resultIntent);

        final ResultReceiver resultReceiver =
                getIntent().getParcelableExtra(EXTRA_RESULT_RECEIVER);
        if (resultReceiver != null) {
            Bundle extras = null;
            if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
                extras = new Bundle();
                extras.putInt(EXTRA_RETRY_COUNT, retryCount);
            }
            resultReceiver.send(resultCode, extras);
        }

        final PendingIntent pendingIntent =
                getIntent().getParcelableExtra(EXTRA_PENDING_INTENT_CANCELLED);
        if (pendingIntent != null) {
            try {
                pendingIntent.send(this, resultCode, resultIntent);
            } catch (Throwable t) {
                Log.e(TAG, "Error sending PendingIntent: " + pendingIntent, t);
            }
        }

        if (resultCode == 2) {
            FormatUtils.handleUnlockFailed(this, true);
        }
        finish();
    }

    /**
     * A null pattern is ignored. Otherwise a PatternConfirmTask is created with the progress view,
     * stored in currentTask and started.
     */
    private void startPatternTask(List<haibison.android.lockpattern.widget.h> pattern) {
        if (pattern != null) {
            currentTask = new PatternConfirmTask(this, this, progressBarView, pattern);
            currentTask.execute();
        }
    }

    /**
     * In create mode, the pattern characters are put in resultIntent, the lock is enabled, the
     * stored lock password is overwritten, and LockHandleActivity is opened with lockmode -1. In
     * other modes the incremented retry count is reported. The extra "lockclose" then disables the
     * lock and returns to SettingActivity with CLEAR_TOP. Failing that, "pattern_to_number" opens
     * LockNumberActivity with number_pwd_status 4. RESULT_OK is then delivered on all three
     * channels before finishing.
     */
    private void handlePatternResult(char[] pattern) {
        if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {//第一次设置名
            resultIntent.putExtra(EXTRA_PATTERN, pattern);
            SessionUtils.setLockEnabled(this, true);
            SessionUtils.setLockPassword(this, "");
            Intent intent=new Intent(this,LockHandleActivity.class);
            intent.putExtra("lockmode",-1);
            startActivity(intent);

        } else {
            resultIntent.putExtra(
                    EXTRA_RETRY_COUNT, retryCount + 1);
            if(getIntent().getBooleanExtra("lockclose",false)){
               SessionUtils.setLockEnabled(this,false);
               Intent  intent=new Intent(this,SettingActivity.class);
               intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               startActivity(intent);
            }else if(getIntent().getBooleanExtra("pattern_to_number",false)){
                Intent intent=new Intent(this,LockNumberActivity.class);
                intent.putExtra("number_pwd_status",4);
                startActivity(intent);
            }
        }
        // This is the same resultIntent that already carries EXTRA_PATTERN or EXTRA_RETRY_COUNT,
        // so the caller's onActivityResult receives those extras.
        setResult(RESULT_OK, resultIntent);
        final ResultReceiver resultReceiver =
                getIntent().getParcelableExtra(EXTRA_RESULT_RECEIVER);
        if (resultReceiver != null) {
            final Bundle extras = new Bundle();
            // The receiver's Bundle mirrors resultIntent: the pattern in create mode, retryCount +
            // 1 otherwise.
            if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
                extras.putCharArray(EXTRA_PATTERN, pattern);
            } else {
                extras.putInt(EXTRA_RETRY_COUNT, retryCount + 1);
            }
            resultReceiver.send(RESULT_OK, extras);
        }

        // Success fires the OK PendingIntent, whereas finishWithResult fires only the cancelled
        // one.
        final PendingIntent pendingIntent =
                getIntent().getParcelableExtra(EXTRA_PENDING_INTENT_OK);
        if (pendingIntent != null) {
            try {
                pendingIntent.send(this, RESULT_OK, resultIntent);
            } catch (Throwable t) {
                Log.e(TAG, "Error sending PendingIntent: " + pendingIntent, t);
            }
        }

        finish();
    }
    /**
     * Take minWiredDots as 4: a 3-dot pattern switches the view to Wrong, shows the plural
     * "connect 4 dots" message and posts clearPatternRunnable 1000 ms later. A long enough pattern
     * starts PatternCheckTask when the launching intent carries EXTRA_PATTERN, and PatternSaveTask
     * when it does not. In captcha mode refreshUi always stores EXTRA_PATTERN, so captcha redraws
     * take the check branch.
     */
    private void processPattern(List<haibison.android.lockpattern.widget.h> pattern) {
        if (pattern.size() < minWiredDots) {
            lockPatternView.setDisplayMode(k.Wrong);
            infoText.setText(getResources().getQuantityString(
                    R.plurals.alp_42447968_pmsg_connect_x_dots, minWiredDots, minWiredDots));
            lockPatternView.postDelayed(clearPatternRunnable, 1000L);
        } else {
            if (getIntent().hasExtra(EXTRA_PATTERN)) {
                currentTask = new PatternCheckTask(this, this, progressBarView, pattern);
            } else {
                currentTask = new PatternSaveTask(this, this, progressBarView, pattern);
            }
            currentTask.execute();
        }
    }
    /**
     * Each setting is taken from this activity's manifest meta-data when that key exists, and
     * otherwise from a b_2 or c_2 call given only the context. If the component is not found, the
     * exception is printed and metaData stays null, so every setting takes its fallback.
     */
    private void loadMetaData() {
        Bundle metaData = null;
        try {
            metaData = getPackageManager()
                    .getActivityInfo(this.getComponentName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (metaData != null && metaData.containsKey("minWiredDots")) {
            minWiredDots = b_2.a(this, metaData.getInt("minWiredDots"));
        } else {
            minWiredDots = b_2.b(this);
        }
        if (metaData != null && metaData.containsKey("maxRetries")) {
            maxRetries = b_2.b(this, metaData.getInt("maxRetries"));
        } else {
            maxRetries = b_2.c(this);
        }
        if (metaData != null && metaData.containsKey("autoSavePattern")) {
            autoSavePattern = metaData.getBoolean("autoSavePattern");
        } else {
            autoSavePattern = c_2.a(this);
        }
        if (metaData != null && metaData.containsKey("captchaWiredDots")) {
            captchaWiredDots = b_2.c(this, metaData.getInt("captchaWiredDots"));
        } else {
            captchaWiredDots = b_2.d(this);
        }
        if (metaData != null && metaData.containsKey("stealthMode")) {
            stealthMode = metaData.getBoolean("stealthMode");
        } else {
            stealthMode = b_2.a(this);
        }

        char[] encrypterClass = null;
        if (metaData != null && metaData.containsKey("encrypterClass")) {
            encrypterClass = metaData.getString("encrypterClass").toCharArray();
        } else {
            encrypterClass = c_2.c(this);
        }

        // The class is loaded without static initialisation through the activity's class loader
        // and built with its no-argument constructor. Any failure, including a ClassCastException
        // from the cast, is rethrown as i, which aborts onCreate because loadMetaData runs there.
        if (encrypterClass != null) {
            try {
                encrypter =
                        (h) Class.forName(
                                new String(encrypterClass),
                                false,
                                getClassLoader()).newInstance();
            } catch (Throwable t) {
                throw new i();
            }
        }
    }

    /**
     * The view fields are reassigned on each refreshUi. mode survives rebuilds and keeps the
     * confirm button's label.
     */
    TextView infoText;//提示信息textview
    LockPatternView lockPatternView;//锁视图view
    LinearLayout forgetFooter;

    private View progressBarView;//进度动画View
    private View footerView;//底部按钮背景view
    private Button cancelButton;//取消按钮
    Button confirmButton;//确认按钮
    ButtonMode mode;

    /**
     * Before setContentView replaces the views, this method saves the old info text,
     * confirm-button state, display mode and drawn pattern, then reapplies them to the new views.
     * That is how a configuration change keeps the user's drawing. On the first call from onCreate
     * all views are null, so every saved value is null and defaults are used.
     */
    private void refreshUi() {
        retryCount = SessionUtils.getLockRetryCount(this);

        CharSequence infoText = null;
        Boolean confirmButtonEnabled = null;
        k lockPatternDisplayMode = null;
        List<haibison.android.lockpattern.widget.h> lockPatternViewPattern = null;
        if (this.infoText != null) {
            infoText = this.infoText.getText();
        }
        if (confirmButton != null) {
            confirmButtonEnabled = confirmButton.isEnabled();
        }
        if (lockPatternView != null) {
            lockPatternDisplayMode = lockPatternView.getDisplayMode();
        }
        if (lockPatternView != null) {
            lockPatternViewPattern = lockPatternView.getPattern();
        }

        g().c();

        if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
           setTitle(R.string.lock_pattern_title_select);
        } else if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
            if(getIntent().getBooleanExtra("lock_pattern_no_title",false)){
                setTitle(R.string.goukuai_yunku);
            }else{
                setTitle(R.string.lock_pattern_title_confirm);
            }
        }

        setContentView(R.layout.alp_42447968_lock_pattern_activity);

        n.a(getWindow());

        this.infoText = (TextView) findViewById(R.id.alp_42447968_textview_info);

        this.lockPatternView = (LockPatternView) findViewById(R.id.alp_42447968_view_lock_pattern);
        this.forgetFooter = (LinearLayout) findViewById(R.id.alp_42447968_viewgroup_footer_forget);
        this.footerView = findViewById(R.id.alp_42447968_viewgroup_footer);
        this.cancelButton = (Button) findViewById(R.id.alp_42447968_button_cancel);
        this.confirmButton = (Button) findViewById(R.id.alp_42447968_button_confirm);
        this.progressBarView = findViewById(R.id.alp_42447968_view_group_progress_bar);

        this.forgetFooter.setVisibility(View.GONE);

        forgetFooter.setOnClickListener(forgetClickListener);
        progressBarView.setOnClickListener(progressClickListener);

        // Only large and xlarge screens resize the pattern view, to a square of the dimension
        // resource. Other sizes keep the layout's own size.
        switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                int dim = getResources().getDimensionPixelSize(R.dimen.alp_42447968_lockpatternview_size);
                ViewGroup.LayoutParams params = lockPatternView.getLayoutParams();
                params.width = dim;
                params.height = dim;
                lockPatternView.setLayoutParams(params);
                break;
        }

        // Haptic feedback follows the system setting. If reading it throws, feedback stays off.
        boolean isTactileFeedbackOn = false;
        try {
            isTactileFeedbackOn = Settings.System.getInt(getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) != 0;
        } catch (Throwable t) {
        }
        lockPatternView.setTactileFeedbackEnabled(isTactileFeedbackOn);

        // Stealth mode is never applied during a captcha, because the user must see the pattern to
        // copy it.
        lockPatternView.setInStealthMode(stealthMode && !ACTION_VERIFY_CAPTCHA.equals(getIntent().getAction()));
        lockPatternView.setOnPatternListener(patternListener);

        // The previous drawing is restored in every mode except captcha, which replays its own
        // pattern further down.
        if (lockPatternViewPattern != null && lockPatternDisplayMode != null
                && !ACTION_VERIFY_CAPTCHA.equals(getIntent().getAction())) {
            lockPatternView.a(lockPatternDisplayMode, lockPatternViewPattern);
        }

        if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
            this.cancelButton.setOnClickListener(cancelClickListener);
            this.confirmButton.setOnClickListener(confirmClickListener);

            this.cancelButton.setVisibility(View.VISIBLE);
            this.footerView.setVisibility(View.VISIBLE);

            // infoText here is the saved local value, which hides the field. A rebuild therefore
            // keeps the last message, and the first build shows the default prompt.
            if (infoText != null) {
                this.infoText.setText(infoText);
            } else {
                this.infoText.setText(R.string.alp_42447968_msg_draw_an_unlock_pattern);
            }
            if (mode == null) {
                mode = ButtonMode.CONTINUE;
            }
            switch (mode) {
                case CONTINUE:
                    this.confirmButton.setText(R.string.alp_42447968_cmd_continue);
                    break;
                case DONE:
                    this.confirmButton.setText(R.string.alp_42447968_cmd_confirm);
                    break;
            }

            if (confirmButtonEnabled != null) {
                confirmButton.setEnabled(confirmButtonEnabled);
            }
        } else if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
            // A null or empty saved text falls back to the unlock prompt.
            if (TextUtils.isEmpty(infoText)) {
                this.infoText.setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
            } else {
                this.infoText.setText(infoText);
            }

            // When a forgot-pattern PendingIntent is supplied, the confirm button becomes an
            // always-enabled "forgot pattern" button. It shares confirmClickListener with create
            // mode.
            if (getIntent().hasExtra(EXTRA_PENDING_INTENT_FORGOT_PATTERN)) {
                this.confirmButton.setOnClickListener(confirmClickListener);
                this.confirmButton.setText(R.string.alp_42447968_cmd_forgot_pattern);
                this.confirmButton.setEnabled(true);
                this.footerView.setVisibility(View.VISIBLE);
            }
        } else if (ACTION_VERIFY_CAPTCHA.equals(getIntent().getAction())) {
            this.infoText.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);

            // A captcha pattern already in the intent is reused. Otherwise one of captchaWiredDots
            // dots is generated and written back into the intent. A rebuild after rotation
            // therefore replays the same pattern, and processPattern finds EXTRA_PATTERN.
            ArrayList<haibison.android.lockpattern.widget.h> pattern;
            if (getIntent().hasExtra(EXTRA_PATTERN)) {
                pattern = getIntent().getParcelableArrayListExtra(EXTRA_PATTERN);
            } else {
                pattern = a_2.a(captchaWiredDots);
                getIntent().putParcelableArrayListExtra(EXTRA_PATTERN, pattern);
            }
            this.lockPatternView.a(k.Animate, pattern);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshUi();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent().hasExtra(EXTRA_THEME)) {
            setTheme(getIntent().getIntExtra(EXTRA_THEME, R.style.Alp_42447968_Theme_Dark));
        }

        int themeResId = m.a(this, R.attr.alp_42447968_theme_resources);
        if (themeResId == 0) {
            throw new RuntimeException("Please provide theme resource via attribute `alp_42447968_theme_resources`. " +
                    "For example: <item name=\"alp_42447968_theme_resources\">@style/Alp_42447968.ThemeResources.Light</item>");
        }
        getTheme().applyStyle(themeResId, true);

        super.onCreate(savedInstanceState);

        loadMetaData();

        resultIntent = new Intent();
        setResult(RESULT_CANCELED, resultIntent);
        refreshUi();
    }

    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
            if(getIntent().getBooleanExtra("lock_pattern_no_title",false)){
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            }else{
                if (currentTask != null) {
                    currentTask.cancel(true);
                }
                finishWithResult(RESULT_CANCELED);
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if(getIntent().getBooleanExtra("lock_pattern_no_title",false)){
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                }else{
                    finish();
                }
                break;
        }

        return false;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (Build.VERSION.SDK_INT >= 11
                || event.getAction() != MotionEvent.ACTION_DOWN
                || getWindow().peekDecorView() == null) {
            return super.onTouchEvent(event);
        }
        int x = (int) event.getX();
        int y = (int) event.getY();

        final int slop = ViewConfiguration.get(this).getScaledWindowTouchSlop();
        final View decorView = getWindow().getDecorView();
        boolean isOutOfBounds = (x < -slop) || (y < -slop)
                || (x > (decorView.getWidth() + slop))
                || (y > (decorView.getHeight() + slop));
        if (isOutOfBounds) {
            finishWithResult(RESULT_CANCELED);
            return true;
        }
        return super.onTouchEvent(event);
    }

}
