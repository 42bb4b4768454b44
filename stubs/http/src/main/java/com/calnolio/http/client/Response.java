/*
 * Stand-in for the maker's module com.calnolio.http: an HTTP response whose body is read as it
 * arrives; close it to release the connection.
 */
package com.calnolio.http.client;

import com.calnolio.http.HttpStatus;
import com.calnolio.http.RHttpHeader;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

public final class Response implements Closeable {
    private final HttpResponse<InputStream> response;
    private final ReadableByteChannel body;

    Response(HttpResponse<InputStream> response) {
        this.response = response;
        this.body = Channels.newChannel(response.body());
    }

    public HttpStatus status() {
        return HttpStatus.of(response.statusCode());
    }

    public RHttpHeader httpHeader() {
        return new RHttpHeader(response.headers());
    }

    public ReadableByteChannel body() {
        return body;
    }

    public String bodyAsString(Charset charset) throws IOException {
        return new String(Channels.newInputStream(body).readAllBytes(), charset);
    }

    @Override
    public void close() throws IOException {
        body.close();
    }
}
