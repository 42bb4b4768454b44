package com.calnolio.lnswmgr_update;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the timeouts of the updater's connections to its download hosts.
 */
final class TimeoutHandler {
    /**
     * A single shared instance that never changes. The connect timeout is 30,000 ms, that is 30
     * seconds.
     */
    private static final TimeoutHandler instance = new TimeoutHandler(30_000);

    private final int connectTimeoutInMs;

    private TimeoutHandler(final int connectTimeoutInMs) {
        this.connectTimeoutInMs = connectTimeoutInMs;
    }

    @NotNull
    static TimeoutHandler get() {
        return instance;
    }

    int connectTimeoutInMs() {
        return connectTimeoutInMs;
    }
}
