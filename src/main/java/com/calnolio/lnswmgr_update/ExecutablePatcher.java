package com.calnolio.lnswmgr_update;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.io.sugar.IoIterable;
import com.calnolio.base.misc.OperatingSystem;
import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.file.FileSystemPath;
import com.calnolio.lnswmgr_update._internal.MacOSExecutablePatcher;
import com.calnolio.lnswmgr_update._internal.UnixExecutablePatcher;
import com.calnolio.lnswmgr_update._internal.WindowsExecutablePatcher;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ExecutablePatcher {

    protected static final String PATCHED_FILE_SUFFIX = ".new";
    private final static String GRAVEYARD_FILE_SUFFIX = ".old";

    protected static final Logger LOGGER = LogManager.getLogger("Executable Patcher");

    /// Creates a concrete patcher implementation for the OS we are running on. If the OS we are on is not chosen
    /// here, implement the corresponding executable patcher.
    public static ExecutablePatcher create() {
        switch (OperatingSystem.get()) {
            case LINUX:
                return new UnixExecutablePatcher();
            case WINDOWS:
                return new WindowsExecutablePatcher();
            case MAC_OS:
                return new MacOSExecutablePatcher();
            // ExecutablePatchers must be implemented for all supported OSes
            default:
                throw new ShouldNeverHappenException();
        }
    }

    public boolean isPatchAvailable(final DirectoryPath patchDirectory) {
        // Compares names with the ".new" suffix added, since that is how patches are named in the
        // patch directory.
        ISet<String> filesToBePatched = ISet.ofAll(getFilesToPatch().map(patchableFile -> patchableFile.patchedName + PATCHED_FILE_SUFFIX));
        try (var patchChildren = patchDirectory.children()) {
            return patchChildren.anyMatch(path -> filesToBePatched.contains(path.name()));
        } catch (IOException e) {
            LOGGER.error("Failed to determine if patch is available, assuming no.", e);
        }
        return false;
    }

    protected abstract ObjectIterable<PatchableFile> getFilesToPatch();

    protected abstract void patchFile(FilePath patchedFile, FilePath target, DirectoryPath targetDirectory) throws IOException;

    /// Implementations should copy all file permission relevant information from `source` to `dest`
    protected abstract void copyFileAttributes (FilePath source, FilePath dest) throws IOException;

    /// Patches all files with their new counterparts in the patch folder
    void applyAvailablePatches(final DirectoryPath patchDirectory, final DirectoryPath targetDirectory) throws IOException {
        for (PatchableFile patchableFile : getFilesToPatch()) {
            FilePath patchedFile = patchDirectory.filePathOf(patchableFile.patchedName + PATCHED_FILE_SUFFIX);

            if (!patchedFile.exists()) {
                continue;
            }

            try {
                // The existing target's permissions go onto the new file first, so patching keeps
                // them.
                if (patchableFile.target.exists()) {
                    copyFileAttributes(patchableFile.target, patchedFile);
                }

                patchFile(patchedFile, patchableFile.target, targetDirectory);

                LOGGER.info("Successfully patched file: " + patchableFile.target);
            } catch (IOException e) {
                LOGGER.error("Failed to patch file: " + patchableFile.target + ", skipping.", e);
            }
        }

        // Every ".old" file in the target directory is deleted, including ones left by earlier
        // runs.
        try (IoIterable<FilePath> graveyardContents = targetDirectory.children()
                .filter(pathInDirectory -> pathInDirectory.name().endsWith(GRAVEYARD_FILE_SUFFIX))
                .map(FileSystemPath::toExistingFilePath)) {

            graveyardContents.forEach(filePath -> {
                try {
                    filePath.delete();
                } catch (IOException e) {
                    LOGGER.info("Failed to delete old file " + filePath.name() + ", skipping.", e);
                }
            });
        }
    }

    protected FilePath createGraveyardFilePath(final DirectoryPath targetDirectory, final String filename) throws IOException {
        // createTempFile yields a unique name; the file itself is removed so an implementation can
        // move the old target there.
        final FilePath fileInGraveyard = targetDirectory.createTempFile(filename, GRAVEYARD_FILE_SUFFIX);
        // only the unique path is wanted, so the file just created is removed again
        fileInGraveyard.deleteIfExists();
        return fileInGraveyard;
    }

    protected static class PatchableFile {
        // the name of the file when patched (should be the same as the target besides ".new", so just omit it)
        public final String patchedName;
        public final FilePath target;

        public PatchableFile(final String patchedName, final FilePath target) {
            this.patchedName = patchedName;
            this.target = target;
        }
    }
}
