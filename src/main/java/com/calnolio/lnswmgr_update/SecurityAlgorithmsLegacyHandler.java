/*
 * Keeps the settings in which a JDK's security file differs from a stored default security file
 * and writes them to a custom java.security file in the program's JDK directory. createForJdk only
 * builds a handler when the default file is non-empty and a JDK security file can be found. The
 * handler must then take a lock on the default file, which also opens the shared channel that
 * getChangedProperties reads. After saving, the default file is emptied and deleted;
 * applySecuritySettings later loads the custom file into the running security settings.
 */
package com.calnolio.lnswmgr_update;

import com.calnolio.base.io.sugar.IoIterable;
import com.calnolio.base.misc.OperatingSystem;
import com.calnolio.file.DefaultFileSystem;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.lnswmgr_update.cleanup.CleanupProgramDirTask;
import com.calnolio.program.JdkId;
import com.calnolio.program.ProgramPaths;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.Security;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 * Handler for the default security file of a jdk.
 *
 * Only values of the jdk's security file that differ from the default security file are taken over into the
 * custom java.security file.
 */
@SuppressWarnings({"ConstantConditions", "UnnecessaryInitCause"})
public final class SecurityAlgorithmsLegacyHandler
{
    private static final Logger logger = LogManager.getLogger(SecurityAlgorithmsLegacyHandler.class);

    @NotNull private final FilePath defaultSecurityFile;
    @NotNull private final FilePath jdkSecurityFile;

    // Opened by lockForReading or lockForWriting and closed by the Closeable they return;
    // getChangedProperties and truncation need it open, so they run only inside that lock's try
    // block.
    @Nullable private FileChannel channel;

    private SecurityAlgorithmsLegacyHandler(
        @NotNull final FilePath defaultSecurityFile,
        @NotNull final FilePath jdkSecurityFile)
    {
        this.defaultSecurityFile = defaultSecurityFile;
        this.jdkSecurityFile = jdkSecurityFile;
    }

    // Returns empty when the default file is missing or zero length. An emptied default file
    // therefore counts as "no legacy work".
    static Optional<SecurityAlgorithmsLegacyHandler> createForJdk(
        @NotNull final JdkId usedJdk)
        throws IOException
    {
        final FilePath defaultSecurityFile = getSecurityFile(usedJdk);
        if (!defaultSecurityFile.exists() || defaultSecurityFile.length() <= 0)
            return Optional.empty();

        // The directory iterable holds resources, so it is closed here. The first directory that
        // contains an existing security file wins.
        try (final IoIterable<DirectoryPath> securityDirs = CertificateLegacyHandler.getSecurityDirectories(usedJdk))
        {
            final FilePath jdkSecurityFile = securityDirs.map(dir -> dir.filePathOf(CleanupProgramDirTask.SECURITY_FILE))
                                                         .filter(path -> path.exists())
                                                         .firstOrNull();

            return jdkSecurityFile == null || !jdkSecurityFile.exists()
                    ? Optional.empty()
                    : Optional.of(new SecurityAlgorithmsLegacyHandler(defaultSecurityFile, jdkSecurityFile));
        }
    }

    /*
     - default security file present and lockable, and the jdk's security file has values differing from it
    */
    public static boolean isSecurityFileLegacyRequired(
        @NotNull final JdkId usedJdk)
    {
        try
        {
           final Optional<SecurityAlgorithmsLegacyHandler> legacyHandler = createForJdk(usedJdk);
            if (!legacyHandler.isPresent())
                return false;

            // Java skips close for a null resource, so the null check below is reached without
            // error when the shared lock is unavailable.
            try (final Closeable lock = legacyHandler.get().lockForReading())
            {
                if (lock == null)
                    return false;

                // Legacy is required only if at least one default key has a different value in the
                // JDK file.
                return !legacyHandler.get().getChangedProperties().isEmpty();
            }
        }
        catch (IOException e)
        {
            logger.error("Could not determine if legacy is required, assuming no.", e);
            return false;
        }
    }

    /*
     Load the custom java security properties into the security settings
      */
    public static void applySecuritySettings()
    {
        try
        {
            final FilePath securityProperties = ProgramPaths.get().programDirectory.jdkDirectory.filePathOf("java.security");
            if (!securityProperties.exists())
                return;

            try (InputStream stream = Files.newInputStream(JdkFileBridge.toJdkPath(securityProperties), StandardOpenOption.READ))
            {
                final Properties properties = new Properties();
                properties.load(stream);

                // Each key from the custom file overrides the current security property of that
                // name in this process only.
                properties.forEach((key, value) -> Security.setProperty(key.toString(), value.toString()));
            }
        }
        catch (IOException e)
        {
            logger.error("Could not load security settings. A restart is required to apply them.", e);
        }
    }

    void saveCustomSecuritySettings()
        throws IOException
    {
        // The exclusive lock blocks until other readers and writers of the default file release
        // it. This keeps readers from seeing a half-truncated file.
        try(final Closeable lock = lockForWriting())
        {
            assert channel != null;
            assert channel.isOpen();

            // This must be read before the truncate below, which empties the very file the channel
            // reads from.
            final Properties changedProperties = getChangedProperties();
            final FilePath securityFile = ProgramPaths.get().programDirectory.jdkDirectory.filePathOf("java.security");
            // With no changed values, an existing java.security is left as it is rather than
            // overwritten with an empty file.
            if (!changedProperties.isEmpty())
            {
                try(final OutputStream outputStream = Files.newOutputStream(JdkFileBridge.toJdkPath(securityFile),
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING))
                {
                    changedProperties.store(outputStream, "custom java.security");
                }
            }

            // Emptying the default file under the lock means that, even if the delete below fails,
            // createForJdk sees a zero-length file and no further legacy is attempted.
            channel.truncate(0);
        }
        try
        {
            defaultSecurityFile.deleteIfExists();
        }
        catch (IOException e)
        {
            // A failed delete is only logged; the method still completes normally.
            logger.fatal("Default security file could not be deleted!", e);
        }
    }

    static void resetSecurityFile(
        @NotNull final JdkId usedJdk)
        throws IOException
    {
        final FilePath securityFile = getSecurityFile(usedJdk);
        if (!securityFile.exists())
            return;

        // Only the default file is locked and truncated here; the second path is not read by this
        // method.
        final SecurityAlgorithmsLegacyHandler handler
                = new SecurityAlgorithmsLegacyHandler(securityFile, DefaultFileSystem.tempDir().filePathOf("$temp"));

        try (final Closeable lock = handler.lockForWriting())
        {
            assert handler.channel != null;
            assert handler.channel.isOpen();

            handler.channel.truncate(0);
        }
        securityFile.deleteIfExists();
    }

    @NotNull private static FilePath getSecurityFile(
        @NotNull final JdkId usedJdk)
    {
        // The default file lives in the program directory and is named from the JDK id, an
        // underscore, the OS display name and ".security".
        return ProgramPaths.get().programDirectory.path
                .filePathOf(usedJdk + "_" + UpdateProgramHelper.osDisplayName(OperatingSystem.get()) + ".security");
    }

    @NotNull private Properties getChangedProperties()
        throws IOException
    {
        assert channel != null;
        assert channel.isOpen();

        final Properties defaultSecurityProperties = new Properties();
        final Properties jdkSecurityProperties = new Properties();
        try (final InputStream inputStream = Files.newInputStream(JdkFileBridge.toJdkPath(jdkSecurityFile)))
        {
            logger.debug(String.format("Reading default security file %s", JdkFileBridge.toJdkPath(defaultSecurityFile).toString()));
            // The stream reads from the freshly opened channel's position zero, so the whole
            // default file is loaded.
            defaultSecurityProperties.load(Channels.newInputStream(channel));
            logger.debug(String.format("Reading custom security file %s", JdkFileBridge.toJdkPath(jdkSecurityFile).toString()));
            jdkSecurityProperties.load(inputStream);
        }
        // An empty default file yields an empty result, which callers treat as nothing to keep.
        if (defaultSecurityProperties.size() == 0)
            return new Properties();

        final Properties changedProperties = new Properties();
        // Only keys present in the default file are compared, so keys found only in the JDK file
        // are ignored. For example, a default of a=1,b=2 and a JDK file of a=1,b=3,c=4 give just
        // b=3.
        for (final Map.Entry<Object,Object> entry : defaultSecurityProperties.entrySet())
        {
            final Object defaultValue = entry.getValue();
            final Object key = entry.getKey();
            final String jdkValue = jdkSecurityProperties.getProperty((String) key);

            logger.debug(String.format("Key: '%s', Default value: '%s', Custom value: '%s'", key, defaultValue, jdkValue));
            // A key missing from the JDK file gives null and is skipped, so removals are not
            // carried over.
            if (!defaultValue.equals(jdkValue) && jdkValue != null)
            {
                logger.debug(String.format("Applied changed value for '%s'", key));
                changedProperties.put(key, jdkValue);
            }
        }
        return changedProperties;
    }

    private Closeable lockForReading()
        throws IOException
    {
        assert defaultSecurityFile.exists();

        // A read-only channel is enough here, because a shared lock only needs read access.
        channel = FileChannel.open(JdkFileBridge.toJdkPath(defaultSecurityFile), StandardOpenOption.READ);
        return acquireLock(channel, false);
    }

    @NotNull private Closeable lockForWriting()
        throws IOException
    {
        assert defaultSecurityFile.exists();

        // Write access is needed both for the exclusive lock and for truncate.
        channel = FileChannel.open(JdkFileBridge.toJdkPath(defaultSecurityFile), StandardOpenOption.READ, StandardOpenOption.WRITE);
        final Closeable releaser = acquireLock(channel, true);
        assert releaser != null;

        return releaser;
    }

    @Nullable private Closeable acquireLock(
        @NotNull final FileChannel channel,
        final boolean isWriteLocked)
        throws IOException
    {
        try
        {
            // Writers wait with a blocking exclusive lock. Readers try once for a shared lock over
            // the whole file and get null if another process holds a conflicting lock.
            final FileLock heldLock = isWriteLocked ? channel.lock() : channel.tryLock(0, Long.MAX_VALUE, true);
            if (heldLock != null)
            {
                // The returned releaser frees the lock first and then closes the channel. A
                // failure to release is logged, and the channel is still closed.
                return () ->
                {
                    try
                    {
                        heldLock.close();
                    }
                    catch (IOException e)
                    {
                        logger.fatal("Could not release read lock on default Security file!", e);
                    }
                    channel.close();
                };
            }
            // When no lock is obtained, the channel is closed and null tells the caller to give
            // up.
            channel.close();
            return null;
        }
        catch (IOException exception)
        {
            try
            {
                channel.close();
            }
            catch (IOException e)
            {
                // If closing also fails, the close error is thrown with the original lock error
                // attached as suppressed.
                e.addSuppressed(exception);
                throw e;
            }
            throw exception;
        }
    }
}
