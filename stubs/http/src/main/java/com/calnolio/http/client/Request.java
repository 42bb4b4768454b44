/*
 * Stand-in for the maker's module com.calnolio.http: an HTTP request, sent with
 * java.net.http.HttpClient.
 */
package com.calnolio.http.client;

import com.calnolio.base.misc.ProxySettings;
import com.calnolio.base.time.Duration;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;

public final class Request {
    private final URI uri;
    private final HttpClient.Builder client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1);

    private Request(URI uri) {
        this.uri = uri;
    }

    /**
     * A URI that HTTP cannot request fails when the request is sent.
     */
    public static Request GET(URI uri) {
        return new Request(uri);
    }

    public Request proxy(ProxySettings proxySettings) {
        client.proxy(proxySettings.proxySelector());
        return this;
    }

    /**
     * How long connecting may take.
     */
    public Request timeout(Duration timeout) {
        client.connectTimeout(timeout.toJavaDuration());
        return this;
    }

    /**
     * The future fails with the IOException of a connection that cannot be made or breaks.
     */
    public CompletableFuture<Response> send() throws ClientException {
        HttpRequest httpRequest;
        try {
            httpRequest = HttpRequest.newBuilder(uri).GET().build();
        } catch (IllegalArgumentException e) {
            throw new ClientException(e);
        }
        return client.build().sendAsync(httpRequest, HttpResponse.BodyHandlers.ofInputStream()).thenApply(Response::new);
    }
}
