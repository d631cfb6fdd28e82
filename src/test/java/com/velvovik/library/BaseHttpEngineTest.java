/*
 * Pins down how BaseHttpEngine signs parameters: values are ordered by key, joined with newlines,
 * run through HMAC-SHA1 with the secret, and Base64-encoded without line wraps. The engine is an
 * anonymous subclass with a fixed token, so the token that signRequest writes can be checked.
 */
package com.velvovik.library;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class BaseHttpEngineTest {
    private final BaseHttpEngine engine = new BaseHttpEngine() {
        @Override
        public String getToken() {
            return "tok";
        }
    };

    /**
     * Reference signature: each test builds the expected joined string by hand and compares it
     * with the engine's output.
     */
    private static String hmac(String data, String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    @Test
    public void signJoinsValuesInKeyOrderWithNewlines() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("username", "bob");
        params.put("grant_type", "password");
        params.put("client_id", "cid");
        // The keys sort as client_id, grant_type, username, so the values join as cid, password,
        // bob whatever the map's own order.
        assertEquals(hmac("cid\npassword\nbob", "secret"), engine.buildSign(params, "secret"));
    }

    @Test
    public void excludedKeysAreLeftOutButTheLastKeyAlwaysSigns() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("a", "1");
        params.put("b", "2");
        params.put("c", "3");
        // Excluding "a" drops 1. Excluding "c", the last key, still signs 3.
        assertEquals(hmac("2\n3", "s"), engine.buildSign(params, "s", new ArrayList<>(Arrays.asList("a"))));
        assertEquals(hmac("1\n2\n3", "s"), engine.buildSign(params, "s", new ArrayList<>(Arrays.asList("c"))));
    }

    @Test
    public void aNullLastValueIsLeftOutOfTheSign() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("a", "1");
        params.put("b", null);
        // The null value of b is left out, so only "1" is signed, with no trailing newline.
        assertEquals(hmac("1", "s"), engine.buildSign(params, "s"));
    }

    @Test
    public void signRequestReplacesTokenAndSignsWithIt() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("path", "/x");
        params.put("token", "old");
        params.put("sign", "old");
        // The token is overwritten with getToken's value, and the old sign value is not signed:
        // only path then token, in key order.
        engine.signRequest(params, "k", null);
        assertEquals("tok", params.get("token"));
        assertEquals(hmac("/x\ntok", "k"), params.get("sign"));
    }
}
