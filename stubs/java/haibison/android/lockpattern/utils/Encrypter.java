/*
 * Stand-in for Encrypter of android-lockpattern (haibison.android.lockpattern.utils): turns a
 * pattern into the characters that are stored, and back.
 * Written for this project from its callers; only the members the app uses.
 */
package haibison.android.lockpattern.utils;

import android.content.Context;

import java.util.List;

import haibison.android.lockpattern.widget.LockPatternView;

public interface Encrypter {

    char[] encrypt(Context context, List<LockPatternView.Cell> pattern);

    List<LockPatternView.Cell> decrypt(Context context, char[] encryptedPattern);
}
