/*
 * Stand-in for the maker's module SingleInstance: the first process that locks a directory's lock
 * file becomes the local instance and listens on a loopback port, which it writes into the
 * directory; every later one connects to that port.
 */
package com.calnolio.singleinstance;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.Consumer;

public final class SingleInstanceManager {
    static final String LOCK_FILE = ".lock";
    static final String PORT_FILE = ".port";

    private SingleInstanceManager() {
    }

    /**
     * Returns the local instance of the directory, or a link to it; the link is not alive when no
     * local instance answers.
     */
    public static SingleInstance initSingleInstance(Path directory, Consumer<Throwable> errorHandler) throws IOException {
        Files.createDirectories(directory);
        FileChannel channel = FileChannel.open(directory.resolve(LOCK_FILE), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock lock;
        try {
            lock = channel.tryLock();
        } catch (OverlappingFileLockException e) {
            // this JVM holds the local instance already
            lock = null;
        } catch (IOException e) {
            channel.close();
            throw e;
        }
        if (lock != null) {
            return SingleInstance.local(directory, channel, lock, errorHandler);
        }
        channel.close();
        try {
            int port = Integer.parseInt(Files.readString(directory.resolve(PORT_FILE)).trim());
            return SingleInstance.remote(new Socket(InetAddress.getLoopbackAddress(), port), errorHandler);
        } catch (NoSuchFileException | NumberFormatException | ConnectException e) {
            return SingleInstance.remote(null, errorHandler);
        }
    }
}
