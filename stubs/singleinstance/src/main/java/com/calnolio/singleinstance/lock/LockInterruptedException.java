/*
 * Stand-in for the maker's module SingleInstance: the wait for a lock was interrupted.
 */
package com.calnolio.singleinstance.lock;

public class LockInterruptedException extends Exception {
    public LockInterruptedException(Throwable cause) {
        super(cause);
    }
}
