/*
 * Stand-in for the maker's module com.calnolio.program: a program descriptor, read from a
 * properties file ending in ".ln6":
 *
 *   programId=demo
 *   swReleaseId=1+0
 *   programType=ONLINE                  (or OFFLINE)
 *   jdkId=jdk-17.0.8
 *   minSoftwareManagerSwReleaseId=3+2
 *   downloadLocations=                  (optional: CDN hosts, comma separated)
 *   resource.0.path=lib/app.jar
 *   resource.0.length=1234
 *   resource.0.sha256=<64 hex digits>
 *   resource.0.os=LINUX                 (optional: WINDOWS, LINUX or MAC_OS)
 *   resource.0.arch=X86_64              (optional: X86_64 or ARM)
 *   resource.0.nativeLibraries=a.so,b.so (optional: libraries inside the jar, extracted)
 *
 * Resources are numbered from 0 without gaps.
 */
package com.calnolio.program;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.crypto.Sha256;
import com.calnolio.base.misc.CpuArchitecture;
import com.calnolio.base.misc.OperatingSystem;
import com.calnolio.file.FilePath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.file.RelativeFileSystemPath;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;

public final class ProgramDescriptor {
    public final String programId;
    public final SwReleaseInfo swReleaseInfo;
    public final ProgramType programType;
    public final JdkId jdkId;
    public final SwReleaseId minSoftwareManagerSwReleaseId;
    public final IList<String> downloadLocations;
    public final IList<ProgramResource> programResources;

    private ProgramDescriptor(Properties properties, FilePath file) throws IOException {
        this.programId = required(properties, "programId", file);
        this.swReleaseInfo = new SwReleaseInfo(SwReleaseId.of(required(properties, "swReleaseId", file)));
        this.programType = ProgramType.valueOf(required(properties, "programType", file));
        this.jdkId = JdkId.of(required(properties, "jdkId", file));
        this.minSoftwareManagerSwReleaseId = SwReleaseId.of(required(properties, "minSoftwareManagerSwReleaseId", file));
        this.downloadLocations = list(properties.getProperty("downloadLocations", ""), Function.identity());
        List<ProgramResource> resources = new ArrayList<>();
        for (int i = 0; properties.containsKey("resource." + i + ".path"); i++) {
            String prefix = "resource." + i + ".";
            String os = properties.getProperty(prefix + "os");
            String arch = properties.getProperty(prefix + "arch");
            resources.add(new ProgramResource(
                    RelativeFileSystemPath.of(properties.getProperty(prefix + "path")),
                    Long.parseLong(required(properties, prefix + "length", file)),
                    Sha256.ofHex(required(properties, prefix + "sha256", file)),
                    list(properties.getProperty(prefix + "nativeLibraries", ""),
                            path -> new NativeLibrary(RelativeFileSystemPath.of(path))),
                    os == null ? null : OperatingSystem.valueOf(os),
                    arch == null ? null : CpuArchitecture.valueOf(arch)));
        }
        this.programResources = resources.stream().collect(IList.collector());
    }

    /**
     * Reads a descriptor; a missing key or a malformed value fails with an IOException.
     */
    public static ProgramDescriptor read(FilePath file, ResourceVerifierLookup verifierLookup) throws IOException {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(JdkFileBridge.toJdkPath(file))) {
            properties.load(input);
        }
        try {
            return new ProgramDescriptor(properties, file);
        } catch (IllegalArgumentException e) {
            throw new IOException("malformed program descriptor " + file + ": " + e.getMessage(), e);
        }
    }

    private static String required(Properties properties, String key, FilePath file) throws IOException {
        String value = properties.getProperty(key);
        if (value == null) {
            throw new IOException("program descriptor " + file + " lacks " + key);
        }
        return value.trim();
    }

    private static <T> IList<T> list(String commaSeparated, Function<String, T> element) {
        return Arrays.stream(commaSeparated.split(",")).map(String::trim).filter(s -> !s.isEmpty()).map(element)
                .collect(IList.collector());
    }

    public static final class SwReleaseInfo {
        public final SwReleaseId swReleaseId;

        private SwReleaseInfo(SwReleaseId swReleaseId) {
            this.swReleaseId = swReleaseId;
        }
    }
}
