/*
 * Tests carrying the old JDK's changed security settings and added certificates over into custom
 * files, and removing the default copies afterwards. setUp writes default copies of java.security
 * and cacerts into the program directory, named after the JDK id and OS display name. It also
 * writes the JDK's own files in conf/security and lib/security. The JDK's files differ from the
 * defaults by one changed property, one added property and one extra certificate.
 */
package com.calnolio.lnswmgr_update;

import com.calnolio.base.misc.OperatingSystem;
import com.calnolio.program.JdkId;
import com.calnolio.singleinstance.SingleInstance;
import com.calnolio.singleinstance.SingleInstanceManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.calnolio.lnswmgr_update.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

class SecurityLegacyTest {
    private static final JdkId OLD_JDK = CertificateLegacyHandler.SW_MGR_3_Jdk_Id;
    private static final char[] PASSWORD = "changeit".toCharArray();
    /**
     * Two self-signed PEM certificates keyed by alias. trustStore parses them to fill key stores.
     */
    private static final Map<String, String> CERTIFICATES = Map.of("first", """
            -----BEGIN CERTIFICATE-----
            MIIBeDCCAR2gAwIBAgIUINnNL833GoPAE+/F/8F5QFonCgcwCgYIKoZIzj0EAwIw
            EDEOMAwGA1UEAwwFZmlyc3QwIBcNMjYxMjEyMDgxNjA4WhgPMjEyNjExMTgwODE2
            MDhaMBAxDjAMBgNVBAMMBWZpcnN0MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE
            50R6RlTuNdKtFys5zwHnfwDLFFPPvpDjMGh52n+zARGcRcA3SqC6JplwbaNNMK2V
            vztoGKIqs+/lev77Mk+kG6NTMFEwHQYDVR0OBBYEFDcZpuWyVcZXLLOL0QfNd/nW
            U4+rMB8GA1UdIwQYMBaAFDcZpuWyVcZXLLOL0QfNd/nWU4+rMA8GA1UdEwEB/wQF
            MAMBAf8wCgYIKoZIzj0EAwIDSQAwRgIhAMDDSwnuFPNQ1dB8gMtj+7V4yq41O+a/
            vLifBCjRg2oDAiEAhUlCwG0rtajecwVAkLbMmxtWkRvvJqgslrvle3I/meo=
            -----END CERTIFICATE-----
            """, "second", """
            -----BEGIN CERTIFICATE-----
            MIIBejCCAR+gAwIBAgIUGwcElMnvK3jCAn+AJ8xZbheTKF4wCgYIKoZIzj0EAwIw
            ETEPMA0GA1UEAwwGc2Vjb25kMCAXDTI2MTIxMjA4MTYwOFoYDzIxMjYxMTE4MDgx
            NjA4WjARMQ8wDQYDVQQDDAZzZWNvbmQwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNC
            AAR3AOC2GJiJfojEq6bjj4vm+sH3L53bqqNno2pTuz9MczM4QL/aNCQ79ek9jspW
            +ILwpuAqsZBqCOrSYfdSqQaWo1MwUTAdBgNVHQ4EFgQUTi+sJ372lq+oa9lQWQrx
            u1RL7cowHwYDVR0jBBgwFoAUTi+sJ372lq+oa9lQWQrxu1RL7cowDwYDVR0TAQH/
            BAUwAwEB/zAKBggqhkjOPQQDAgNJADBGAiEAoXLdytiBxB0ubi7UxAmHsCyW4Cn4
            RCUyWRcc7L4ySVsCIQCfur/Sx7aK63xXAQQ9U0DpuWbPLOM4ph4PvicnOug9Yg==
            -----END CERTIFICATE-----
            """);

    @TempDir
    Path root;
    private Path program;
    private Path defaultSecurityFile;
    private Path jdkSecurityFile;
    private Path defaultTrustStore;
    private Path jdkTrustStore;

    @BeforeEach
    void setUp() throws Exception {
        useDirectories(root);
        program = path(paths().programDirectory.path);
        // The same naming as CertificateLegacyHandler's default trust store: JDK id, underscore,
        // OS display name, then a ".security" or ".cacerts" suffix.
        String defaultCopy = OLD_JDK + "_" + UpdateProgramHelper.osDisplayName(OperatingSystem.get());
        // Default: kept=1 and changed=2. The JDK's file keeps kept=1, sets changed=3 and adds
        // added=4.
        defaultSecurityFile = write(program.resolve(defaultCopy + ".security"), bytes("calnolio.test.kept=1\ncalnolio.test.changed=2\n"));
        jdkSecurityFile = write(program.resolve("jdk/" + OLD_JDK + "/conf/security/java.security"),
                bytes("calnolio.test.kept=1\ncalnolio.test.changed=3\ncalnolio.test.added=4\n"));
        defaultTrustStore = trustStore(program.resolve(defaultCopy + ".cacerts"), "first");
        // The default holds only "first" and the JDK store holds "first" and "second", so "second"
        // is the only certificate the default lacks.
        jdkTrustStore = trustStore(program.resolve("jdk/" + OLD_JDK + "/lib/security/cacerts"), "first", "second");
    }

    /**
     * Builds an in-memory PKCS12 store from the named certificates and writes it with the
     * handler's password. Parent directories are created first.
     */
    private static Path trustStore(Path file, String... aliases) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        for (String alias : aliases) {
            InputStream pem = new ByteArrayInputStream(bytes(CERTIFICATES.get(alias)));
            store.setCertificateEntry(alias, CertificateFactory.getInstance("X.509").generateCertificate(pem));
        }
        Files.createDirectories(file.getParent());
        try (OutputStream output = Files.newOutputStream(file)) {
            store.store(output, PASSWORD);
        }
        return file;
    }

    /**
     * Loads the file as properties and returns them as a plain map of keys to values for
     * comparison.
     */
    private static Map<Object, Object> properties(Path file) throws Exception {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(file)) {
            properties.load(input);
        }
        return new HashMap<>(properties);
    }

    @Test
    void carriesChangedSettingsAndAddedCertificatesOverWithAdminRights() throws Exception {
        // Legacy handling is required here because changed differs between the default and the
        // JDK's file.
        assertTrue(SecurityAlgorithmsLegacyHandler.isSecurityFileLegacyRequired(OLD_JDK));
        // The custom file starts with a long comment line and an unrelated entry, so the assertion
        // below shows that the update replaces its whole content.
        Path customSecurityFile = write(program.resolve("jdk/java.security"), bytes("#" + "x".repeat(300) + "\nold=value\n"));
        Path update = root.resolve("update");
        // A single-instance registration for the update path is held while the handler runs.
        // finally releases it even when execute throws.
        SingleInstance waiting = SingleInstanceManager.initSingleInstance(update, Throwable::printStackTrace);
        try {
            new UpdateFromDirHandlerWithAdminPrivileges(update.toString()).execute();
        } finally {
            waiting.destroy();
        }

        // Only the changed property is carried over. The equal kept and the added property, which
        // is absent from the default, are left out.
        assertEquals(Map.of("calnolio.test.changed", "3"), properties(customSecurityFile));
        // The custom trust store in the jdk directory must hold exactly the one certificate that
        // the default lacks.
        KeyStore custom = KeyStore.getInstance(program.resolve("jdk/cacerts").toFile(), PASSWORD);
        assertEquals(List.of("second"), Collections.list(custom.aliases()));
        assertFalse(Files.exists(defaultSecurityFile));
        assertFalse(Files.exists(defaultTrustStore));

        // Applying the settings puts the carried value into the running JVM's Security properties.
        SecurityAlgorithmsLegacyHandler.applySecuritySettings();
        assertEquals("3", Security.getProperty("calnolio.test.changed"));
    }

    @Test
    void requiresNoLegacyWhenTheValuesAreEqualOrTheDefaultFileIsMissing() throws Exception {
        // The JDK's values now equal the default's, so nothing needs carrying over.
        write(jdkSecurityFile, bytes("calnolio.test.kept=1\ncalnolio.test.changed=2\n"));
        assertFalse(SecurityAlgorithmsLegacyHandler.isSecurityFileLegacyRequired(OLD_JDK));

        // The values differ again, but with the default file deleted there is nothing to compare
        // against, so no legacy is required either.
        write(jdkSecurityFile, bytes("calnolio.test.changed=3\n"));
        Files.delete(defaultSecurityFile);
        assertFalse(SecurityAlgorithmsLegacyHandler.isSecurityFileLegacyRequired(OLD_JDK));
    }

    @Test
    void savesNoTrustStoreWhenNoCertificateWasAdded() throws Exception {
        // With identical certificates in both stores, saveCustomCertificates finds nothing to add.
        Files.copy(defaultTrustStore, jdkTrustStore, java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        CertificateLegacyHandler.createForJdk(OLD_JDK).orElseThrow().saveCustomCertificates();

        assertFalse(Files.exists(program.resolve("jdk/cacerts")));
        // Once the JDK's trust store is gone, createForJdk finds no store in any security
        // directory and returns empty.
        Files.delete(jdkTrustStore);
        assertTrue(CertificateLegacyHandler.createForJdk(OLD_JDK).isEmpty());
    }
}
