/*
 * Stand-in for the maker's module com.calnolio.file: opens files as byte tunnels over FileChannel.
 */
package com.calnolio.file;

import com.calnolio.base.io.bytes.RRandomAccessByteTunnel;
import com.calnolio.base.io.bytes.WRandomAccessByteTunnel;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

public final class FileTunnels {
    private FileTunnels() {
    }

    public static RRandomAccessByteTunnel read(FilePath file) throws IOException {
        return new RRandomAccessByteTunnel(FileChannel.open(file.path, StandardOpenOption.READ));
    }

    /**
     * Opens a new, empty file for writing; an existing file is emptied with OVERWRITE and makes
     * THROW_IO_EXCEPTION fail with FileAlreadyExistsException.
     */
    public static WRandomAccessByteTunnel create(FilePath file, ShallOverwriteFileCallback callback) throws IOException {
        StandardOpenOption creation = callback == ShallOverwriteFileCallback.OVERWRITE
                ? StandardOpenOption.CREATE
                : StandardOpenOption.CREATE_NEW;
        return new WRandomAccessByteTunnel(FileChannel.open(file.path, StandardOpenOption.WRITE, creation,
                StandardOpenOption.TRUNCATE_EXISTING));
    }
}
