/*
 * Stand-in for the maker's module com.calnolio.base: a span of time in whole seconds.
 */
package com.calnolio.base.time;

public final class Duration {
    private final long seconds;

    private Duration(long seconds) {
        this.seconds = seconds;
    }

    public static Duration of(long seconds) {
        return new Duration(seconds);
    }

    public java.time.Duration toJavaDuration() {
        return java.time.Duration.ofSeconds(seconds);
    }
}
