package com.velvovik.library.net;

import android.os.Bundle;
import android.text.TextUtils;

import b.aa;
import b.r;
import b.u;
import b.v;
import b.w;
import b.y;
import b.z;

import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Request helpers that return a Bundle with "response" and "code". If the request fails or is not
 * sent, the Bundle has no keys, so callers should check that "code" is present.
 */
public final class HttpUtils {
    public static String userAgent = "";

    public static Bundle sendRequest4(String url, HttpMethod method,
                                      HashMap<String, String> params, HashMap<String, String> headerParams) {
        return sendRequest3(url, method, params, headerParams, null);
    }

    public static Bundle sendRequest3(String url, HttpMethod method,
                                      HashMap<String, String> params, HashMap<String, String> headerParams,
                                      String contentType) {
        AppLog.logInfo("NetConnection", "sendRequest(): url is: " + url + " " + params);
        // 10000 ms is the default timeout, which doRequest maps to the default client.
        return doRequest(url, method, params, headerParams, contentType, 10000);
    }

    public static Bundle sendRequest2(String url, HttpMethod method, HashMap<String, String> params, HashMap<String, String> headerParams, int timeoutInMs) {
        AppLog.logInfo("NetConnection", "sendRequest(): url is: " + url + " " + params);
        return doRequest(url, method, params, headerParams, null, timeoutInMs);
    }

    private static Bundle doRequest(String url, HttpMethod method,
                                    HashMap<String, String> params, HashMap<String, String> headerParams,
                                    String typeName, int timeoutInMs) {
        Bundle rlt = new Bundle();
        // A new client is built on every call. Any timeout other than 10000 ms is passed through
        // as given.
        v httpClient = timeoutInMs != 10000 ? createClient(timeoutInMs) : createDefaultClient();

        String paramStr = "";
        u contentType = null;
        // A null or empty type, or the default form type, gives a URL-encoded query string.
        // "post_json_type" gives the params as JSON. Any other name leaves the body empty and the
        // content type null.
        if (TextUtils.isEmpty(typeName) || typeName.equals("post_default_form_type")) {
            paramStr = TextFormatter.toQueryString(params);
            contentType = u.b("application/x-www-form-urlencoded; charset=utf-8");
        } else if (typeName != null && typeName.equals("post_json_type")) {
            paramStr = new com.google.a.e().a(params);
            contentType = u.b("application/json; charset=utf-8");
        }

        // GET carries the params in the URL. The other methods send the same string as the body.
        if (method.equals(HttpMethod.GET) && !TextUtils.isEmpty(paramStr)) {
            url = url + "?" + paramStr;
            AppLog.logInfo("NetConnection", "method: " + method + ":" + url);
        }

        r.a_2 builder = new r.a_2();
        if (headerParams != null) {
            for (String key : headerParams.keySet()) {
                builder.a(key, headerParams.get(key));
            }
        }
        // Added after the caller's headers, so it is always sent, even when empty.
        builder.a("User-Agent", userAgent);

        // Any locale containing "zh", such as zh_TW, gets zh-CN.
        if (Locale.getDefault().toString().contains("zh")) {
            builder.a("Accept-Language", "zh-CN");
        } else {
            builder.a("Accept-Language", "en-US");
        }

        y httpRequest = null;
        y.a_2 requestBuilder = new y.a_2();
        switch (method) {
            case GET:
                httpRequest = requestBuilder.a(url).a(builder.a()).a().c();
                break;
            case POST:
                z httpBody = z.a(contentType, paramStr);
                httpRequest = requestBuilder.a(url).a(httpBody).a(builder.a()).c();
                break;
            case DELETE:
                z httpDeleteBody = z.a(contentType, paramStr);
                httpRequest = requestBuilder.a(url).b(httpDeleteBody).a(builder.a()).c();
                break;
            case PUT:
                z httpPutBody = z.a(contentType, paramStr);
                httpRequest = requestBuilder.a(url).c(httpPutBody).a(builder.a()).c();
                break;
        }

        if (httpRequest != null) {
            try {
                aa response = httpClient.a(httpRequest).a();

                if (method.equals(HttpMethod.HEAD)) {
                    String responseString = response.toString();
                    rlt.putString("response", TextUtils.isEmpty(responseString) ? "" : responseString);
                    rlt.putInt("code", response.c());
                } else {
                    String responseString = response.h().f();

                    rlt.putString("response", TextUtils.isEmpty(responseString) ? "" : responseString);
                    rlt.putInt("code", response.c());

                    if (!TextUtils.isEmpty(responseString)) {
                        // Logs at most the first 1000 characters.
                        String logString = responseString.length() > 1000 ? responseString.substring(0, 1000) : responseString;
                        AppLog.logInfo("NetConnection", "response:" + logString);
                    }

                    response.h().close();
                }
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
            }
        }

        return rlt;
    }

    public static v createDefaultClient() {
        return createClient(10000);
    }

    public static v createClient(int timeoutInMs) {
        ArrayList<w> protocolList = new ArrayList<w>();
        protocolList.add(w.HTTP_1_1);
        protocolList.add(w.HTTP_2);

        return buildClient(protocolList, timeoutInMs);
    }

    protected static v buildClient(ArrayList<w> protocolList, int timeoutInMs) {
        v.a_2 ab = new v().A();
        ab.a((long) timeoutInMs, TimeUnit.MILLISECONDS);
        ab.b(30 * 1000, TimeUnit.MILLISECONDS);

        // the client's default socket factory and hostname verifier validate server certificates
        ab.a(protocolList);

        return ab.a();
    }
}
