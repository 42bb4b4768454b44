/*
 * Stand-in for the maker's module com.calnolio.base: read access at any position of a file.
 */
package com.calnolio.base.io.bytes;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class RRandomAccessByteTunnel implements Closeable {
    private final FileChannel channel;

    public RRandomAccessByteTunnel(FileChannel channel) {
        this.channel = channel;
    }

    public long size() throws IOException {
        return channel.size();
    }

    /**
     * Reads into the buffer from the given position; -1 at the end.
     */
    public int read(ByteBuffer target, long position) throws IOException {
        return channel.read(target, position);
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
