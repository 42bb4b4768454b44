/*
 * Static helpers that build file and directory names for the software manager: cleaned directory
 * names, descriptor file names, the manager's install, config and temp folders, the new-programs
 * folder, and a native-libraries name taken from a jar path. The config and temp getters create
 * their folder and throw IOException if that fails. The install-dir getter only computes a path.
 */
package com.calnolio.lnswmgr_update.util;

import com.calnolio.file.DirectoryPath;
import com.calnolio.file.RelativeFileSystemPath;
import com.calnolio.program.ProgramDescriptor;
import com.calnolio.program.ProgramPaths;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.jetbrains.annotations.NotNull;

public final class PathsUtil {
    /**
     * Throwing here also stops instances being made through reflection.
     */
    private PathsUtil() {
        throw new UnsupportedOperationException("cannot create instance");
    }

    /**
     * makes sure, that a folder/filename makes sense, by replacing all '/'s with '' and all invalid characters via '-'.
     */
    @NotNull
    public static String makeDirectoryName(String baseName, String trailingVersion) {
        String dirName = baseName;
        // A null trailingVersion throws NullPointerException here. A blank one adds no suffix.
        if (!trailingVersion.isBlank()) {
            dirName += "-" + trailingVersion;
        }
        // Slashes are removed before the second replacement, since it would otherwise turn them
        // into '-'. Example: "my/app" with "1.0 beta" becomes "my/app-1.0 beta", then "myapp-1.0
        // beta", then "myapp-1.0-beta".
        return dirName.replaceAll("/", "")
                .replaceAll("[^a-zA-Z\\d.\\-_]", "-");
    }

    @NotNull
    public static String calcProgramDescriptorFileName(ProgramDescriptor programDescriptor) {
        return programDescriptor.programId + "-" + programDescriptor.swReleaseInfo.swReleaseId + ".ln6";
    }

    @NotNull
    public static DirectoryPath getSoftwareManagerInstallDir() {
        // Computes the ".manager" folder under the online program root without creating it.
        return ProgramPaths.get().programDataDirectory.onlineProgramRootDirectory.directoryPathOf(".manager");
    }

    @NotNull
    public static DirectoryPath getSoftwareManagerConfigDir() throws IOException {
        @NotNull final DirectoryPath path = getSoftwareManagerInstallDir().directoryPathOf("config");
        path.createIfNotExists();
        return path;
    }

    @NotNull
    public static DirectoryPath getSoftwareManagerTempDir() throws IOException {
        @NotNull final DirectoryPath path = getSoftwareManagerInstallDir().directoryPathOf("temp");
        path.createIfNotExists();
        return path;
    }

    @Deprecated
    @NotNull
    public static DirectoryPath getNewProgramsDir() throws IOException {
        return getNewProgramsDir(true);
    }

    @NotNull
    public static DirectoryPath getNewProgramsDir(final boolean create) throws IOException {
        // Built from programDataDirectory.path rather than the online program root used by
        // getSoftwareManagerInstallDir.
        @NotNull final DirectoryPath path = ProgramPaths.get().programDataDirectory.path
                .directoryPathOf(".manager")
                .directoryPathOf("newprograms");
        // With create false the path is returned whether or not it exists.
        if (!create) {
            return path;
        }
        // Existence is checked before creation so the debug message is logged only on the run that
        // creates the folder.
        if (!path.exists()) {
            LogManager.getLogger(PathsUtil.class).debug("creating newprograms dir");
        }
        path.createIfNotExists();
        return path;
    }

    public static RelativeFileSystemPath getNativeLibsDirName(RelativeFileSystemPath baseName) {
        final String fsPathAsString = baseName.toString();
        // The name is cut at the last ".jar" and everything after it is dropped, so "lib/foo.jar"
        // gives "lib/foo". A name without ".jar" is returned unchanged.
        final int jarSuffixIdx = fsPathAsString.lastIndexOf(".jar");
        if (jarSuffixIdx < 0) {
            return baseName;
        }
        return RelativeFileSystemPath.of(fsPathAsString.substring(0, jarSuffixIdx));
    }
}
