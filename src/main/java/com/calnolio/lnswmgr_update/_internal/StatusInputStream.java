/*
 * Wraps another stream and counts the bytes that each read call returns, reporting them to the
 * listener in batches rather than on every read. Counts collect in pendingBytes and are flushed
 * once they pass 8 KiB, and close flushes whatever is left. After every counted read the thread's
 * interrupt flag is checked, and the stream closes and throws ClosedByInterruptException if it is
 * set.
 */
package com.calnolio.lnswmgr_update._internal;

import com.calnolio.lnswmgr_update.StatusListener;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.ClosedByInterruptException;

import org.jetbrains.annotations.NotNull;

public class StatusInputStream extends InputStream {
    private final InputStream source;
    private final StatusListener listener;
    private long pendingBytes = 0L;

    public StatusInputStream(@NotNull InputStream source, @NotNull StatusListener listener) {
        this.source = source;
        this.listener = listener;
    }

    @Override
    public int read() throws IOException {
        int result = source.read();
        // End of stream reads no byte.
        reportProgress(result < 0 ? 0 : 1);
        return result;
    }

    @Override
    public int read(@NotNull byte[] b) throws IOException {
        return reportProgress(source.read(b));
    }

    @Override
    public int read(@NotNull byte[] b, int off, int len) throws IOException {
        return reportProgress(source.read(b, off, len));
    }

    @Override
    public byte[] readAllBytes() throws IOException {
        byte[] result = source.readAllBytes();
        reportProgress(result.length);
        return result;
    }

    @Override
    public int readNBytes(byte[] b, int off, int len) throws IOException {
        return reportProgress(source.readNBytes(b, off, len));
    }

    /**
     * Skipped bytes bypass reportProgress, so they are never added to the reported count.
     */
    @Override
    public long skip(long n) throws IOException {
        return source.skip(n);
    }

    @Override
    public int available() throws IOException {
        return source.available();
    }

    @Override
    public void close() throws IOException {
        source.close();
        // Use the internal field directly to bypass reportProgress(int).
        listener.update(pendingBytes);
        pendingBytes = 0L;
    }

    @Override
    public synchronized void mark(int readlimit) {
        source.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        source.reset();
    }

    @Override
    public boolean markSupported() {
        return source.markSupported();
    }

    private int reportProgress(int readBytes) throws IOException {
        // A negative count marks the end of the stream and reads no bytes.
        if (readBytes > 0) {
            pendingBytes += readBytes;
        }
        // The threshold is strictly greater than 8192. Two 4096-byte reads give exactly 8192 and
        // wait, while a third gives 12288, which is reported and resets the count.
        if (pendingBytes > 8 * 1024) {
            listener.update(pendingBytes);
            pendingBytes = 0L;
        }
        // Thread.interrupted clears the flag, so it is set again before closing, letting callers
        // further up still see the interrupt; close also flushes the pending count.
        if (Thread.interrupted()) {
            Thread.currentThread().interrupt();
            close();
            throw new ClosedByInterruptException();
        }

        return readBytes;
    }
}
