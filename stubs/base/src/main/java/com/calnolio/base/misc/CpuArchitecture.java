/*
 * Stand-in for the maker's module com.calnolio.base: the CPU architecture this JVM runs on, read
 * from os.arch.
 */
package com.calnolio.base.misc;

import java.util.Locale;

public enum CpuArchitecture {
    X86_64,
    ARM;

    public static CpuArchitecture get() {
        String arch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        if (arch.equals("aarch64") || arch.startsWith("arm")) {
            return ARM;
        }
        if (arch.equals("amd64") || arch.equals("x86_64")) {
            return X86_64;
        }
        throw new IllegalStateException("unsupported cpu architecture: " + arch);
    }
}
