package com.calnolio.lnswmgr_update;

import com.calnolio.base.io.sugar.IoIterable;
import com.calnolio.base.misc.OperatingSystem;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.program.JdkId;
import com.calnolio.program.ProgramPaths;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/*
 * Handler for the default trust store of a jdk.
 *
 * Only certificates of the jdk's trust store that the default trust store lacks are taken over into the
 * custom trust store.
 */
public final class CertificateLegacyHandler
{
    private static final Logger logger = LogManager.getLogger(CertificateLegacyHandler.class);

    // The JDK that the software manager 3 shipped; its certificates and security settings are carried over.
    static final JdkId SW_MGR_3_Jdk_Id = JdkId.of("jdk-11.0.2");

    private static final String TRUST_STORE_FILE = "cacerts";
    private static final char[] TRUST_STORE_PASSWORD = "changeit".toCharArray();

    @NotNull private final FilePath defaultTrustStore;
    @NotNull private final FilePath jdkTrustStore;

    private CertificateLegacyHandler(
        @NotNull final FilePath defaultTrustStore,
        @NotNull final FilePath jdkTrustStore)
    {
        this.defaultTrustStore = defaultTrustStore;
        this.jdkTrustStore = jdkTrustStore;
    }

    // Empty when the default trust store is missing or empty, or when no security directory of the
    // JDK holds a trust store; the first directory that has one wins.
    static Optional<CertificateLegacyHandler> createForJdk(
        @NotNull final JdkId usedJdk)
        throws IOException
    {
        // A file of zero length is treated like a missing one and is never loaded.
        final FilePath defaultTrustStore = getTrustStoreFile(usedJdk);
        if (!defaultTrustStore.exists() || defaultTrustStore.length() <= 0)
            return Optional.empty();

        // The iterable wraps a stream, so it is closed after use.
        try (final IoIterable<DirectoryPath> securityDirs = getSecurityDirectories(usedJdk))
        {
            // conf/security is checked before lib/security, so a cacerts in conf wins.
            final FilePath jdkTrustStore = securityDirs.map(dir -> dir.filePathOf(TRUST_STORE_FILE))
                                                       .filter(path -> path.exists())
                                                       .firstOrNull();

            return jdkTrustStore == null
                    ? Optional.empty()
                    : Optional.of(new CertificateLegacyHandler(defaultTrustStore, jdkTrustStore));
        }
    }

    // The existing security directories of the JDK: conf/security holds java.security, lib/security the
    // trust store.
    @NotNull static IoIterable<DirectoryPath> getSecurityDirectories(
        @NotNull final JdkId usedJdk)
    {
        // For SW_MGR_3_Jdk_Id this is the jdk-11.0.2 directory below the program's jdk directory.
        final DirectoryPath jdkDirectory = ProgramPaths.get().programDirectory.jdkDirectory.directoryPathOf(usedJdk.toString());
        return IoIterable.of(Stream.of("conf", "lib")
                                   .map(dir -> jdkDirectory.directoryPathOf(dir).directoryPathOf("security"))
                                   .filter(DirectoryPath::exists));
    }

    // Certificates are compared, not aliases, so a certificate of the default trust store under another alias
    // is not taken over. Nothing is written when no certificate was added.
    void saveCustomCertificates()
        throws IOException
    {
        try
        {
            final KeyStore defaultCertificates = load(defaultTrustStore);
            final KeyStore jdkCertificates = load(jdkTrustStore);
            final KeyStore customCertificates = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null initializes an empty store, which must happen before entries can
            // be set.
            customCertificates.load(null, null);

            for (final String alias : Collections.list(jdkCertificates.aliases()))
            {
                final Certificate certificate = jdkCertificates.getCertificate(alias);
                // An alias without a certificate is skipped.
                if (certificate != null && defaultCertificates.getCertificateAlias(certificate) == null)
                {
                    logger.debug(String.format("Applied added certificate '%s'", alias));
                    customCertificates.setCertificateEntry(alias, certificate);
                }
            }
            // When nothing was added, an existing custom trust store stays untouched.
            if (customCertificates.size() == 0)
                return;

            // Writes cacerts in the jdk directory, replacing any earlier file there, with the
            // password the trust stores are read with.
            final FilePath customTrustStore = ProgramPaths.get().programDirectory.jdkDirectory.filePathOf(TRUST_STORE_FILE);
            try (final OutputStream outputStream = Files.newOutputStream(JdkFileBridge.toJdkPath(customTrustStore)))
            {
                customCertificates.store(outputStream, TRUST_STORE_PASSWORD);
            }
        }
        catch (GeneralSecurityException e)
        {
            // Security errors are rethrown as IOException, so callers handle one failure type.
            throw new IOException("Could not compare the certificates of " + jdkTrustStore, e);
        }
    }

    static void deleteDefaultTrustStore(
        @NotNull final JdkId usedJdk)
        throws IOException
    {
        // A missing file is no error.
        getTrustStoreFile(usedJdk).deleteIfExists();
    }

    /**
     * For SW_MGR_3_Jdk_Id the name is "jdk-11.0.2_", then the OS display name, then ".cacerts", in
     * the program directory.
     */
    @NotNull private static FilePath getTrustStoreFile(
        @NotNull final JdkId usedJdk)
    {
        // Named like the default security file of SecurityAlgorithmsLegacyHandler, ending in ".cacerts".
        return ProgramPaths.get().programDirectory.path
                .filePathOf(usedJdk + "_" + UpdateProgramHelper.osDisplayName(OperatingSystem.get()) + ".cacerts");
    }

    @NotNull private static KeyStore load(
        @NotNull final FilePath trustStore)
        throws IOException, GeneralSecurityException
    {
        // This overload of getInstance detects the store type from the file.
        return KeyStore.getInstance(JdkFileBridge.toJdkPath(trustStore).toFile(), TRUST_STORE_PASSWORD);
    }
}
