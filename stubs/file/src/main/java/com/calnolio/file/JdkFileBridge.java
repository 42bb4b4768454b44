/*
 * Stand-in for the maker's module com.calnolio.file: converts between its paths and JDK paths.
 */
package com.calnolio.file;

import java.net.URI;
import java.nio.file.Path;

public final class JdkFileBridge {
    private JdkFileBridge() {
    }

    public static Path toJdkPath(FileSystemPath path) {
        return path.path;
    }

    public static FilePath toYdkFilePath(URI fileUri) {
        return new FilePath(Path.of(fileUri));
    }
}
