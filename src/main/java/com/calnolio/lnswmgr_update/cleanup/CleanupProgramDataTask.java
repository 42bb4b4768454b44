package com.calnolio.lnswmgr_update.cleanup;

import com.calnolio.file.DirectoryPath;
import com.calnolio.lnswmgr_update.util.PathsUtil;
import com.calnolio.program.ProgramDescriptor;
import com.calnolio.program.ProgramPaths;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;

/**
 * Deletes the resources of the program data directory that no program descriptor names.
 */
public final class CleanupProgramDataTask extends ProgramResourceCleaner {

    /**
     * Instances are created only by deleteUnusedResources.
     */
    private CleanupProgramDataTask() {
    }

    /**
     * @param includeNewPrograms whether the descriptors of the programs being installed, which wait in the
     *                           newprograms directory, keep their resources too
     */
    public static void deleteUnusedResources(final boolean includeNewPrograms) throws IOException {
        LogManager.getLogger().trace("deleting unused resources of the program data directory");
        // The list is extended in place below, so it must be modifiable.
        List<ProgramDescriptor> descriptors = CleanupUtils.collectAllProgramDescriptors();
        if (includeNewPrograms) {
            // Without these descriptors, resources needed only by programs still waiting to be
            // installed would be deleted.
            descriptors.addAll(CleanupUtils.collectProgramDescriptors(PathsUtil.getNewProgramsDir(false)));
        }
        new CleanupProgramDataTask().deleteResourcesNotNamedBy(descriptors);
    }

    @Override
    DirectoryPath getProgramDirectory() {
        return ProgramPaths.get().programDataDirectory.resourceDirectory;
    }
}
