/*
 * Stand-in for the maker's module com.calnolio.program: a native library inside a resource jar.
 */
package com.calnolio.program;

import com.calnolio.file.RelativeFileSystemPath;

public final class NativeLibrary {
    public final RelativeFileSystemPath path;

    NativeLibrary(RelativeFileSystemPath path) {
        this.path = path;
    }
}
