/*
 * Stand-in for the maker's module com.calnolio.base: turns the channels of this module's callers
 * into JDK streams.
 */
package com.calnolio.base.io;

import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

public final class JdkIoBridge {
    private JdkIoBridge() {
    }

    public static InputStream asJdkInputStream(ReadableByteChannel channel) {
        return Channels.newInputStream(channel);
    }
}
