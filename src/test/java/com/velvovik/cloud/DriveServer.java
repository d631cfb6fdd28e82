package com.velvovik.cloud;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the replacement server of stubs/server once for the test JVM, with the README's command,
 * on a free port of 127.0.0.1 and a fresh data folder; it is stopped when the JVM ends.
 */
public final class DriveServer {
    private static String host;

    private DriveServer() {
    }

    /** "127.0.0.1:PORT" of the running server. */
    public static synchronized String host() throws Exception {
        if (host == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            File data = new File("target/test-drive-" + port);
            Process process = new ProcessBuilder("mvn", "-f", "stubs/server/pom.xml", "-q", "compile", "exec:java",
                    "-Ddrive.log=false", "-Dexec.args=" + port + " " + data.getPath())
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
            CountDownLatch ready = new CountDownLatch(1);
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        if (line.startsWith("drive-server:")) {
                            ready.countDown();
                        }
                    }
                } catch (Exception ignored) {
                    // the server went away; the tests that need it fail on their own
                }
            });
            reader.setDaemon(true);
            reader.start();
            if (!ready.await(180, TimeUnit.SECONDS)) {
                throw new IllegalStateException("the replacement server did not start");
            }
            host = "127.0.0.1:" + port;
        }
        return host;
    }
}
