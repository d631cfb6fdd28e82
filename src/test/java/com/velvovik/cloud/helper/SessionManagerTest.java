/*
 * Drives deep links through the session manager the way the start screen does, and checks whether
 * each one ends in a login request. The helper opens builds a link, hands it to SessionManager as
 * a view intent, dispatches the pending link, then reads LoginHandler's flag. The helper encrypt
 * produces the password form a link must carry. The tests cover a token link, a name-and-password
 * link, and links that lack a field or use another action.
 */
package com.velvovik.cloud.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.library.util.EncodeUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    /** Opens the link as the start screen does: the session takes the intent, a pending link is dispatched. */
    private static boolean opens(String action, String... params) throws Exception {
        JSONObject p = new JSONObject();
        for (int i = 0; i < params.length; i += 2) {
            p.put(params[i], params[i + 1]);
        }
        String link = "ykp://" + URLEncoder.encode(new JSONObject().put("action", action).put("params", p.toString()).toString(), "UTF-8");
        SessionManager.getInstance().handleIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // Asserting isPending first makes a link the session ignored fail here, instead of passing
        // as "no login requested".
        assertTrue(SessionManager.getInstance().isPending());
        SessionManager.getInstance().dispatchPending();
        return LoginHandler.getInstance().isLoginRequested();
    }

    private static String encrypt(String password) throws Exception {
        // AES in ECB mode with PKCS5 padding under the config's key bytes, then turned into text
        // with EncodeUtils.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(VelvovikConfig.keyBytes, "AES"));
        return EncodeUtils.encode(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void aLoginLinkWithATokenDomainAndInvokerAsksForALogin() throws Exception {
        assertTrue(opens("login", "token", "t0k", "domain", "127.0.0.1:8090", "invoker", "mail app"));
    }

    @Test
    public void aLinkWithANameSignsInOnlyWithAPasswordThatDecrypts() throws Exception {
        assertTrue(opens("login", "username", "bob", "password", encrypt("bob123"), "domain", "d", "invoker", "i"));
        // The same password sent unencrypted, or an encrypted one with no username, leads to no
        // login.
        assertFalse(opens("login", "username", "bob", "password", "bob123", "domain", "d", "invoker", "i"));
        assertFalse(opens("login", "password", encrypt("bob123"), "domain", "d", "invoker", "i"));
    }

    @Test
    public void aLinkMissingTheDomainOrTheInvokerOrNotALoginAsksForNothing() throws Exception {
        assertFalse(opens("login", "token", "t0k", "invoker", "i"));
        assertFalse(opens("login", "token", "t0k", "domain", "d"));
        assertFalse(opens("open", "token", "t0k", "domain", "d", "invoker", "i"));
    }
}
