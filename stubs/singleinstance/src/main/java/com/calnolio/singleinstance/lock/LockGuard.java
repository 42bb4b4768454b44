/*
 * Stand-in for the maker's module SingleInstance: a held lock, released by close().
 */
package com.calnolio.singleinstance.lock;

import java.io.Closeable;

public interface LockGuard extends Closeable {
}
