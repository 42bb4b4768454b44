/*
 * Runs the download-and-install path of ProgramResourceDownloader against a local Cdn that serves
 * the JDK, software-manager and program archives. The progress field records every progress step
 * in call order, so each test can assert which phases ran and which were skipped. setUp builds the
 * bin, jdk, resources and computer folders of the program directory and names the $update folder
 * under the offline program root, where leftovers are looked for; tearDown closes the Cdn after
 * each test. A full successful update, a failure on a damaged archive and a start from a download
 * are covered.
 */
package com.calnolio.lnswmgr_update;

import com.calnolio.base.misc.CpuArchitecture;
import com.calnolio.base.misc.OperatingSystem;
import com.calnolio.base.misc.ProxySettings;
import com.calnolio.lnswmgr_update.progress.ProgressAccess;
import com.calnolio.lnswmgr_update.progress.ProgressStep;
import com.calnolio.lnswmgr_update.util.UpdateUtil;
import com.calnolio.program.JdkId;
import com.calnolio.program.ProgramDescriptor;
import com.calnolio.program.SwReleaseId;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.calnolio.lnswmgr_update.TestSupport.*;
import static com.calnolio.lnswmgr_update.progress.ProgressStep.*;
import static org.junit.jupiter.api.Assertions.*;

class UpdateProgramHelperTest {
    private static final String JDK = "jdk-17.0.8";

    @TempDir
    Path root;
    private Cdn cdn;
    private Path program;
    private Path updateDirectory;
    private final List<ProgressStep> steps = new ArrayList<>();
    /**
     * Records each step for the assertions; no download status listener is supplied, so null is
     * returned.
     */
    private final ProgressAccess progress = new ProgressAccess() {
        public void setProgressStep(ProgressStep progressStep) { steps.add(progressStep); }
        public StatusListener getDownloadStatusListener() { return null; }
    };

    @BeforeEach
    void setUp() throws IOException {
        useDirectories(root);
        cdn = new Cdn(root.resolve("cdn"));
        program = path(paths().programDirectory.path);
        for (String directory : List.of("bin", "jdk", "resources", "computer")) {
            Files.createDirectories(program.resolve(directory));
        }
        updateDirectory = path(paths().programDataDirectory.offlineProgramRootDirectory).resolve("$update");
    }

    @AfterEach
    void tearDown() {
        cdn.close();
    }

    /**
     * An online program with a jar that holds a native library; its descriptor lies where the
     * cleanup finds the descriptors of installed programs.
     */
    private ProgramDescriptor onlineProgram() throws IOException {
        // The jar carries libdemo.so as a zip entry and is served as app.jar, so installing the
        // program has to fetch it and unpack the library.
        byte[] jar = zip("libdemo.so", bytes("native"));
        cdn.serve("app.jar", jar);
        // The descriptor asks for release 3+2, the same release the software-manager archive is
        // served for, and names libdemo.so as the native library of app.jar.
        return new Descriptor("demo", JDK, "3+2").resource("app.jar", jar, THIS_OS, "libdemo.so")
                .read(path(paths().programDataDirectory.onlineProgramRootDirectory).resolve("demo/demo-1+0.ln6"));
    }

    /**
     * The same path string serves the JDK archive and is looked for in the update folder after a
     * failure.
     */
    private static String jdkResource() {
        return UpdateProgramHelper.jdkResourcePath(JdkId.of(JDK), OperatingSystem.get(), CpuArchitecture.get()).toString();
    }

    private void downloadAndUpdate(ProgramDescriptor descriptor) throws Exception {
        ProgramResourceDownloader.downloadProgramResourcesAndExecuteUpdate(new InstallationContext(), cdn.url("/"),
                ProxySettings.NO_PROXY, descriptor, progress, true);
    }

    @Test
    void preparesTheUpdateAndInstallsItWithAdminRights() throws Exception {
        // Uncommon permissions let the test check that the executable keeps them once its content
        // is replaced.
        Path executable = write(program.resolve("bin/CalnoLio"), bytes("old"));
        Files.setPosixFilePermissions(executable, PosixFilePermissions.fromString("rwxr-x---"));
        // The JDK archive carries the JDK release file plus .bin/CalnoLio.new, the replacement for
        // the executable written above; the software-manager archive fills the .3+2 release
        // folder.
        cdn.serve(jdkResource(), zip(".jdk/" + JDK + "/release", bytes("JAVA_VERSION=17"), ".bin/CalnoLio.new", bytes("new")));
        cdn.serve(UpdateProgramHelper.lnswmgrResourcePath(OperatingSystem.get(), CpuArchitecture.get(), SwReleaseId.of("3+2")).toString(),
                zip(".3+2/manager.jar", bytes("manager"), ".resource/manager.jar", bytes("manager")));
        ProgramDescriptor descriptor = onlineProgram();

        downloadAndUpdate(descriptor);

        Path resources = path(paths().programDataDirectory.resourceDirectory);
        // The library lands under nativelibs/app, the jar path without its .jar ending.
        assertArrayEquals(bytes("native"), Files.readAllBytes(resources.resolve("nativelibs/app/libdemo.so")));
        // Both components are checked, then both downloaded, then installed together in one step.
        assertEquals(List.of(CHECK_JDK, CHECK_SWM, DOWNLOAD_JDK, DOWNLOAD_SWM, INSTALL_JDK_AND_SWM), steps);
        assertFalse(UpdateUtil.isJDKUpdateNeeded(JdkId.of(JDK)));
        assertFalse(UpdateUtil.isLnSwMgrUpdateNeeded(SwReleaseId.of("3+2")));
        // The executable now holds the .new content with its old permissions, and no .ln16 file is
        // left in the update folder.
        assertArrayEquals(bytes("new"), Files.readAllBytes(executable));
        assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(executable)));
        try (Stream<Path> update = Files.list(updateDirectory)) {
            assertTrue(update.noneMatch(file -> file.toString().endsWith(".ln16")));
        }
        assertTrue(Files.exists(resources.resolve("app.jar")));

        // Run again with JDK and software manager up to date, only the two checks happen; nothing
        // is downloaded or installed.
        steps.clear();
        ProgramResourceDownloader.executeUpdate(new InstallationContext(), cdn.url("/"), ProxySettings.NO_PROXY, descriptor, progress);
        assertEquals(List.of(CHECK_JDK, CHECK_SWM), steps);
    }

    @Test
    void failsAndDeletesAnUpdateResourceThatIsNoZip() throws Exception {
        // An existing .3+2 folder makes the software manager current, so only the JDK is
        // downloaded.
        Files.createDirectories(program.resolve(".3+2"));
        cdn.serve(jdkResource(), bytes("no zip"));

        UpdateException e = assertThrows(UpdateException.class, () -> downloadAndUpdate(onlineProgram()));

        assertEquals(UpdateException.Type.ERROR_DURING_UPDATE, e.getType());
        // The failure comes in INSTALL_JDK, after the download, is reported as
        // ERROR_DURING_UPDATE, and leaves no copy of the bad archive in the update folder.
        assertEquals(List.of(CHECK_JDK, CHECK_SWM, DOWNLOAD_JDK, INSTALL_JDK), steps);
        assertFalse(Files.exists(updateDirectory.resolve(jdkResource())));
    }

    @Test
    void startsAnUpdateFromDownloadThroughTheAdminExecutable() throws Exception {
        // Started with an installation id, the call must return without an exception, and the
        // admin installation must report itself as promptless.
        UpdateProgramHelper.startUpdateFromDownload("some-id");

        assertTrue(UpdateProgramHelper.isAdminInstallationPromptless());
    }
}
