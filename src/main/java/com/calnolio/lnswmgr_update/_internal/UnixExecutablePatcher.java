/*
 * Maps each Unix executable name to the directory that holds it and derives the patch targets from
 * that table. Each target path is the entry's directory joined with its name. patchFile moves the
 * downloaded file straight over the target, and copyFileAttributes carries POSIX permissions from
 * source to destination where the file system supports them.
 */
package com.calnolio.lnswmgr_update._internal;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.file.ShallOverwriteFileCallback;
import com.calnolio.lnswmgr_update.ExecutablePatcher;
import com.calnolio.program.ProgramPaths;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

/**
 * Handles overwriting of :
 * <ul>
 *     <li>Linux and macos executable files</li>
 * </ul>
 */
public class UnixExecutablePatcher extends ExecutablePatcher {
    /**
     * Three executables sit in the bin directory and two in the program directory itself; the key
     * is both the downloaded name and the file name inside that directory.
     */
    private static final IMap<String, DirectoryPath> patchDirectories = IMap.ofAll(
            ObjectIterable.of(
                    RMap.Entry.of("CalnoLio", ProgramPaths.get().programDirectory.binDirectory),
                    RMap.Entry.of("CalnoLioAdmin", ProgramPaths.get().programDirectory.binDirectory),
                    RMap.Entry.of("CalnoLioKickStart", ProgramPaths.get().programDirectory.binDirectory),
                    RMap.Entry.of("CalnoLioConsole", ProgramPaths.get().programDirectory.path),
                    RMap.Entry.of("CalnoLioSoftwareManager", ProgramPaths.get().programDirectory.path)
            )
    );

    @Override
    protected ObjectIterable<PatchableFile> getFilesToPatch() {
        return patchDirectories.map(p -> new PatchableFile(p.key(), p.value().filePathOf(p.key())));
    }

    @Override
    protected void patchFile(FilePath source, FilePath target, DirectoryPath graveyard) throws IOException {
        // The graveyard is not used here, and no backup of the old file is kept. The OVERWRITE
        // callback replaces an existing target in one move.
        source.moveTo(target, ShallOverwriteFileCallback.OVERWRITE);
    }

    @Override
    protected void copyFileAttributes(FilePath source, FilePath dest) throws IOException {
        FileSystem fileSystem = JdkFileBridge.toJdkPath(source).getFileSystem();
        // On a file system without the posix attribute view, nothing is copied and no error is
        // raised.
        if (fileSystem.supportedFileAttributeViews().contains("posix")) {
            Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(JdkFileBridge.toJdkPath(source));
            Files.setPosixFilePermissions(JdkFileBridge.toJdkPath(dest), permissions);
        }
    }
}
