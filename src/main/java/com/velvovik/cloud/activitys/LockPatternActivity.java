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

import haibison.android.lockpattern.utils.AlpSettings;
import haibison.android.lockpattern.utils.Encrypter;
import haibison.android.lockpattern.utils.InvalidEncrypterException;
import haibison.android.lockpattern.utils.LoadingView;
import haibison.android.lockpattern.utils.ResourceUtils;
import haibison.android.lockpattern.utils.UI;
import haibison.android.lockpattern.widget.LockPatternUtils;
import haibison.android.lockpattern.widget.LockPatternView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.cloud.util.CloudUtils;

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
     * Reloaded from VelvovikConfig on every refreshUi. In compare mode, finishWithResult reports it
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
     * Created by reflection in loadMetaData and left null when neither the meta-data nor
     * AlpSettings.Security yields a class name.
     */
    Encrypter encrypter;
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
    private LoadingView<Void, Void, Object> currentTask;

    /**
     * These listeners are built once per instance and reattached in every refreshUi, because
     * setContentView there creates new view objects.
     */
    final LockPatternView.OnPatternListener patternListener = new PatternListener(this);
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
            CloudUtils.logOutInner(this, true);
        }
        finish();
    }

    /**
     * A null pattern is ignored. Otherwise a PatternConfirmTask is created with the progress view,
     * stored in currentTask and started.
     */
    private void startPatternTask(List<LockPatternView.Cell> pattern) {
        if (pattern != null) {
            currentTask = new PatternConfirmTask(this, this, progressBarView, pattern);
            currentTask.execute();
        }
    }

    /**
     * In create mode, the pattern characters are put in resultIntent, the lock is enabled, the
     * stored lock password is overwritten, and LockHandleActivity is opened with lockmode -1. In
     * other modes the incremented retry count is reported. The extra "lockclose" then disables the
     * lock and returns to UserSecurityActivity with CLEAR_TOP. Failing that, "pattern_to_number" opens
     * LockNumberActivity with number_pwd_status 4. RESULT_OK is then delivered on all three
     * channels before finishing.
     */
    private void handlePatternResult(char[] pattern) {
        // A pattern just set, or one that matched, leaves the app unlocked.
        VelvovikConfig.setPasswordLockStatus(this, false);
        if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {//第一次设置名
            resultIntent.putExtra(EXTRA_PATTERN, pattern);
            VelvovikConfig.setLockEnabled(this, true);
            VelvovikConfig.setPasswordLockWords(this, "");
            Intent intent=new Intent(this,LockHandleActivity.class);
            intent.putExtra("lockmode",-1);
            startActivity(intent);

        } else {
            resultIntent.putExtra(
                    EXTRA_RETRY_COUNT, retryCount + 1);
            if(getIntent().getBooleanExtra("lockclose",false)){
               VelvovikConfig.setLockEnabled(this,false);
               Intent  intent=new Intent(this,UserSecurityActivity.class);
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
    private void processPattern(List<LockPatternView.Cell> pattern) {
        if (pattern.size() < minWiredDots) {
            lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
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
     * otherwise from AlpSettings.Display or AlpSettings.Security given only the context. If the component is not found, the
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
            minWiredDots = AlpSettings.Display.validateMinWiredDots(this, metaData.getInt("minWiredDots"));
        } else {
            minWiredDots = AlpSettings.Display.getMinWiredDots(this);
        }
        if (metaData != null && metaData.containsKey("maxRetries")) {
            maxRetries = AlpSettings.Display.validateMaxRetries(this, metaData.getInt("maxRetries"));
        } else {
            maxRetries = AlpSettings.Display.getMaxRetries(this);
        }
        if (metaData != null && metaData.containsKey("autoSavePattern")) {
            autoSavePattern = metaData.getBoolean("autoSavePattern");
        } else {
            autoSavePattern = AlpSettings.Security.isAutoSavePattern(this);
        }
        if (metaData != null && metaData.containsKey("captchaWiredDots")) {
            captchaWiredDots = AlpSettings.Display.validateCaptchaWiredDots(this, metaData.getInt("captchaWiredDots"));
        } else {
            captchaWiredDots = AlpSettings.Display.getCaptchaWiredDots(this);
        }
        if (metaData != null && metaData.containsKey("stealthMode")) {
            stealthMode = metaData.getBoolean("stealthMode");
        } else {
            stealthMode = AlpSettings.Display.isStealthMode(this);
        }

        char[] encrypterClass = null;
        if (metaData != null && metaData.containsKey("encrypterClass")) {
            encrypterClass = metaData.getString("encrypterClass").toCharArray();
        } else {
            encrypterClass = AlpSettings.Security.getEncrypterClass(this);
        }

        // The class is loaded without static initialisation through the activity's class loader
        // and built with its no-argument constructor. Any failure, including a ClassCastException
        // from the cast, is rethrown as InvalidEncrypterException, which aborts onCreate because loadMetaData runs there.
        if (encrypterClass != null) {
            try {
                encrypter =
                        (Encrypter) Class.forName(
                                new String(encrypterClass),
                                false,
                                getClassLoader()).newInstance();
            } catch (Throwable t) {
                throw new InvalidEncrypterException();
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
        retryCount = VelvovikConfig.getErrorCount(this);

        CharSequence infoText = null;
        Boolean confirmButtonEnabled = null;
        LockPatternView.DisplayMode lockPatternDisplayMode = null;
        List<LockPatternView.Cell> lockPatternViewPattern = null;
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

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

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

        UI.adjustDialogSizeForLargeScreens(getWindow());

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
            lockPatternView.setPattern(lockPatternDisplayMode, lockPatternViewPattern);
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
            ArrayList<LockPatternView.Cell> pattern;
            if (getIntent().hasExtra(EXTRA_PATTERN)) {
                pattern = getIntent().getParcelableArrayListExtra(EXTRA_PATTERN);
            } else {
                pattern = LockPatternUtils.genCaptchaPattern(captchaWiredDots);
                getIntent().putParcelableArrayListExtra(EXTRA_PATTERN, pattern);
            }
            this.lockPatternView.setPattern(LockPatternView.DisplayMode.Animate, pattern);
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

        int themeResId = ResourceUtils.resolveAttribute(this, R.attr.alp_42447968_theme_resources);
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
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

    /**
     * What the confirm button does in create mode: CONTINUE after the first drawing, DONE once the
     * pattern was drawn again; FORGOT_PATTERN in compare mode.
     */
    enum ButtonMode {
        CONTINUE, FORGOT_PATTERN, DONE
    }

    /**
     * The stored pattern of compare mode: the intent's EXTRA_PATTERN, else the saved one.
     */
    char[] storedPattern() {
        char[] pattern = getIntent().getCharArrayExtra(EXTRA_PATTERN);
        return pattern != null ? pattern : AlpSettings.Security.getPattern(this);
    }

    /**
     * The stored form of a drawn pattern: encrypted when an encrypter is set, else its SHA-1.
     */
    char[] encode(List<LockPatternView.Cell> pattern) {
        return encrypter != null ? encrypter.encrypt(this, pattern)
                : LockPatternUtils.patternToSha1(pattern).toCharArray();
    }

    /**
     * Whether a drawn pattern is the one kept in stored form (see encode); false when none is kept.
     */
    boolean matches(char[] stored, List<LockPatternView.Cell> pattern) {
        if (stored == null) {
            return false;
        }
        if (encrypter != null) {
            return pattern.equals(encrypter.decrypt(this, stored));
        }
        return java.util.Arrays.equals(stored, LockPatternUtils.patternToSha1(pattern).toCharArray());
    }

    /**
     * Reacts to drawing: resets the messages and buttons when a drawing starts or is cleared, and
     * hands a finished drawing to the check for the current mode.
     */
    private static class PatternListener implements LockPatternView.OnPatternListener {
        private final LockPatternActivity activity;

        PatternListener(LockPatternActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPatternStart() {
            activity.lockPatternView.removeCallbacks(activity.clearPatternRunnable);
            activity.lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
            String action = activity.getIntent().getAction();
            if (ACTION_CREATE_PATTERN.equals(action)) {
                activity.infoText.setText(R.string.alp_42447968_msg_release_finger_when_done);
                activity.confirmButton.setEnabled(false);
                if (activity.mode == ButtonMode.CONTINUE) {
                    activity.getIntent().removeExtra(EXTRA_PATTERN);
                }
            } else if (ACTION_COMPARE_PATTERN.equals(action)) {
                activity.infoText.setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
            } else if (ACTION_VERIFY_CAPTCHA.equals(action)) {
                activity.infoText.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
            }
        }

        @Override
        public void onPatternCleared() {
            activity.lockPatternView.removeCallbacks(activity.clearPatternRunnable);
            String action = activity.getIntent().getAction();
            if (ACTION_CREATE_PATTERN.equals(action)) {
                activity.lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
                activity.confirmButton.setEnabled(false);
                if (activity.mode == ButtonMode.CONTINUE) {
                    activity.getIntent().removeExtra(EXTRA_PATTERN);
                    activity.infoText.setText(R.string.alp_42447968_msg_draw_an_unlock_pattern);
                } else {
                    activity.infoText.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
                }
            } else if (ACTION_COMPARE_PATTERN.equals(action)) {
                activity.lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
                activity.infoText.setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
            } else if (ACTION_VERIFY_CAPTCHA.equals(action)) {
                // The captcha is shown again for the next attempt.
                activity.infoText.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
                List<LockPatternView.Cell> pattern = activity.getIntent().getParcelableArrayListExtra(EXTRA_PATTERN);
                activity.lockPatternView.setPattern(LockPatternView.DisplayMode.Animate, pattern);
            }
        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
        }

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            String action = activity.getIntent().getAction();
            if (ACTION_CREATE_PATTERN.equals(action)) {
                activity.processPattern(pattern);
            } else if (ACTION_COMPARE_PATTERN.equals(action)) {
                activity.startPatternTask(pattern);
            } else if (ACTION_VERIFY_CAPTCHA.equals(action)
                    && !LockPatternView.DisplayMode.Animate.equals(activity.lockPatternView.getDisplayMode())) {
                activity.startPatternTask(pattern);
            }
        }
    }

    /**
     * Leaves without a pattern.
     */
    private static class CancelClickListener implements View.OnClickListener {
        private final LockPatternActivity activity;

        CancelClickListener(LockPatternActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.finishWithResult(RESULT_CANCELED);
        }
    }

    /**
     * In create mode, CONTINUE asks for the pattern a second time and DONE saves it and leaves. In
     * compare mode the button is "forgot pattern".
     */
    private static class ConfirmClickListener implements View.OnClickListener {
        private final LockPatternActivity activity;

        ConfirmClickListener(LockPatternActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            if (ACTION_CREATE_PATTERN.equals(activity.getIntent().getAction())) {
                if (activity.mode == ButtonMode.CONTINUE) {
                    activity.mode = ButtonMode.DONE;
                    activity.lockPatternView.clearPattern();
                    activity.infoText.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
                    activity.confirmButton.setText(R.string.alp_42447968_cmd_confirm);
                    activity.confirmButton.setEnabled(false);
                } else {
                    char[] pattern = activity.getIntent().getCharArrayExtra(EXTRA_PATTERN);
                    if (activity.autoSavePattern) {
                        AlpSettings.Security.setPattern(activity, pattern);
                    }
                    activity.handlePatternResult(pattern);
                }
            } else if (ACTION_COMPARE_PATTERN.equals(activity.getIntent().getAction())) {
                new ForgetClickListener(activity).onClick(v);
            }
        }
    }

    /**
     * Clears a wrong or too short drawing after its message was shown.
     */
    private static class ClearPatternRunnable implements Runnable {
        private final LockPatternActivity activity;

        ClearPatternRunnable(LockPatternActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.lockPatternView.clearPattern();
            activity.patternListener.onPatternCleared();
        }
    }

    /**
     * Swallows taps on the progress overlay, so nothing else is pressed while a check runs.
     */
    private static class ProgressClickListener implements View.OnClickListener {
        private final LockPatternActivity activity;

        ProgressClickListener(LockPatternActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * "Forgot pattern": fires the caller's forgot-pattern PendingIntent, if any, and leaves with
     * result 3.
     */
    private static class ForgetClickListener implements View.OnClickListener {
        private final LockPatternActivity activity;

        ForgetClickListener(LockPatternActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            PendingIntent forgot = activity.getIntent().getParcelableExtra(EXTRA_PENDING_INTENT_FORGOT_PATTERN);
            if (forgot != null) {
                try {
                    forgot.send();
                } catch (Throwable t) {
                    Log.e(TAG, "Error sending PendingIntent: " + forgot, t);
                }
            }
            activity.finishWithResult(RESULT_FIRST_USER + 2);
        }
    }

    /**
     * A drawn pattern worked on in the background, for the screen that drew it.
     */
    private abstract static class PatternTask extends LoadingView<Void, Void, Object> {
        protected final LockPatternActivity activity;
        protected final List<LockPatternView.Cell> pattern;

        PatternTask(LockPatternActivity activity, android.content.Context context, View progressView,
                    List<LockPatternView.Cell> pattern) {
            super(context, progressView);
            this.activity = activity;
            this.pattern = new ArrayList<>(pattern);
        }
    }

    /**
     * Compares a drawing with the stored pattern (compare mode) or with the shown captcha. A match
     * succeeds; a miss counts a retry and leaves with result 2 once maxRetries is reached.
     */
    private static class PatternConfirmTask extends PatternTask {

        PatternConfirmTask(LockPatternActivity activity, android.content.Context context, View progressView,
                           List<LockPatternView.Cell> pattern) {
            super(activity, context, progressView, pattern);
        }

        @Override
        protected Object doInBackground(Void... params) {
            if (ACTION_COMPARE_PATTERN.equals(activity.getIntent().getAction())) {
                return activity.matches(activity.storedPattern(), pattern);
            } else if (ACTION_VERIFY_CAPTCHA.equals(activity.getIntent().getAction())) {
                List<LockPatternView.Cell> captcha = activity.getIntent().getParcelableArrayListExtra(EXTRA_PATTERN);
                return pattern.equals(captcha);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if ((Boolean) result) {
                VelvovikConfig.setErrorCount(activity, 0);
                activity.handlePatternResult(null);
            } else {
                activity.retryCount++;
                VelvovikConfig.setErrorCount(activity, activity.retryCount);
                if (activity.retryCount >= activity.maxRetries) {
                    activity.finishWithResult(RESULT_FIRST_USER + 1);
                } else {
                    activity.lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                    activity.infoText.setText(R.string.alp_42447968_msg_try_again);
                    activity.lockPatternView.postDelayed(activity.clearPatternRunnable, 1000L);
                }
            }
        }
    }

    /**
     * Create mode, second drawing: checks it against the first one kept in EXTRA_PATTERN and
     * enables the confirm button on a match.
     */
    private static class PatternCheckTask extends PatternTask {

        PatternCheckTask(LockPatternActivity activity, android.content.Context context, View progressView,
                         List<LockPatternView.Cell> pattern) {
            super(activity, context, progressView, pattern);
        }

        @Override
        protected Object doInBackground(Void... params) {
            return activity.matches(activity.getIntent().getCharArrayExtra(EXTRA_PATTERN), pattern);
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if ((Boolean) result) {
                activity.infoText.setText(R.string.alp_42447968_msg_your_new_unlock_pattern);
                activity.confirmButton.setEnabled(true);
            } else {
                activity.infoText.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
                activity.confirmButton.setEnabled(false);
                activity.lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                activity.lockPatternView.postDelayed(activity.clearPatternRunnable, 1000L);
            }
        }
    }

    /**
     * Create mode, first drawing: keeps its stored form in EXTRA_PATTERN and enables CONTINUE.
     */
    private static class PatternSaveTask extends PatternTask {

        PatternSaveTask(LockPatternActivity activity, android.content.Context context, View progressView,
                        List<LockPatternView.Cell> pattern) {
            super(activity, context, progressView, pattern);
        }

        @Override
        protected Object doInBackground(Void... params) {
            return activity.encode(pattern);
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            activity.getIntent().putExtra(EXTRA_PATTERN, (char[]) result);
            activity.infoText.setText(R.string.alp_42447968_msg_pattern_recorded);
            activity.confirmButton.setEnabled(true);
        }
    }

}
