/*
 * Checks HttpUtils.sendRequest against a local echo server started for each test. The status code
 * comes from the request path, and the response text echoes the method, raw query, Content-Type
 * and body the client sent, separated by pipes. The tests read the Bundle's "code" and "response"
 * keys for GET, form POST and JSON PUT, and check that a failed connection leaves no code.
 */
package com.velvovik.library.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
    private HttpServer server;
    private String base;

    /** Echoes method, query, content type and body; status from the path's last segment. */
    @Before
    public void startEcho() throws Exception {
        // Port 0 lets the system choose a free port on the loopback address, and base is then
        // built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                // The whole request body is read before answering, so a POST body appears in the
                // echo.
                in.transferTo(body);
            }
            String path = exchange.getRequestURI().getPath();
            String echo = exchange.getRequestMethod() + "|" + exchange.getRequestURI().getRawQuery() + "|"
                    + exchange.getRequestHeaders().getFirst("Content-Type") + "|" + body.toString("UTF-8");
            byte[] bytes = echo.getBytes(StandardCharsets.UTF_8);
            // For example, /x/401 answers 401, and the length given is the exact byte count of the
            // echo.
            exchange.sendResponseHeaders(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)), bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static HashMap<String, String> params() {
        HashMap<String, String> params = new HashMap<>();
        params.put("name", "a b");
        params.put("id", "7");
        return params;
    }

    @Test
    public void getCarriesParamsInTheQueryAndReportsTheStatus() {
        Bundle result = HttpUtils.sendRequest(base + "/x/200", HttpMethod.GET, params(), null);
        assertEquals(200, result.getInt("code"));
        // A GET puts the parameters in the query, with the space sent as a plus. It sends no
        // Content-Type and no body, which the echo shows as null and an empty last field.
        assertEquals("GET|id=7&name=a+b|null|", result.getString("response"));
    }

    @Test
    public void postSendsTheSameStringAsAFormBody() {
        Bundle result = HttpUtils.sendRequest(base + "/x/401", HttpMethod.POST, params(), null);
        assertEquals(401, result.getInt("code"));
        assertEquals("POST|null|application/x-www-form-urlencoded; charset=utf-8|id=7&name=a+b", result.getString("response"));
    }

    @Test
    public void jsonTypeSendsTheParamsAsJson() throws Exception {
        // The extra "post_json_type" argument switches the body to JSON, and echo[1], the query,
        // is not checked.
        Bundle result = HttpUtils.sendRequest(base + "/x/200", HttpMethod.PUT, params(), null, "post_json_type");
        String[] echo = result.getString("response").split("\\|");
        assertEquals("PUT application/json; charset=utf-8", echo[0] + " " + echo[2]);
        JSONObject body = new JSONObject(echo[3]);
        assertEquals("a b 7", body.getString("name") + " " + body.getString("id"));
    }

    @Test
    public void anUnreachableServerGivesAnEmptyBundle() {
        // Stopping the server first makes the connection fail, so the Bundle comes back without a
        // code.
        server.stop(0);
        assertFalse(HttpUtils.sendRequest(base + "/x/200", HttpMethod.GET, params(), null, 2000).containsKey("code"));
    }
}
