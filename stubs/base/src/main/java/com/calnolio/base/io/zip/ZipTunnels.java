/*
 * Stand-in for the maker's module com.calnolio.base: opens a zip archive as a sequence of entries,
 * over java.util.zip.
 */
package com.calnolio.base.io.zip;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public final class ZipTunnels {
    private static final byte[] LOCAL_FILE_HEADER = {'P', 'K', 3, 4};
    private static final byte[] END_OF_CENTRAL_DIRECTORY = {'P', 'K', 5, 6};

    private ZipTunnels() {
    }

    /**
     * Fails with a ZipException when the data does not start like a zip archive, since
     * ZipInputStream would read such data as an archive without entries.
     */
    public static RZipTunnel read(InputStream source) throws IOException {
        InputStream input = new BufferedInputStream(source);
        input.mark(LOCAL_FILE_HEADER.length);
        byte[] signature = input.readNBytes(LOCAL_FILE_HEADER.length);
        input.reset();
        if (!Arrays.equals(signature, LOCAL_FILE_HEADER) && !Arrays.equals(signature, END_OF_CENTRAL_DIRECTORY)) {
            input.close();
            throw new ZipException("not a zip archive");
        }
        return new RZipTunnel(new ZipInputStream(input));
    }
}
