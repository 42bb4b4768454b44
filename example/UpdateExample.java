/*
 * Reads the program descriptor named by the first argument and copies it into that program's
 * folder under the online program root. It then downloads the program's resources from the base
 * URL in the second argument and prepares the update, printing each progress step and the byte
 * counts. Afterwards it lists every file below the program directory and the program data
 * directory. The exit code is 0 when the update was prepared and 1 when it failed.
 */
import com.calnolio.base.misc.ProxySettings;
import com.calnolio.file.FilePath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.file.ShallOverwriteFileCallback;
import com.calnolio.lnswmgr_update.InstallationContext;
import com.calnolio.lnswmgr_update.ProgramResourceDownloader;
import com.calnolio.lnswmgr_update.StatusListener;
import com.calnolio.lnswmgr_update.UpdateException;
import com.calnolio.lnswmgr_update.progress.ProgressAccess;
import com.calnolio.lnswmgr_update.progress.ProgressStep;
import com.calnolio.lnswmgr_update.util.PathsUtil;
import com.calnolio.program.ProgramDescriptor;
import com.calnolio.program.ProgramPaths;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

/**
 * Downloads a program's resources from a CDN and prepares its update, as a caller of the updater
 * does. Arguments: the descriptor file (.ln6) and the CDN's base URL.
 */
public class UpdateExample {

    public static void main(String[] args) throws Exception {
        ProgramPaths paths = ProgramPaths.get();
        // Both arguments are required: a missing one throws ArrayIndexOutOfBoundsException before
        // anything is read or written.
        FilePath descriptorFile = JdkFileBridge.toYdkFilePath(Path.of(args[0]).toAbsolutePath().toUri());
        ProgramDescriptor descriptor = ProgramDescriptor.read(descriptorFile, paths.resourceVerifierLookup());

        // An installed online program keeps its descriptor where the cleanup finds it, so that the
        // cleanup after an admin installation keeps the program's resources.
        var programDirectory = paths.programDataDirectory.onlineProgramRootDirectory
                .directoryPathOf(PathsUtil.makeDirectoryName(descriptor.programId, ""));
        // The directory is created before the copy below so that the copy has a place to go.
        programDirectory.createIfNotExists();
        // Because existing files are overwritten, running again with a changed descriptor replaces
        // the earlier copy.
        descriptorFile.copyTo(programDirectory.filePathOf(PathsUtil.calcProgramDescriptorFileName(descriptor)),
                ShallOverwriteFileCallback.OVERWRITE);

        // Adds up the update amounts of one download. finished reads the total and resets it to 0,
        // so a later download reported through the same listener counts from zero again.
        AtomicLong downloaded = new AtomicLong();
        StatusListener listener = new StatusListener() {
            // numSteps here is the total length of all required resources, including the ones that
            // are already present and get skipped.
            public void started(long numSteps) { System.out.println("download started: " + numSteps + " bytes"); }
            public void skip(long numSteps) { System.out.println("skipped: " + numSteps + " bytes present"); }
            public void update(long numCompleted) { downloaded.addAndGet(numCompleted); }
            public void finished() { System.out.println("download finished: " + downloaded.getAndSet(0) + " bytes downloaded"); }
        };
        // The downloader gets the listener above through getDownloadStatusListener, so all byte
        // counts arrive at that one listener.
        ProgressAccess progress = new ProgressAccess() {
            public void setProgressStep(ProgressStep progressStep) { System.out.println("step: " + progressStep); }
            public StatusListener getDownloadStatusListener() { return listener; }
        };

        // Stays false when the download throws, which makes the process exit with 1.
        boolean prepared = false;
        try {
            // Only UpdateException and IOException are caught. Any other exception leaves main at
            // once, without the listings and without an explicit exit code.
            ProgramResourceDownloader.downloadProgramResourcesAndExecuteUpdate(new InstallationContext(), new URL(args[1]),
                    ProxySettings.NO_PROXY, descriptor, progress, true);
            prepared = true;
            System.out.println("update prepared");
        } catch (UpdateException | IOException e) {
            System.out.println("failed: " + e);
        }
        // The listing runs on success and on failure alike, so it shows what a failed run left
        // behind.
        list("program directory", JdkFileBridge.toJdkPath(paths.programDirectory.path));
        list("program data directory", JdkFileBridge.toJdkPath(paths.programDataDirectory.path));
        System.exit(prepared ? 0 : 1);
    }

    private static void list(String title, Path directory) throws Exception {
        System.out.println(title + " " + directory + ":");
        // Files.walk holds directory handles open, so the stream is closed here. A directory that
        // does not exist makes walk throw.
        try (Stream<Path> files = Files.walk(directory)) {
            // Lists regular files only, sorted by path and shown relative to the listed directory,
            // for example "lib/app.jar".
            files.filter(Files::isRegularFile).sorted().forEach(file -> System.out.println("  " + directory.relativize(file)));
        }
    }
}
