package com.calnolio.lnswmgr_update.cleanup;

import com.calnolio.file.DirectoryPath;
import com.calnolio.program.ProgramPaths;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;

/**
 * Deletes the resources of the program directory that no program descriptor names.
 */
public final class CleanupProgramDirTask extends ProgramResourceCleaner {

    /**
     * Name of the security file in the security directories of a JDK.
     */
    public static final String SECURITY_FILE = "java.security";

    /**
     * Instances are created only by deleteUnusedResources.
     */
    private CleanupProgramDirTask() {
    }

    public static void deleteUnusedResources() throws IOException {
        LogManager.getLogger().trace("deleting unused resources of the program directory");
        // Unlike the data directory cleanup, this never consults the descriptors of the
        // newprograms directory.
        new CleanupProgramDirTask().deleteResourcesNotNamedBy(CleanupUtils.collectAllProgramDescriptors());
    }

    @Override
    DirectoryPath getProgramDirectory() {
        return ProgramPaths.get().programDirectory.resourceDirectory;
    }
}
