/*
 * Maps each Windows executable name to its directory, using the same layout as the Unix table.
 * patchFile first moves an existing target into the graveyard, then moves the downloaded file into
 * place. If that second move fails, the old file is moved back before the error is rethrown. No
 * file attributes are copied on this platform.
 */
package com.calnolio.lnswmgr_update._internal;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.file.ShallOverwriteFileCallback;
import com.calnolio.lnswmgr_update.ExecutablePatcher;
import com.calnolio.program.ProgramPaths;

import java.io.IOException;

/**
 * Handles overwriting of :
 * <ul>
 *     <li>Windows executable files (*.exe)</li>
 * </ul>
 */
public final class WindowsExecutablePatcher extends ExecutablePatcher {
    private static final IMap<String, DirectoryPath> patchDirectories = IMap.ofAll(
            ObjectIterable.of(
                    RMap.Entry.of("CalnoLio.exe", ProgramPaths.get().programDirectory.binDirectory),
                    RMap.Entry.of("CalnoLioAdmin.exe", ProgramPaths.get().programDirectory.binDirectory),
                    RMap.Entry.of("CalnoLioKickStart.exe", ProgramPaths.get().programDirectory.binDirectory),
                    RMap.Entry.of("CalnoLioConsole.exe", ProgramPaths.get().programDirectory.path),
                    RMap.Entry.of("CalnoLioSoftwareManager.exe", ProgramPaths.get().programDirectory.path)
            )
    );

    @Override
    protected ObjectIterable<PatchableFile> getFilesToPatch() {
        return patchDirectories.map(p -> new PatchableFile(p.key(), p.value().filePathOf(p.key())));
    }

    @Override
    protected void patchFile(FilePath source, FilePath target, DirectoryPath graveyard) throws IOException {
        FilePath copyTarget = null;
        // When no file exists yet, copyTarget stays null and a failed install has nothing to
        // restore.
        if(target.exists())
        {
            copyTarget = createGraveyardFilePath(graveyard, target.name());
            target.moveTo(copyTarget, ShallOverwriteFileCallback.THROW_IO_EXCEPTION);
        }
        try
        {
            source.moveTo(target, ShallOverwriteFileCallback.THROW_IO_EXCEPTION);
        }
        catch(IOException e)
        {
            try
            {
                if (copyTarget != null)
                {
                    // OVERWRITE is used so that anything left at the target by the failed move is
                    // replaced by the saved file.
                    copyTarget.moveTo(target, ShallOverwriteFileCallback.OVERWRITE);
                }
            }
            catch (IOException secondException)
            {
                // If restoring fails, this second exception propagates and the original one from
                // the install is lost.
                throw secondException;
            }
            // After a successful restore, the caller still sees the original failure.
            throw e;
        }
    }

    /**
     * Left empty because no attributes are carried over on Windows.
     */
    @Override
    protected void copyFileAttributes(FilePath source, FilePath dest) {
    }
}
