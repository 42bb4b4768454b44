/*
 * Stand-in for the maker's module com.calnolio.http: a request that cannot be sent at all.
 */
package com.calnolio.http.client;

public class ClientException extends Exception {
    public ClientException(Throwable cause) {
        super(cause);
    }
}
