/*
 * Stand-in for the maker's module com.calnolio.base: a SHA-256 checksum.
 */
package com.calnolio.base.crypto;

import java.util.Arrays;
import java.util.HexFormat;

public final class Sha256 {
    private final byte[] digest;

    Sha256(byte[] digest) {
        this.digest = digest;
    }

    /**
     * Reads a checksum written as 64 hexadecimal digits.
     */
    public static Sha256 ofHex(String hex) {
        return new Sha256(HexFormat.of().parseHex(hex));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Sha256 && Arrays.equals(digest, ((Sha256) o).digest);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(digest);
    }
}
