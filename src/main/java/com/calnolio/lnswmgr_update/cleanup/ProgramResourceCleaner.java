/*
 * Finds and deletes resource files and native library directories inside a program directory that
 * each subclass supplies through getProgramDirectory. Resource files are the plain files directly
 * in that directory whose names do not start with "$". Native library directories are the direct
 * subdirectories of its "nativelibs" folder. deleteResourcesNotNamedBy builds the set of paths
 * that the given descriptors use, collects what is on disk and deletes the rest. Individual
 * deletion failures are logged at trace level and skipped, so one failure does not stop the
 * others.
 */
package com.calnolio.lnswmgr_update.cleanup;

import com.calnolio.base.io.sugar.IoIterable;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.file.FileSystemPath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.lnswmgr_update.util.PathsUtil;
import com.calnolio.program.ProgramDescriptor;
import com.calnolio.program.ProgramResource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;

/**
 * Collects and deletes the resource files and native library directories of a program directory.
 */
abstract class ProgramResourceCleaner {

    final String nativeLibsDirName = "nativelibs";

    final Set<FilePath> collectProgramResources() throws IOException {
        LogManager.getLogger().trace("collecting program resources");
        DirectoryPath programDirectory = getProgramDirectory();
        try (IoIterable<FileSystemPath> snapshotContent = programDirectory.children()) {
            // Only direct children are examined, so files in subdirectories are never collected.
            // Names starting with "$" are excluded and are therefore never deleted.
            return snapshotContent.filter(FileSystemPath::isExistingFile).map(FileSystemPath::toExistingFilePath)
                    .filter(f -> !f.name().startsWith("$")).collect(Collectors.toSet());
        } catch (UncheckedIOException ue) {
            // Errors raised while iterating arrive wrapped in UncheckedIOException and are
            // unwrapped so that callers get the declared IOException.
            throw ue.getCause();
        }
    }

    final Set<DirectoryPath> collectNativeLibDirectories() throws IOException {
        LogManager.getLogger().trace("collecting native libs resources");
        DirectoryPath nativeLibsDir = getProgramDirectory().directoryPathOf(nativeLibsDirName);
        // Without a nativelibs folder there is nothing to collect, and the empty set means nothing
        // gets deleted.
        if (!nativeLibsDir.exists()) {
            return Collections.emptySet();
        }
        try (IoIterable<FileSystemPath> snapshotContent = nativeLibsDir.children()) {
            return snapshotContent.filter(FileSystemPath::isExistingDirectory).map(FileSystemPath::toExistingDirectoryPath).collect(Collectors.toSet());
        } catch (UncheckedIOException ue) {
            throw ue.getCause();
        }
    }

    final void deleteProgramResources(Set<FilePath> filesToDelete) {
        for (FilePath file : filesToDelete) {
            try {
                // Files that have already vanished are not treated as failures.
                file.deleteIfExists();
                LogManager.getLogger().trace(String.format("deleted program resource: %s", file));
            } catch (IOException e) {
                LogManager.getLogger().trace(String.format("could not delete program resource: %s", file));
            }
        }
    }

    final void deleteNativeLibDirectories(Set<DirectoryPath> dirsToDelete) {
        for (DirectoryPath dir : dirsToDelete) {
            try {
                // No files to keep are passed, so the directory and everything under it are
                // removed.
                CleanupUtils.deleteDirectoryExcept(dir);
                LogManager.getLogger().trace(String.format("deleted native lib: %s", dir));
            } catch (IOException e) {
                LogManager.getLogger().trace(String.format("could not delete native lib: %s", dir));
            }
        }
    }

    /**
     * Deletes the collected resources and native library directories that none of the descriptors
     * names. A native library directory is kept while a named one lies in it.
     */
    final void deleteResourcesNotNamedBy(List<ProgramDescriptor> descriptors) throws IOException {
        DirectoryPath programDirectory = getProgramDirectory();
        Set<FilePath> usedResources = new HashSet<>();
        Set<Path> usedNativeLibDirs = new HashSet<>();
        for (ProgramDescriptor descriptor : descriptors) {
            for (ProgramResource resource : descriptor.programResources) {
                // Unused files are found by comparing these FilePath values with the ones
                // collectProgramResources returns, so both must produce equal objects for the same
                // file.
                usedResources.add(programDirectory.filePathOf(resource.relativePath));
                // The name of each native library directory comes from
                // PathsUtil.getNativeLibsDirName applied to the resource's relative path. It is
                // stored as a JDK Path for the prefix test below.
                usedNativeLibDirs.add(JdkFileBridge.toJdkPath(programDirectory.directoryPathOf(nativeLibsDirName)
                        .directoryPathOf(PathsUtil.getNativeLibsDirName(resource.relativePath))));
            }
        }
        // With an empty descriptor list both used sets are empty, so every collected resource and
        // native library directory is deleted.
        deleteProgramResources(collectProgramResources().stream()
                .filter(file -> !usedResources.contains(file)).collect(Collectors.toSet()));
        deleteNativeLibDirectories(collectNativeLibDirectories().stream()
                .filter(dir -> usedNativeLibDirs.stream().noneMatch(used -> used.startsWith(JdkFileBridge.toJdkPath(dir))))
                .collect(Collectors.toSet()));
    }

    // directory whose resources are collected and deleted
    abstract DirectoryPath getProgramDirectory();
}
