/*
 * Decides whether the software manager or a JDK needs updating by comparing release ids. The
 * running id comes from a system property. It defaults to "1+1", and that default is written back.
 * The highest installed id comes from dot-prefixed folders in the program directory whose
 * remainder is a valid SwReleaseId, falling back to the running id. An offered id above the
 * highest installed means an update is needed. A running id below it means a newer manager is
 * already installed.
 */
package com.calnolio.lnswmgr_update.util;

import com.calnolio.base.io.sugar.IoIterable;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FileSystemPath;
import com.calnolio.program.JdkId;
import com.calnolio.program.ProgramPaths;
import com.calnolio.program.SwReleaseId;

import java.io.IOException;
import java.util.Comparator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class UpdateUtil {
    private static final Logger logger = LogManager.getLogger();

    public static final String SW_RELEASE_ID_SYSTEM_PROPERTY = "calnolio.swMgrReleaseID";
    public static final String RELEASE_LABEL_SYSTEM_PROPERTY = "calnolio.releaseLabel";

    @NotNull
    public static SwReleaseId getCurrentVersion() {
        String currentVersion = System.getProperty(SW_RELEASE_ID_SYSTEM_PROPERTY);
        if(currentVersion == null){
            currentVersion = "1+1"; //default release id if the property is unset
            // Storing the default means later reads of the property see the same id.
            System.setProperty(SW_RELEASE_ID_SYSTEM_PROPERTY, currentVersion);
        }

        return SwReleaseId.of(currentVersion);
    }

    @NotNull
    public static String getCurrentReleaseLabel() {
        return System.getProperty(RELEASE_LABEL_SYSTEM_PROPERTY, "Examplesoft.Software Manager");
    }

    public static boolean isLnSwMgrUpdateNeeded(SwReleaseId updateSwReleaseId) {
        // Only a strictly higher id triggers an update. An id equal to the installed one returns
        // false.
        return updateSwReleaseId.compareTo(getHighestSwmVersion()) > 0;
    }

    public static boolean isJDKUpdateNeeded(JdkId jdkId) throws IOException {
        //path to jdk
        final DirectoryPath jdkPath = ProgramPaths.get().programDirectory.jdkDirectory.directoryPathOf(jdkId.toString());
        // Only the existence of a folder named after jdkId is checked, not its contents.
        return !jdkPath.exists();
    }

    public static boolean isAfterSoftwareManagerUpdate() {
        // True when an installed folder carries a higher id than the running process, which means
        // this process is older than the installed manager.
        return getCurrentVersion().compareTo(getHighestSwmVersion()) < 0;
    }

    /**
     * Uses the current version as fallback.
     */
    @NotNull
    private static SwReleaseId getHighestSwmVersion() {
        // The try-with-resources closes the directory listing. For example, a folder ".abc" counts
        // only if "abc" is a valid SwReleaseId.
        try (final IoIterable<FileSystemPath> children = ProgramPaths.get().programDirectory.path.children()) {
            //search for all swMgrReleaseID folders and sort descending by SwReleaseId
            final SwReleaseId highestVersion = children
                    .filter(FileSystemPath::isExistingDirectory)
                    .map(FileSystemPath::name)
                    .filter(folderName -> folderName.startsWith("."))
                    .map(folderName -> folderName.substring(1))
                    .filter(SwReleaseId::isValid)
                    .map(SwReleaseId::of)
                    .sorted(Comparator.reverseOrder())
                    .firstOrNull();
            // Null means no folder qualified.
            if (highestVersion != null) {
                return highestVersion;
            }
            //if there is no swMgrReleaseID folder, fallback to currentVersion
            logger.warn("No SwMgrReleaseID folder found in ProgramDir. Using currentVersion instead");
            return getCurrentVersion();
        }catch (IOException e) {
            //if there happens an IOException, fallback to currentVersion
            logger.warn(String.format("Error finding highest SwMgrReleaseID: '%s'. Using currentVersion instead.", e.getMessage()), e);
            // Errors are logged and never propagate, so the callers' comparisons always get an id.
            return getCurrentVersion();
        }
    }
}
