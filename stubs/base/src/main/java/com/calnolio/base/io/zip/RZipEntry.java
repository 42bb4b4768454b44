/*
 * Stand-in for the maker's module com.calnolio.base: the current entry of a zip archive.
 */
package com.calnolio.base.io.zip;

import com.calnolio.base.io.bytes.WRandomAccessByteTunnel;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class RZipEntry implements Closeable {
    private final ZipInputStream zip;
    private final ZipEntry entry;

    RZipEntry(ZipInputStream zip, ZipEntry entry) {
        this.zip = zip;
        this.entry = entry;
    }

    public String name() {
        return entry.getName();
    }

    public boolean isDirectory() {
        return entry.isDirectory();
    }

    /**
     * Writes the entry's data that has not been read yet to the target.
     */
    public void transferRemaining(WRandomAccessByteTunnel target) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = zip.read(buffer)) > 0) {
            target.write(ByteBuffer.wrap(buffer, 0, read));
        }
    }

    @Override
    public void close() throws IOException {
        zip.closeEntry();
    }
}
