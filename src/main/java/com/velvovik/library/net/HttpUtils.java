/*
 * Sends a blocking HTTP request through OkHttp and packs the result into an Android Bundle, with
 * the body text under "response" and the status under "code". The public sendRequest overloads log
 * the call and pass it to doRequest. doRequest builds a new client for each call and encodes
 * params as a form string or as JSON. It puts them in the URL for GET, or in the body for POST,
 * PUT and DELETE, and adds the caller's headers plus User-Agent and Accept-Language. The shared
 * userAgent field is read on every request, so it needs to be set before the first one.
 */
package com.velvovik.library.net;

import android.os.Bundle;
import android.text.TextUtils;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class HttpUtils {
    /**
     * Sent as the User-Agent header of every request; it stays empty until assigned.
     */
    public static String userAgent = "";

    /**
     * Form-encoding variant: a null content type selects form encoding, with the 10000 ms connect
     * timeout.
     */
    public static Bundle sendRequest(String url, HttpMethod method,
                                      HashMap<String, String> params, HashMap<String, String> headerParams) {
        return sendRequest(url, method, params, headerParams, null);
    }

    /**
     * contentType selects the encoding: "post_json_type" gives JSON; null, empty or
     * "post_default_form_type" gives form encoding. Any other value leaves paramStr empty and the
     * media type null, so params are not sent.
     */
    public static Bundle sendRequest(String url, HttpMethod method,
                                      HashMap<String, String> params, HashMap<String, String> headerParams,
                                      String contentType) {
        AppLog.logInfo("NetConnection", "sendRequest(): url is: " + url + " " + params);
        return doRequest(url, method, params, headerParams, contentType, 10000);
    }

    /**
     * Lets the caller set the connect timeout; the encoding is always form.
     */
    public static Bundle sendRequest(String url, HttpMethod method, HashMap<String, String> params, HashMap<String, String> headerParams, int timeoutInMs) {
        AppLog.logInfo("NetConnection", "sendRequest(): url is: " + url + " " + params);
        return doRequest(url, method, params, headerParams, null, timeoutInMs);
    }

    /**
     * When the call throws IOException or NullPointerException, the exception is printed and the
     * returned Bundle has neither "response" nor "code", so callers can test for "code" to detect
     * failure.
     */
    private static Bundle doRequest(String url, HttpMethod method,
                                    HashMap<String, String> params, HashMap<String, String> headerParams,
                                    String typeName, int timeoutInMs) {
        Bundle rlt = new Bundle();
        // Either branch builds a fresh client; 10000 simply matches the default connect timeout.
        OkHttpClient httpClient = timeoutInMs != 10000 ? createClient(timeoutInMs) : createDefaultClient();

        String paramStr = "";
        MediaType contentType = null;
        // JSON example: Gson turns a map holding a=1 into {"a":"1"}. Form output is whatever
        // TextFormatter.toQueryString yields.
        if (TextUtils.isEmpty(typeName) || typeName.equals("post_default_form_type")) {
            paramStr = TextFormatter.toQueryString(params);
            contentType = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
        } else if (typeName != null && typeName.equals("post_json_type")) {
            paramStr = new com.google.gson.Gson().toJson(params);
            contentType = MediaType.parse("application/json; charset=utf-8");
        }

        // Only GET moves params into the URL; HEAD sends none. With paramStr "a=1", a url ending
        // in /items becomes .../items?a=1.
        if (method.equals(HttpMethod.GET) && !TextUtils.isEmpty(paramStr)) {
            url = url + "?" + paramStr;
            AppLog.logInfo("NetConnection", "method: " + method + ":" + url);
        }

        Headers.Builder builder = new Headers.Builder();
        if (headerParams != null) {
            // Headers.Builder.add appends, so a caller-supplied User-Agent or Accept-Language is
            // sent alongside the ones added below, not replaced by them.
            for (String key : headerParams.keySet()) {
                builder.add(key, headerParams.get(key));
            }
        }
        builder.add("User-Agent", userAgent);

        // Locale strings such as "zh_CN" or "zh_TW" contain "zh" and get zh-CN; every other locale
        // gets en-US.
        if (Locale.getDefault().toString().contains("zh")) {
            builder.add("Accept-Language", "zh-CN");
        } else {
            builder.add("Accept-Language", "en-US");
        }

        Request httpRequest = null;
        Request.Builder requestBuilder = new Request.Builder();
        // GET and HEAD carry no body; POST, PUT and DELETE send paramStr with the content type
        // chosen above.
        switch (method) {
            case GET:
                httpRequest = requestBuilder.url(url).headers(builder.build()).get().build();
                break;
            case POST:
                RequestBody httpBody = RequestBody.create(contentType, paramStr);
                httpRequest = requestBuilder.url(url).post(httpBody).headers(builder.build()).build();
                break;
            case DELETE:
                RequestBody httpDeleteBody = RequestBody.create(contentType, paramStr);
                httpRequest = requestBuilder.url(url).delete(httpDeleteBody).headers(builder.build()).build();
                break;
            case PUT:
                RequestBody httpPutBody = RequestBody.create(contentType, paramStr);
                httpRequest = requestBuilder.url(url).put(httpPutBody).headers(builder.build()).build();
                break;
            case HEAD:
                httpRequest = requestBuilder.url(url).headers(builder.build()).head().build();
                break;
        }

        if (httpRequest != null) {
            try {
                Response response = httpClient.newCall(httpRequest).execute();

                // A HEAD response has no body, so the response's toString summary is stored as
                // "response".
                if (method.equals(HttpMethod.HEAD)) {
                    String responseString = response.toString();
                    rlt.putString("response", TextUtils.isEmpty(responseString) ? "" : responseString);
                    rlt.putInt("code", response.code());
                } else {
                    // Reads the whole body into memory; this blocks the calling thread until it is
                    // fully received.
                    String responseString = response.body().string();

                    rlt.putString("response", TextUtils.isEmpty(responseString) ? "" : responseString);
                    rlt.putInt("code", response.code());

                    if (!TextUtils.isEmpty(responseString)) {
                        // Only the first 1000 characters are logged; the Bundle keeps the full
                        // text.
                        String logString = responseString.length() > 1000 ? responseString.substring(0, 1000) : responseString;
                        AppLog.logInfo("NetConnection", "response:" + logString);
                    }

                    response.body().close();
                }
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
            }
        }

        return rlt;
    }

    public static OkHttpClient createDefaultClient() {
        return createClient(10000);
    }

    /**
     * Offers HTTP/1.1 and HTTP/2; OkHttp rejects a protocol list that lacks HTTP_1_1.
     */
    public static OkHttpClient createClient(int timeoutInMs) {
        ArrayList<Protocol> protocolList = new ArrayList<Protocol>();
        protocolList.add(Protocol.HTTP_1_1);
        protocolList.add(Protocol.HTTP_2);

        return buildClient(protocolList, timeoutInMs);
    }

    protected static OkHttpClient buildClient(ArrayList<Protocol> protocolList, int timeoutInMs) {
        OkHttpClient.Builder ab = new OkHttpClient().newBuilder();
        ab.connectTimeout(timeoutInMs, TimeUnit.MILLISECONDS);
        // The read timeout is fixed at 30000 ms; only the connect timeout follows timeoutInMs.
        ab.readTimeout(30 * 1000, TimeUnit.MILLISECONDS);

        // the client's default socket factory and hostname verifier validate server certificates
        ab.protocols(protocolList);

        return ab.build();
    }
}
