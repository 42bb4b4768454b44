/*
 * Stand-in for the maker's module com.calnolio.file: the path of a directory.
 */
package com.calnolio.file;

import com.calnolio.base.io.sugar.IoIterable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class DirectoryPath extends FileSystemPath {

    DirectoryPath(Path path) {
        super(path);
    }

    public static DirectoryPath of(String path) {
        return new DirectoryPath(Path.of(path));
    }

    public DirectoryPath directoryPathOf(String name) {
        return new DirectoryPath(path.resolve(name));
    }

    public DirectoryPath directoryPathOf(RelativeFileSystemPath relativePath) {
        return directoryPathOf(relativePath.toString());
    }

    public FilePath filePathOf(String name) {
        return new FilePath(path.resolve(name));
    }

    public FilePath filePathOf(RelativeFileSystemPath relativePath) {
        return filePathOf(relativePath.toString());
    }

    /**
     * Creates the directory and any missing parent.
     */
    public void create() throws IOException {
        Files.createDirectories(path);
    }

    public void createIfNotExists() throws IOException {
        create();
    }

    /**
     * Deletes the directory, which must be empty.
     */
    public void delete() throws IOException {
        Files.delete(path);
    }

    public void deleteIfExists() throws IOException {
        Files.deleteIfExists(path);
    }

    /**
     * The direct entries of the directory; close the result to release the directory.
     */
    public IoIterable<FileSystemPath> children() throws IOException {
        return IoIterable.of(Files.list(path).map(FileSystemPath::new));
    }

    /**
     * Creates a new empty file with a unique name in this directory.
     */
    public FilePath createTempFile(String prefix, String suffix) throws IOException {
        return new FilePath(Files.createTempFile(path, prefix, suffix));
    }
}
