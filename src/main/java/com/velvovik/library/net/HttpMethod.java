package com.velvovik.library.net;

/**
 * <p><strong>Title:</strong> HttpMethod</p>
 * <p><strong>Description: http请求枚举</strong></p>
 *
 */
public enum HttpMethod {
    /**
     * Request methods accepted by HttpUtils.
     */
    POST, GET, PUT, DELETE, HEAD
}
