package com.velvovik.cloud;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;

import com.velvovik.cloud.data.OauthData;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.util.TextFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.robolectric.Shadows;

/**
 * Starts the replacement server of stubs/server with the README's command, on a free port of
 * 127.0.0.1 and a fresh data folder, once per token lifetime for the test JVM; each is stopped
 * when the JVM ends.
 */
public final class DriveServer {
    private static final Map<String, String> HOSTS = new HashMap<>();

    private DriveServer() {
    }

    /** "127.0.0.1:PORT" of the running server (the seed's token lifetime). */
    public static String host() throws Exception {
        return host(0);
    }

    /**
     * "127.0.0.1:PORT" of a server whose access tokens live tokenTtl seconds (0: the seed's). Each
     * test class gets servers of its own, so that what one class writes doesn't show in another's.
     */
    public static synchronized String host(long tokenTtl) throws Exception {
        String key = testClass() + "/" + tokenTtl;
        String host = HOSTS.get(key);
        if (host == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            File data = new File("target/test-drive-" + port);
            Process process = new ProcessBuilder("mvn", "-f", "stubs/server/pom.xml", "-q", "compile", "exec:java",
                    "-Ddrive.log=false", "-Ddrive.tokenTtl=" + tokenTtl, "-Dexec.args=" + port + " " + data.getPath())
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
            CountDownLatch ready = new CountDownLatch(1);
            StringBuilder output = new StringBuilder();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        if (line.startsWith("drive-server:")) {
                            ready.countDown();
                        } else if (ready.getCount() > 0) {
                            output.append(line).append('\n');
                        }
                    }
                } catch (Exception ignored) {
                    // the server went away; the tests that need it fail on their own
                }
            });
            reader.setDaemon(true);
            reader.start();
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(180);
            while (!ready.await(200, TimeUnit.MILLISECONDS)) {
                if (!process.isAlive() || System.nanoTime() > deadline) {
                    process.destroyForcibly();
                    throw new IllegalStateException("the replacement server did not start:\n" + output);
                }
            }
            host = "127.0.0.1:" + port;
            HOSTS.put(key, host);
        }
        return host;
    }

    /**
     * Points the app at host as the start screen's address dialog does (private deployment), with
     * a fresh API client.
     */
    public static void connect(Context context, String host) {
        VelvovikConfig.setIpHost(context, host);
        VelvovikConfig.setDeploy(context, true);
        LoginStateHelper.updateLoginState(context);
        CloudApi.clearInstance();
    }

    /**
     * Signs in as the start screen and the authenticator do: the account on the phone, the
     * password grant with the password encoded as StartActivity does, the session saved.
     */
    public static OauthData signIn(Context context, String user, String password) {
        AccountManager.get(context).addAccountExplicitly(new Account(user, "com.velvovik.cloud"), "", null);
        OauthData data = CloudApi.getInstance().login(user, TextFormatter.encodePassword(password));
        CloudApi.getInstance().saveSession();
        return data;
    }

    /**
     * Starts an asynchronous call of the app with a callback and runs the main looper until the
     * callback has the answer (at most 30 s); returns the result it was given.
     */
    public static Object await(Consumer<BaseHttpEngine.ResponseCallback> call) throws InterruptedException {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        call.accept((action, result, page) -> answer.set(new Object[]{result}));
        for (int i = 0; i < 1500 && answer.get() == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (answer.get() == null) {
            throw new IllegalStateException("the call did not answer");
        }
        return answer.get()[0];
    }

    /** Puts a file into a library through the server's upload, as another client of the token's user would. */
    public static void upload(int mountId, String fullpath, byte[] bytes, String token) throws Exception {
        HttpURLConnection put = (HttpURLConnection) new URL("http://" + host() + "/upload?mount_id=" + mountId
                + "&fullpath=" + fullpath + "&token=" + token).openConnection();
        put.setDoOutput(true);
        put.getOutputStream().write(bytes);
        assertEquals(200, put.getResponseCode());
    }

    /** The test class calling in, from the stack; "" outside a test. */
    private static String testClass() {
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            if (frame.getClassName().endsWith("Test")) {
                return frame.getClassName();
            }
        }
        return "";
    }
}
