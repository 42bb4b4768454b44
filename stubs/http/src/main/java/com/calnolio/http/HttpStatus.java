/*
 * Stand-in for the maker's module com.calnolio.http: the status of an HTTP response. There is one
 * instance per code, so statuses can be compared with ==.
 */
package com.calnolio.http;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HttpStatus {
    private static final Map<Integer, HttpStatus> statuses = new ConcurrentHashMap<>();

    public static final HttpStatus PROXY_UNAUTHORIZED = of(407);

    private final int code;

    private HttpStatus(int code) {
        this.code = code;
    }

    public static HttpStatus of(int code) {
        return statuses.computeIfAbsent(code, HttpStatus::new);
    }

    /**
     * Client and server errors, codes 400 and above.
     */
    public boolean isError() {
        return code >= 400;
    }

    @Override
    public String toString() {
        return Integer.toString(code);
    }
}
