/*
 * Stand-in for the maker's module com.calnolio.base: computes a SHA-256 checksum with
 * MessageDigest.
 */
package com.calnolio.base.crypto;

import com.calnolio.base.io.bytes.RRandomAccessByteTunnel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Sha256Generator {
    private final MessageDigest digest;

    private Sha256Generator(MessageDigest digest) {
        this.digest = digest;
    }

    public static Sha256Generator of() {
        try {
            return new Sha256Generator(MessageDigest.getInstance("SHA-256"));
        } catch (NoSuchAlgorithmException e) {
            // every JDK provides SHA-256
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds all bytes of the tunnel, from its start to its end.
     */
    public Sha256Generator update(RRandomAccessByteTunnel tunnel) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(8192);
        long position = 0;
        int read;
        while ((read = tunnel.read(buffer, position)) >= 0) {
            position += read;
            buffer.flip();
            digest.update(buffer);
            buffer.clear();
        }
        return this;
    }

    public Sha256 done() {
        return new Sha256(digest.digest());
    }
}
