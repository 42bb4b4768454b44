/*
 * Stand-in for the maker's module com.calnolio.file: a path relative to some directory, with '/'
 * between its parts.
 */
package com.calnolio.file;

import java.util.Objects;

public final class RelativeFileSystemPath {
    private final String path;

    private RelativeFileSystemPath(String path) {
        this.path = path;
    }

    public static RelativeFileSystemPath of(String path) {
        return new RelativeFileSystemPath(path.replace('\\', '/'));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RelativeFileSystemPath && path.equals(((RelativeFileSystemPath) o).path);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(path);
    }

    @Override
    public String toString() {
        return path;
    }
}
