/*
 * Stand-in for the maker's module com.calnolio.base: write access to a file.
 */
package com.calnolio.base.io.bytes;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class WRandomAccessByteTunnel implements Closeable {
    private final FileChannel channel;

    public WRandomAccessByteTunnel(FileChannel channel) {
        this.channel = channel;
    }

    /**
     * Writes all remaining bytes of the buffer.
     */
    public void write(ByteBuffer source) throws IOException {
        while (source.hasRemaining()) {
            channel.write(source);
        }
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
