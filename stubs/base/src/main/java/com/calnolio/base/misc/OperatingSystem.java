/*
 * Stand-in for the maker's module com.calnolio.base: the operating system this JVM runs on, read
 * from os.name.
 */
package com.calnolio.base.misc;

import java.util.Locale;

public enum OperatingSystem {
    WINDOWS,
    LINUX,
    MAC_OS;

    public static OperatingSystem get() {
        String name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) {
            return WINDOWS;
        }
        if (name.startsWith("mac")) {
            return MAC_OS;
        }
        if (name.startsWith("linux")) {
            return LINUX;
        }
        throw new IllegalStateException("unsupported operating system: " + name);
    }
}
