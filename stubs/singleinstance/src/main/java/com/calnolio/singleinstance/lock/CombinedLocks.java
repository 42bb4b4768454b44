/*
 * Stand-in for the maker's module SingleInstance: locks a directory for the threads of this JVM
 * and for other processes at once, through a lock file beside the directory. The threads of this
 * JVM share the one file lock that the first of them took.
 */
package com.calnolio.singleinstance.lock;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public final class CombinedLocks {
    private static final Map<Path, SharedFileLock> sharedLocks = new HashMap<>();

    private CombinedLocks() {
    }

    /**
     * Waits until no other process holds the directory's lock exclusively, at most for the given
     * time.
     */
    public static LockGuard sharedLock(Path directory, Duration timeout)
            throws IOException, LockTimeoutException, LockInterruptedException {
        Path lockFile = directory.toAbsolutePath().resolveSibling(directory.getFileName() + ".lock");
        synchronized (sharedLocks) {
            SharedFileLock sharedLock = sharedLocks.get(lockFile);
            if (sharedLock == null) {
                sharedLock = new SharedFileLock(lockFile, awaitFileLock(lockFile, timeout));
                sharedLocks.put(lockFile, sharedLock);
            }
            sharedLock.holders++;
            return sharedLock::release;
        }
    }

    private static FileLock awaitFileLock(Path lockFile, Duration timeout)
            throws IOException, LockTimeoutException, LockInterruptedException {
        FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.READ,
                StandardOpenOption.WRITE);
        long deadline = System.nanoTime() + timeout.toNanos();
        try {
            while (true) {
                FileLock lock = channel.tryLock(0, Long.MAX_VALUE, true);
                if (lock != null) {
                    return lock;
                }
                if (System.nanoTime() > deadline) {
                    throw new LockTimeoutException("could not lock " + lockFile + " within " + timeout);
                }
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            channel.close();
            throw new LockInterruptedException(e);
        } catch (IOException | LockTimeoutException e) {
            channel.close();
            throw e;
        }
    }

    private static final class SharedFileLock {
        private final Path lockFile;
        private final FileLock lock;
        private int holders;

        private SharedFileLock(Path lockFile, FileLock lock) {
            this.lockFile = lockFile;
            this.lock = lock;
        }

        private void release() throws IOException {
            synchronized (sharedLocks) {
                if (--holders == 0) {
                    sharedLocks.remove(lockFile);
                    lock.channel().close();
                }
            }
        }
    }
}
