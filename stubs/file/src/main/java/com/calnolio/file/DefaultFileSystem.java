/*
 * Stand-in for the maker's module com.calnolio.file: well known directories of this machine.
 */
package com.calnolio.file;

import java.nio.file.Path;

public final class DefaultFileSystem {
    private DefaultFileSystem() {
    }

    public static DirectoryPath tempDir() {
        return new DirectoryPath(Path.of(System.getProperty("java.io.tmpdir")));
    }
}
