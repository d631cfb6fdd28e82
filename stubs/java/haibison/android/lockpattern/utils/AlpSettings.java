/*
 * Stand-in for AlpSettings of android-lockpattern (haibison.android.lockpattern.utils): the lock
 * pattern screen's settings, kept in the app's SharedPreferences, with the range checks of the
 * values that the screen's manifest meta-data may set.
 * Written for this project from its callers; only the members the app uses.
 */
package haibison.android.lockpattern.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class AlpSettings {

    private static final String PREFS = "haibison.android.lockpattern.settings";

    private AlpSettings() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** How the pattern is drawn and checked. */
    public static final class Display {

        public static final int DEFAULT_MIN_WIRED_DOTS = 4;
        public static final int DEFAULT_MAX_RETRIES = 5;
        public static final int DEFAULT_CAPTCHA_WIRED_DOTS = 4;

        private static final String KEY_STEALTH_MODE = "display.stealth_mode";
        private static final String KEY_MIN_WIRED_DOTS = "display.min_wired_dots";
        private static final String KEY_MAX_RETRIES = "display.max_retries";
        private static final String KEY_CAPTCHA_WIRED_DOTS = "display.captcha_wired_dots";

        private Display() {
        }

        /** Stealth mode draws no path while the user draws. */
        public static boolean isStealthMode(Context context) {
            return prefs(context).getBoolean(KEY_STEALTH_MODE, false);
        }

        public static void setStealthMode(Context context, boolean value) {
            prefs(context).edit().putBoolean(KEY_STEALTH_MODE, value).apply();
        }

        /** A pattern has 1 to 9 dots; anything outside falls back to the default 4. */
        public static int validateMinWiredDots(Context context, int value) {
            return value <= 0 || value > 9 ? DEFAULT_MIN_WIRED_DOTS : value;
        }

        public static int getMinWiredDots(Context context) {
            return validateMinWiredDots(context, prefs(context).getInt(KEY_MIN_WIRED_DOTS, DEFAULT_MIN_WIRED_DOTS));
        }

        /** At least one try; anything below falls back to the default 5. */
        public static int validateMaxRetries(Context context, int value) {
            return value <= 0 ? DEFAULT_MAX_RETRIES : value;
        }

        public static int getMaxRetries(Context context) {
            return validateMaxRetries(context, prefs(context).getInt(KEY_MAX_RETRIES, DEFAULT_MAX_RETRIES));
        }

        /** A captcha has 1 to 9 dots; anything outside falls back to the default 4. */
        public static int validateCaptchaWiredDots(Context context, int value) {
            return value <= 0 || value > 9 ? DEFAULT_CAPTCHA_WIRED_DOTS : value;
        }

        public static int getCaptchaWiredDots(Context context) {
            return validateCaptchaWiredDots(context,
                    prefs(context).getInt(KEY_CAPTCHA_WIRED_DOTS, DEFAULT_CAPTCHA_WIRED_DOTS));
        }
    }

    /** How a created pattern is kept. */
    public static final class Security {

        private static final String KEY_AUTO_SAVE_PATTERN = "security.auto_save_pattern";
        private static final String KEY_ENCRYPTER_CLASS = "security.encrypter_class";
        private static final String KEY_PATTERN = "security.pattern";

        private Security() {
        }

        public static boolean isAutoSavePattern(Context context) {
            return prefs(context).getBoolean(KEY_AUTO_SAVE_PATTERN, false);
        }

        public static void setAutoSavePattern(Context context, boolean value) {
            prefs(context).edit().putBoolean(KEY_AUTO_SAVE_PATTERN, value).apply();
        }

        /** The class name of the Encrypter to use, or null for none. */
        public static char[] getEncrypterClass(Context context) {
            String name = prefs(context).getString(KEY_ENCRYPTER_CLASS, null);
            return name == null ? null : name.toCharArray();
        }

        /** The saved pattern (its stored form), or null when none was saved. */
        public static char[] getPattern(Context context) {
            String pattern = prefs(context).getString(KEY_PATTERN, null);
            return pattern == null ? null : pattern.toCharArray();
        }

        /** Saves the pattern (its stored form); null removes it. */
        public static void setPattern(Context context, char[] pattern) {
            prefs(context).edit().putString(KEY_PATTERN, pattern == null ? null : new String(pattern)).apply();
        }
    }
}
