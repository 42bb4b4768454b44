/*
 * Stand-in for the maker's module com.calnolio.program: one file of a program, as its descriptor
 * names it. A resource without an operating system or cpu architecture applies to all of them.
 */
package com.calnolio.program;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.crypto.Sha256;
import com.calnolio.base.misc.CpuArchitecture;
import com.calnolio.base.misc.OperatingSystem;
import com.calnolio.file.FilePath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.file.RelativeFileSystemPath;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public final class ProgramResource {
    public final RelativeFileSystemPath relativePath;
    public final long length;
    public final Sha256 checksum;
    public final IList<NativeLibrary> nativeLibraries;
    public final boolean extractNativeLibraries;
    private final OperatingSystem operatingSystem;
    private final CpuArchitecture cpuArchitecture;

    ProgramResource(RelativeFileSystemPath relativePath, long length, Sha256 checksum, IList<NativeLibrary> nativeLibraries,
                    OperatingSystem operatingSystem, CpuArchitecture cpuArchitecture) {
        this.relativePath = relativePath;
        this.length = length;
        this.checksum = checksum;
        this.nativeLibraries = nativeLibraries;
        this.extractNativeLibraries = nativeLibraries.iterator().hasNext();
        this.operatingSystem = operatingSystem;
        this.cpuArchitecture = cpuArchitecture;
    }

    public boolean isApplicableFor(OperatingSystem operatingSystem) {
        return this.operatingSystem == null || this.operatingSystem == operatingSystem;
    }

    public boolean isApplicableFor(CpuArchitecture cpuArchitecture) {
        return this.cpuArchitecture == null || this.cpuArchitecture == cpuArchitecture;
    }

    /**
     * Opens a resource file, such as an update resource, for reading.
     */
    public static InputStream read(FilePath file, String name, int bufferSize, ResourceVerifierLookup verifierLookup)
            throws IOException {
        return new BufferedInputStream(Files.newInputStream(JdkFileBridge.toJdkPath(file)), bufferSize);
    }
}
