/*
 * Stand-in for the maker's module SingleInstance: a lock that was not free in time.
 */
package com.calnolio.singleinstance.lock;

public class LockTimeoutException extends Exception {
    public LockTimeoutException(String message) {
        super(message);
    }
}
