/*
 * Stand-in for the maker's module com.calnolio.base: the entries of a zip archive, one after the
 * other.
 */
package com.calnolio.base.io.zip;

import java.io.Closeable;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class RZipTunnel implements Closeable {
    private final ZipInputStream zip;
    private ZipEntry nextEntry;

    RZipTunnel(ZipInputStream zip) {
        this.zip = zip;
    }

    public boolean hasNext() throws IOException {
        if (nextEntry == null) {
            nextEntry = zip.getNextEntry();
        }
        return nextEntry != null;
    }

    public RZipEntry next() throws IOException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        RZipEntry entry = new RZipEntry(zip, nextEntry);
        nextEntry = null;
        return entry;
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }
}
