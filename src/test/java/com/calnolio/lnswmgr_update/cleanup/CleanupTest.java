/*
 * Covers the cleanup of programs waiting in the new-programs folder and of resources that no
 * program descriptor names. Each test works under a fresh temporary root set through
 * useDirectories, and naming builds a demo descriptor whose resources are just the given relative
 * paths for this platform, so a test states exactly which files a descriptor claims.
 */
package com.calnolio.lnswmgr_update.cleanup;

import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.lnswmgr_update.TestSupport.Descriptor;
import com.calnolio.lnswmgr_update.util.PathsUtil;

import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.calnolio.lnswmgr_update.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

class CleanupTest {
    @TempDir
    Path root;

    @BeforeEach
    void setUp() throws Exception {
        useDirectories(root);
    }

    private static Descriptor naming(String... relativePaths) {
        Descriptor descriptor = new Descriptor("demo", "jdk-17.0.8", "1+1");
        for (String relativePath : relativePaths) {
            descriptor.resource(relativePath, bytes(relativePath), THIS_OS, null);
        }
        return descriptor;
    }

    private static FilePath filePath(Path file) {
        return JdkFileBridge.toYdkFilePath(file.toUri());
    }

    @Test
    void addsDescriptorsToNewProgramsAndDeletesTheirFolders() throws Exception {
        FilePath descriptor = filePath(naming().writeTo(root.resolve("demo.ln6")));
        // A target name without the ending gets .ln6 added and one with it is kept, as the
        // filePathOf checks show; adding the same id and name twice fails with
        // FileAlreadyExistsException.
        DirectoryPath first = CleanupUtils.addProgramDescriptorToNewPrograms("first", descriptor, "demo");
        DirectoryPath second = CleanupUtils.addProgramDescriptorToNewPrograms("second", descriptor, "demo.ln6");
        DirectoryPath newPrograms = PathsUtil.getNewProgramsDir(false);

        assertTrue(first.filePathOf("demo.ln6").exists());
        assertTrue(second.filePathOf("demo.ln6").exists());
        assertThrows(FileAlreadyExistsException.class, () -> CleanupUtils.addProgramDescriptorToNewPrograms("first", descriptor, "demo"));
        // Deletion rejects the new-programs folder itself and any folder outside it; only a
        // program's own folder is accepted.
        assertThrows(IllegalArgumentException.class, () -> CleanupUtils.deleteNewProgramsDir(newPrograms));
        assertThrows(IllegalArgumentException.class, () -> CleanupUtils.deleteNewProgramsDir(DirectoryPath.of(root.toString())));

        // The new-programs folder outlives the deletion of first because second remains, and goes
        // away with the last program folder.
        CleanupUtils.deleteNewProgramsDir(first);
        assertFalse(first.exists());
        assertTrue(newPrograms.exists());
        CleanupUtils.deleteNewProgramsDir(second);
        assertFalse(newPrograms.exists());
    }

    @Test
    void deletesTheResourcesAndNativeLibraryFoldersThatNoDescriptorNames() throws Exception {
        // Both resource folders get the same files, so each cleanup task is checked against the
        // same lists.
        List<Path> resourceDirectories = List.of(path(paths().programDirectory.resourceDirectory),
                path(paths().programDataDirectory.resourceDirectory));
        for (Path resources : resourceDirectories) {
            for (String file : List.of("online.jar", "offline.jar", "waiting.jar", "unversioned.jar", "unused.jar", "$new123",
                    "nativelibs/lib/tool/libtool.so", "nativelibs/online/libonline.so", "nativelibs/unused/libunused.so")) {
                write(resources.resolve(file), bytes(file));
            }
        }
        Path online = path(paths().programDataDirectory.onlineProgramRootDirectory);
        Path offline = path(paths().programDataDirectory.offlineProgramRootDirectory);
        // lib/tool.jar is named but never written; its native folder nativelibs/lib/tool must
        // still survive, as nativelibs/online does for online.jar.
        naming("online.jar", "lib/tool.jar").writeTo(online.resolve("demo/demo-1+0.ln6"));
        naming("offline.jar").writeTo(offline.resolve("tools/2+0/tools.ln6"));
        // A descriptor under a latest folder is not counted, so unversioned.jar is deleted
        // although it is named.
        naming("unversioned.jar").writeTo(offline.resolve("tools/latest/tools.ln6"));
        // waiting.jar is named only by a descriptor waiting in the new-programs folder.
        CleanupUtils.addProgramDescriptorToNewPrograms("waiting", filePath(naming("waiting.jar").writeTo(root.resolve("w.ln6"))), "waiting");

        CleanupProgramDirTask.deleteUnusedResources();
        CleanupProgramDataTask.deleteUnusedResources(true);

        for (Path resources : resourceDirectories) {
            // $new123 is named by no descriptor, yet it is kept in both folders.
            for (String kept : List.of("online.jar", "offline.jar", "$new123", "nativelibs/lib/tool/libtool.so", "nativelibs/online")) {
                assertTrue(Files.exists(resources.resolve(kept)), kept);
            }
            for (String deleted : List.of("unversioned.jar", "unused.jar", "nativelibs/unused")) {
                assertFalse(Files.exists(resources.resolve(deleted)), deleted);
            }
        }
        // The program-folder cleanup removes waiting.jar, the program-data cleanup keeps it when
        // passed true, and passing false then removes it too.
        assertFalse(Files.exists(resourceDirectories.get(0).resolve("waiting.jar")));
        assertTrue(Files.exists(resourceDirectories.get(1).resolve("waiting.jar")));

        CleanupProgramDataTask.deleteUnusedResources(false);
        assertFalse(Files.exists(resourceDirectories.get(1).resolve("waiting.jar")));
    }
}
