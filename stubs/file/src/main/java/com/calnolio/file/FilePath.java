/*
 * Stand-in for the maker's module com.calnolio.file: the path of a file.
 */
package com.calnolio.file;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class FilePath extends FileSystemPath {

    FilePath(Path path) {
        super(path);
    }

    public long length() throws IOException {
        return Files.size(path);
    }

    public void delete() throws IOException {
        Files.delete(path);
    }

    public void deleteIfExists() throws IOException {
        Files.deleteIfExists(path);
    }

    public void moveTo(FilePath target, ShallOverwriteFileCallback callback) throws IOException {
        Files.move(path, target.path, copyOptions(callback));
    }

    public void copyTo(FilePath target, ShallOverwriteFileCallback callback) throws IOException {
        Files.copy(path, target.path, copyOptions(callback));
    }

    private static CopyOption[] copyOptions(ShallOverwriteFileCallback callback) {
        // Without REPLACE_EXISTING an existing target fails with FileAlreadyExistsException.
        return callback == ShallOverwriteFileCallback.OVERWRITE
                ? new CopyOption[]{StandardCopyOption.REPLACE_EXISTING}
                : new CopyOption[0];
    }
}
