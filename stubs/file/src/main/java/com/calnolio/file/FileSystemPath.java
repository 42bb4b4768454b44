/*
 * Stand-in for the maker's module com.calnolio.file: an absolute path that may name a file, a
 * directory or nothing yet. Two paths are equal when they name the same location.
 */
package com.calnolio.file;

import java.nio.file.Files;
import java.nio.file.Path;

public class FileSystemPath {
    final Path path;

    FileSystemPath(Path path) {
        this.path = path.toAbsolutePath().normalize();
    }

    public String name() {
        Path name = path.getFileName();
        return name == null ? "" : name.toString();
    }

    public boolean exists() {
        return Files.exists(path);
    }

    public boolean isExistingFile() {
        return Files.isRegularFile(path);
    }

    public boolean isExistingDirectory() {
        return Files.isDirectory(path);
    }

    public FilePath toExistingFilePath() {
        return new FilePath(path);
    }

    public DirectoryPath toExistingDirectoryPath() {
        return new DirectoryPath(path);
    }

    public DirectoryPath parent() {
        return new DirectoryPath(path.getParent());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileSystemPath && path.equals(((FileSystemPath) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
