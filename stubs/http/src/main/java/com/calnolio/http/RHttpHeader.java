/*
 * Stand-in for the maker's module com.calnolio.http: the header fields of an HTTP response; names
 * are matched without regard to case.
 */
package com.calnolio.http;

import java.net.http.HttpHeaders;
import java.util.Optional;

public final class RHttpHeader {
    private final HttpHeaders headers;

    public RHttpHeader(HttpHeaders headers) {
        this.headers = headers;
    }

    public Optional<String> firstValue(String name) {
        return headers.firstValue(name);
    }
}
