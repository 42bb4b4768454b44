package com.calnolio.lnswmgr_update._internal;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.list.IList;
import com.calnolio.file.DirectoryPath;
import com.calnolio.program.ProgramPaths;

/**
 * On macOS, the main launcher is replaced by files inside CalnoLio.app, and the console and
 * software manager launchers are moved into a MacOS directory two levels above their Unix
 * location.
 */
public class MacOSExecutablePatcher extends UnixExecutablePatcher
{
    private static final String RESOURCES_DIR_NAME = "Resources";
    private static final String INFO_PLIST_NAME = "Info.plist";
    private static final String ICON_FILE_NAME = "CalnoLio.icns";

    /**
     * These paths are resolved once, when the class is initialized, from ProgramPaths.
     */
    private static final DirectoryPath contentsDirectory = ProgramPaths.get().programDirectory
        .binDirectory.directoryPathOf("CalnoLio.app").directoryPathOf("Contents");
    private static final DirectoryPath programParentDirectory = ProgramPaths.get().programDirectory
        .path.parent();
    /**
     * Each entry pairs the name of the downloaded file with its install location. The software
     * manager icon is downloaded under a different name but installed as CalnoLio.icns.
     */
    private static final IList<PatchableFile> patchableFiles = IList.<PatchableFile>of
    (
        // Main Application
        new PatchableFile
        (
            "CalnoLio",
            contentsDirectory
                .directoryPathOf("MacOS")
                .filePathOf("CalnoLio")
        ),
        new PatchableFile
        (
            "CalnoLio.plist",
            contentsDirectory
                .filePathOf(INFO_PLIST_NAME)
        ),
        // Software Manager
        new PatchableFile
        (
            "CalnoLioSoftwareManager.plist",
            programParentDirectory
                .filePathOf(INFO_PLIST_NAME)
        ),
        // Icons
        new PatchableFile
        (
            ICON_FILE_NAME, 
            contentsDirectory
                .directoryPathOf(RESOURCES_DIR_NAME)
                .filePathOf(ICON_FILE_NAME)
        ),
        new PatchableFile
        (
            "CalnoLioSoftwareManager.icns",
            programParentDirectory
                .directoryPathOf(RESOURCES_DIR_NAME)
                .filePathOf(ICON_FILE_NAME)
        ),
        new PatchableFile
        (
            "splashscreen.png", 
            programParentDirectory
                .directoryPathOf(RESOURCES_DIR_NAME)
                .filePathOf("splashscreen.png")
        )
    );


    @Override
    protected ObjectIterable<PatchableFile> getFilesToPatch()
    {
        // The plain "CalnoLio" Unix entry is removed because the app bundle entry in patchableFiles
        // covers it.
        return super.getFilesToPatch()
            .filter(s -> !s.patchedName.equals("CalnoLio"))
            .map(s -> 
            {
                if(s.patchedName.equals("CalnoLioSoftwareManager") || s.patchedName.equals("CalnoLioConsole"))
                {
                    return new PatchableFile
                    (
                        s.patchedName,
                        s.target
                        .parent()
                        .parent() // These are outside of the CalnoLio.app directory structure
                        .directoryPathOf("MacOS")
                        .filePathOf(s.patchedName)
                    );
                }
                else
                {
                    return s;
                }
            })
            .followedBy(patchableFiles);
    }
}
