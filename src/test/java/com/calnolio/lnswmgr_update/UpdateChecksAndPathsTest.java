/*
 * Checks the updater's utility rules through their public calls: how release folders in the
 * program directory decide whether a software-manager update is needed, how directory, descriptor
 * and native-library folder names are formed, when a program resource is required, how a file is
 * checked against length and checksum, and when an executable patch is present. Each test starts
 * from its own temporary root passed to useDirectories, and setUp also clears the release-id
 * system property, so no test sees folders, files or a property left by another.
 */
package com.calnolio.lnswmgr_update;

import com.calnolio.file.DirectoryPath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.file.RelativeFileSystemPath;
import com.calnolio.lnswmgr_update.util.PathsUtil;
import com.calnolio.lnswmgr_update.util.UpdateUtil;
import com.calnolio.lnswmgr_update.util.VerificationException;
import com.calnolio.lnswmgr_update.util.VerificationUtil;
import com.calnolio.program.ProgramDescriptor;
import com.calnolio.program.ProgramResource;
import com.calnolio.program.SwReleaseId;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.calnolio.lnswmgr_update.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

class UpdateChecksAndPathsTest {
    @TempDir
    Path root;

    @BeforeEach
    void setUp() throws Exception {
        useDirectories(root);
        // Cleared before each test so a release id set in this JVM cannot change the comparisons
        // below.
        System.clearProperty(UpdateUtil.SW_RELEASE_ID_SYSTEM_PROPERTY);
    }

    @Test
    void comparesReleaseIdsWithTheHighestReleaseFolderPartByPart() throws Exception {
        // Before any release folder exists, 1+2 counts as newer while 1+1 does not.
        assertTrue(UpdateUtil.isLnSwMgrUpdateNeeded(SwReleaseId.of("1+2")));
        assertFalse(UpdateUtil.isLnSwMgrUpdateNeeded(SwReleaseId.of("1+1")));
        assertFalse(UpdateUtil.isAfterSoftwareManagerUpdate());

        // Only directories named with a dot and a release id count: .latest is no release id and
        // .20+0 is a plain file, so the highest release becomes 10+1.
        Path program = path(paths().programDirectory.path);
        Files.createDirectories(program.resolve(".3+2"));
        Files.createDirectories(program.resolve(".10+1"));
        Files.createDirectories(program.resolve(".latest"));
        write(program.resolve(".20+0"), bytes("a file, not a release folder"));

        // Parts compare as numbers from the left: 9+9 loses to 10+1 on the first part although its
        // second part is larger, and 10+1 outranks 3+2 although "3" sorts after "10" as text.
        assertFalse(UpdateUtil.isLnSwMgrUpdateNeeded(SwReleaseId.of("9+9")));
        assertFalse(UpdateUtil.isLnSwMgrUpdateNeeded(SwReleaseId.of("10+1")));
        // With equal first parts the second decides, and 2 beats 1.
        assertTrue(UpdateUtil.isLnSwMgrUpdateNeeded(SwReleaseId.of("10+2")));
        assertTrue(UpdateUtil.isAfterSoftwareManagerUpdate());
    }

    @Test
    void namesDirectoriesDescriptorsAndNativeLibraryFolders() throws Exception {
        // The slash is dropped and the space becomes a dash before the version is joined on with
        // another dash; a blank version adds nothing.
        assertEquals("ab-c-1.0", PathsUtil.makeDirectoryName("a/b c", "1.0"));
        assertEquals("app", PathsUtil.makeDirectoryName("app", " "));
        // Only the .jar ending of the last segment is cut off; x.jar inside the path stays, and a
        // path without .jar comes back unchanged.
        assertEquals(RelativeFileSystemPath.of("lib/x.jar/y"), PathsUtil.getNativeLibsDirName(RelativeFileSystemPath.of("lib/x.jar/y.jar")));
        assertEquals(RelativeFileSystemPath.of("native"), PathsUtil.getNativeLibsDirName(RelativeFileSystemPath.of("native")));
        ProgramDescriptor descriptor = new Descriptor("demo", "jdk-17.0.8", "1+1").read(root.resolve("demo.ln6"));
        assertEquals("demo-1+0.ln6", PathsUtil.calcProgramDescriptorFileName(descriptor));
        // With false the new-programs folder is only named, with true it is also created.
        assertFalse(PathsUtil.getNewProgramsDir(false).exists());
        assertTrue(PathsUtil.getNewProgramsDir(true).exists());
    }

    @Test
    void checksLengthAndChecksumAndRequiresOnlyThisPlatformsResourcesOfOnlinePrograms() throws Exception {
        // One resource for this platform and one for another, in this order, so resources.get(0)
        // and get(1) below are those two.
        Path descriptorFile = new Descriptor("demo", "jdk-17.0.8", "1+1")
                .resource("app.jar", bytes("app"), THIS_OS, null).resource("app.exe", bytes("exe"), OTHER_OS, null)
                .writeTo(root.resolve("demo.ln6"));
        ProgramDescriptor online = ProgramDescriptor.read(JdkFileBridge.toYdkFilePath(descriptorFile.toUri()), paths().resourceVerifierLookup());
        // Swapping the ONLINE marker in the written descriptor text yields the same program as an
        // offline one.
        Files.writeString(descriptorFile, Files.readString(descriptorFile).replace("ONLINE", "OFFLINE"));
        ProgramDescriptor offline = ProgramDescriptor.read(JdkFileBridge.toYdkFilePath(descriptorFile.toUri()), paths().resourceVerifierLookup());
        List<ProgramResource> resources = online.programResources.collect(java.util.stream.Collectors.toList());

        // An online program needs only this platform's resource, while an offline program also
        // needs the other platform's.
        assertTrue(VerificationUtil.isRequiredResource(online, resources.get(0)));
        assertFalse(VerificationUtil.isRequiredResource(online, resources.get(1)));
        assertTrue(VerificationUtil.isRequiredResource(offline, resources.get(1)));

        Path file = write(root.resolve("app.jar"), bytes("app"));
        // "app" is 3 bytes, so an expected length of 3 passes and 4 fails; the later "apq" keeps
        // the length but no longer matches the checksum.
        VerificationUtil.checkFile(JdkFileBridge.toYdkFilePath(file.toUri()), resources.get(0).checksum, 3);
        assertThrows(VerificationException.class,
                () -> VerificationUtil.checkFile(JdkFileBridge.toYdkFilePath(file.toUri()), resources.get(0).checksum, 4));
        write(file, bytes("apq"));
        assertThrows(VerificationException.class,
                () -> VerificationUtil.checkFile(JdkFileBridge.toYdkFilePath(file.toUri()), resources.get(0).checksum, 3));
        // calculateCheckSum reads the file as it is now, so it gives the SHA-256 of the new
        // content.
        assertEquals(sha256(bytes("apq")), VerificationUtil.calculateCheckSum(file));
    }

    @Test
    void findsAPatchByTheNewSuffixOfAPatchableExecutable() throws Exception {
        Path patches = Files.createDirectories(root.resolve("patches"));
        DirectoryPath patchDirectory = DirectoryPath.of(patches.toString());
        ExecutablePatcher patcher = ExecutablePatcher.create();

        // Neither a .new file for another name nor the executable without .new makes a patch
        // available; only CalnoLioConsole.new does, and a folder that does not exist gives false
        // rather than an error.
        write(patches.resolve("Other.new"), bytes("other"));
        write(patches.resolve("CalnoLioConsole"), bytes("console"));
        assertFalse(patcher.isPatchAvailable(patchDirectory));
        write(patches.resolve("CalnoLioConsole.new"), bytes("console"));
        assertTrue(patcher.isPatchAvailable(patchDirectory));
        assertFalse(patcher.isPatchAvailable(patchDirectory.directoryPathOf("missing")));
    }
}
