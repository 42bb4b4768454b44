package com.calnolio.lnswmgr_update;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.misc.CpuArchitecture;
import com.calnolio.base.misc.OperatingSystem;
import com.calnolio.base.misc.ProxySettings;
import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.file.RelativeFileSystemPath;
import com.calnolio.file.ShallOverwriteFileCallback;
import com.calnolio.program.JdkId;
import com.calnolio.program.ProgramPaths;
import com.calnolio.program.SwReleaseId;
import com.calnolio.singleinstance.SingleInstance;
import com.calnolio.singleinstance.SingleInstanceManager;

import java.io.IOException;
import java.net.URL;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper for running a program update with administrative rights and for
 * providing the update resources in the {@code $update/} directory.
 */
public final class UpdateProgramHelper {

    private static final String fileExtension = "ln16";
    private static final Logger logger = LogManager.getLogger();
    static final String updateDirectoryName = "$update"; //$NON-NLS-1$
    static final String initMessage = "init"; //$NON-NLS-1$
    static final String successMessage = "success"; //$NON-NLS-1$
    static final String failedMessage = "failed"; //$NON-NLS-1$
    static final String abortedMessage = "aborted"; //$NON-NLS-1$
    static final String killMessage = "kill"; //$NON-NLS-1$

    public enum UpdateMode {
        UPDATE_FILES_IN_DIRECTORY,
        DOWNLOAD_NEWEST_VERSION
    }

    /**
     * Whether the admin installation can run without prompting the user.
     *
     * @return whether the admin installation is promptless
     */
    public static boolean isAdminInstallationPromptless() {
        return switch (OperatingSystem.get()) {
            case WINDOWS -> UpdateServiceHandler.isServiceHandlerAvailable();
            case LINUX -> true;
            case MAC_OS -> false;
            default -> throw new ShouldNeverHappenException();
        };
    }

    /**
     * Runs the update from the {@code $update/} directory with administrative
     * rights, via the update service if it is installed or else via the admin
     * executable.
     * <p>
     * This method blocks until the process is done or an error has occurred.
     * </p>
     * 
     * @throws UpdateException      if an error occurred during the update process
     * @throws InterruptedException if the blocking process was interrupted
     */
    public static void startAdminInstallation() throws UpdateException, InterruptedException {
        runAdminInstallation(List.of("executeUpdate", "-updateFile=" //$NON-NLS-1$ //$NON-NLS-2$
                + ProgramPaths.get().programDataDirectory.offlineProgramRootDirectory
                        .directoryPathOf(updateDirectoryName).toString()));
    }

    /**
     * Starts an update with administrative rights for the installation with the
     * given id.
     * 
     * @param installationID the id of the installation to update from
     * @throws UpdateException      if an error occurred during the update process
     * @throws InterruptedException if the blocking process was interrupted
     */
    public static void startUpdateFromDownload(@NotNull String installationID)
            throws UpdateException, InterruptedException {
        runAdminInstallation(
                List.of("executeUpdateFromDownload", "-installationID=" + installationID)); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static void runAdminInstallation(@NotNull List<String> arguments)
            throws InterruptedException, UpdateException {
        logger.trace("starting admin installation."); //$NON-NLS-1$

        // The update directory doubles as the lock directory for the single instance; only a local
        // instance proves that no other update is running, so everything below depends on holding
        // it.
        SingleInstance si = acquireSingleInstance();
        try {
            assert si.isLocal();

            CompletableFuture<Object> update_finished = new CompletableFuture<Object>();
            CompletableFuture<Object> update_init = new CompletableFuture<Object>();
            CompletableFuture<String> update_kill = new CompletableFuture<String>();

            // The admin side announces itself with a single "init" message and gets this future
            // back as its reply; completing it later with the kill message is the only way to tell
            // a started admin process to stop.
            si.addResponsiveSingleInstanceListener(args -> {
                // accept no other messages
                if (args.length != 1)
                    return null;
                if (!args[0].equals(initMessage))
                    return null;

                // Recorded before the admin process returns so that, after startUpdate, a missing
                // init can be told apart from a finished run.
                update_init.complete(null);
                return update_kill;
            });

            // Outcome messages may arrive in any order relative to init; anything other than
            // exactly one known word is dropped, so a stray message never completes the outcome.
            si.addSingleInstanceListener(args -> {
                if (args.length == 1) {
                    var arg = args[0];
                    switch (arg) {
                    case successMessage -> {
                        update_finished.complete(UpdateOutcome.SUCCESS);
                    }
                    case failedMessage -> {
                        update_finished.complete(UpdateOutcome.FAILED);
                    }
                    case abortedMessage -> {
                        update_finished.complete(UpdateOutcome.ABORTED);
                    }
                    default -> {
                        // Ignore
                    }
                    }
                }

            });

            // Clear the interrupted flag
            @SuppressWarnings("squid:S2142")
            boolean interrupted = Thread.interrupted();
            // Clearing the flag here means an interrupt that came before the admin process was
            // started aborts at once instead of surfacing inside startUpdate half way through.
            if (interrupted) {
                throw new InterruptedException();
            }

            // Defaults to FAILED so that an ExecutionException, which leaves it unchanged, ends as
            // an update error.
            UpdateOutcome updateState = UpdateOutcome.FAILED;
            try {
                startUpdate(arguments);

                // startUpdate only returns once the service or admin executable has finished; if
                // init never arrived, no outcome message can be expected and waiting on
                // update_finished would block forever.
                if (!update_init.isDone()) {
                    logger.error("The AcmeAdmin executable did not send the init message."); //$NON-NLS-1$
                    throw new UpdateException(UpdateException.Type.ERROR_DURING_UPDATE);
                }

                // The InterruptedException will be caught in the InterruptedException catch
                // block later on.
                @SuppressWarnings("squid:S2142")
                var result = (UpdateOutcome) update_finished.get();
                updateState = result;
            } catch (ExecutionException e) {
                logger.error(e.getMessage(), e);
            } catch (InterruptedException e) {
                logger.trace("Sending kill message to the AcmeAdmin executable."); //$NON-NLS-1$
                // The kill message is sent as the reply to init; if init has not arrived yet, the
                // admin side will receive it as soon as it does.
                update_kill.complete(killMessage);
                if (update_init.isDone()) {
                    try {
                        logger.trace("Waiting for the AcmeAdmin executable to terminate."); //$NON-NLS-1$
                        // Once init has arrived, the admin side is running and will still report
                        // an outcome, so the method waits for it rather than returning while files
                        // may be half replaced.
                        updateState = (UpdateOutcome) update_finished.get();
                    } catch (ExecutionException ee) {
                        // This logs the outer InterruptedException, not the ExecutionException
                        // caught here; updateState then stays FAILED.
                        logger.error(e.getMessage(), e);
                    }
                } else {
                    logger.trace("The AcmeAdmin executable did not send the init message yet."); //$NON-NLS-1$
                    updateState = UpdateOutcome.ABORTED;
                }
            }
            // ABORTED is reported as InterruptedException so callers treat a killed or never
            // started update like a cancelled wait; SUCCESS falls through to normal return.
            switch (updateState) {
            case FAILED:
                throw new UpdateException(UpdateException.Type.ERROR_DURING_UPDATE);
            case ABORTED:
                // CodeQuality:OFF - fix this violation later!
                throw new InterruptedException();
                // CodeQuality:ON - fix this violation later!
            default:
                break;
            }

        } finally {
            try {
                // Released on every exit path, including failures to start, so a later update can
                // acquire the lock.
                si.destroy();
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    private enum UpdateOutcome {
        SUCCESS, FAILED, ABORTED
    }

    /**
     * Ensures that the Jdk update resource of given
     * <ul>
     * <li>{@linkplain JdkId}</li>
     * <li>{@linkplain OperatingSystem}</li>
     * <li>{@linkplain CpuArchitecture}</li>
     * </ul>
     * is present in the update directory, copying it from a local resource
     * directory or downloading it from the CDN.
     * 
     * @param cdnUrl              The url of the CDN
     * @param jdkId               The {@linkplain JdkId}
     * @param proxySettings       The network settings to pass proxy hosts
     * @param os                  An instance of {@linkplain OperatingSystem}
     * @param cpuArchitecture     An instance of {@linkplain CpuArchitecture}
     * @param hosts               Hosts passed to the CDN together with the url
     * @param installationContext The installation context used to connect to the
     *                            CDN
     * @param statusListener      informs about the progress of the download, may
     *                            be null
     * 
     * @throws UpdateException      if an error occurred during the update process
     * @throws InterruptedException if the blocking process was interrupted
     */
    static void downloadJdk(URL cdnUrl, JdkId jdkId, ProxySettings proxySettings, OperatingSystem os,
            CpuArchitecture cpuArchitecture, IList<String> hosts, InstallationContext installationContext,
            @Nullable StatusListener statusListener) throws UpdateException, InterruptedException {
        ensureUpdateResource(cdnUrl, proxySettings, jdkResourcePath(jdkId, os, cpuArchitecture), hosts,
                installationContext, statusListener);
    }

    /**
     * Get local file path for given Jdk:
     * <ul>
     * <li>{@linkplain JdkId}</li>
     * <li>{@linkplain OperatingSystem}</li>
     * <li>{@linkplain CpuArchitecture}</li>
     * </ul>
     *
     * @param jdkId           the {@linkplain JdkId}
     * @param os              an instance of {@linkplain OperatingSystem}
     * @param cpuArchitecture an instance of {@linkplain CpuArchitecture}
     *
     * @return the file path as {@linkplain RelativeFileSystemPath}
     */
    static @NotNull RelativeFileSystemPath jdkResourcePath(JdkId jdkId, OperatingSystem os,
            CpuArchitecture cpuArchitecture) {
        // Example: name "jdk", version id "17", LINUX and ARM give
        // "jdk_jdk-Linux_aarch64-17.ln16"; a non ARM architecture adds no suffix. The name must
        // match the resource name on the CDN and in the resource folders.
        return RelativeFileSystemPath.of(String.format("jdk_%s-%s%s-%s.%s", jdkId.name, osDisplayName(os), //$NON-NLS-1$
                archSuffix(cpuArchitecture), jdkId.jdkVersionId, fileExtension));
    }

    /**
     * Ensures that the Lnswmgr update resource of given
     * <ul>
     * <li>{@linkplain SwReleaseId}</li>
     * <li>{@linkplain OperatingSystem}</li>
     * <li>{@linkplain CpuArchitecture}</li>
     * </ul>
     * is present in the update directory, copying it from a local resource
     * directory or downloading it from the CDN.
     *
     * @param cdnUrl              The url of the CDN
     * @param swReleaseId         The {@linkplain SwReleaseId}
     * @param proxySettings       The network settings to pass proxy hosts
     * @param os                  An instance of {@linkplain OperatingSystem}
     * @param cpuArchitecture     An instance of {@linkplain CpuArchitecture}
     * @param hosts               Hosts passed to the CDN together with the url
     * @param installationContext The installation context used to connect to the
     *                            CDN
     * @param statusListener      informs about the progress of the download, may
     *                            be null
     *
     * @throws UpdateException      if an error occurred during the update process
     * @throws InterruptedException if the blocking process was interrupted
     */
    static void downloadLnswmgr(URL cdnUrl, SwReleaseId swReleaseId, ProxySettings proxySettings, OperatingSystem os,
            @NotNull CpuArchitecture cpuArchitecture, IList<String> hosts, InstallationContext installationContext,
            @Nullable StatusListener statusListener) throws UpdateException, InterruptedException {
        ensureUpdateResource(cdnUrl, proxySettings, lnswmgrResourcePath(os, cpuArchitecture, swReleaseId), hosts,
                installationContext, statusListener);
    }

    /**
     * Get local file path for given Lnswmgr:
     * <ul>
     * <li>{@linkplain SwReleaseId}</li>
     * <li>{@linkplain OperatingSystem}</li>
     * <li>{@linkplain CpuArchitecture}</li>
     * </ul>
     *
     * @param os           an instance of {@linkplain OperatingSystem}
     * @param architecture an instance of {@linkplain CpuArchitecture}
     * @param id           the {@linkplain SwReleaseId}
     *
     * @return the file path as {@linkplain RelativeFileSystemPath}
     */
    static @NotNull RelativeFileSystemPath lnswmgrResourcePath(OperatingSystem os, CpuArchitecture architecture,
            SwReleaseId id) {
        // Example: MAC_OS, a non ARM architecture and a release id whose toString is "1.2" give
        // "lnswmgr_macOS-1.2.ln16".
        return RelativeFileSystemPath
                .of(String.format("lnswmgr_%s%s-%s.%s", osDisplayName(os), archSuffix(architecture), id.toString(), //$NON-NLS-1$
                        fileExtension));
    }

    /**
     * The filename parts displayed for the operating system variants.
     * 
     * <p>
     * Since these names are part of resource names, they must not be localized.
     * </p>
     * 
     * @param os the operating system
     * @return the name it is displayed by
     */
    static @NotNull String osDisplayName(@NotNull OperatingSystem os) {
        // Changing any of these strings changes every resource file name built from it, so
        // existing resources would no longer be found.
        return switch (os) {
        case WINDOWS -> "Windows"; //$NON-NLS-1$
        case LINUX -> "Linux"; //$NON-NLS-1$
        case MAC_OS -> "macOS"; //$NON-NLS-1$
        default -> throw new IllegalArgumentException("unknown os : " + os); //$NON-NLS-1$
        };
    }

    /**
     * The filename parts displayed for the different cpu architectures.
     * 
     * <p>
     * Since these names are part of resource names, they must not be localized.
     * </p>
     *
     * @param arch the cpu architecture
     * @return the name it is displayed by
     */
    private static @NotNull String archSuffix(@NotNull CpuArchitecture arch) {
        return switch (arch) {
        case ARM -> "_aarch64"; //$NON-NLS-1$
        // Only ARM gets a suffix; every other architecture shares the unsuffixed resource name.
        default -> ""; //$NON-NLS-1$
        };
    }

    private static void startUpdate(@NotNull List<String> arguments) throws UpdateException, InterruptedException {
        logger.trace("Trying to start UpdateService"); //$NON-NLS-1$
        // A false result covers an OS without a handler, an uninstalled service and a service
        // error; in all of them the admin executable is used instead.
        boolean service_available = tryStartUpdateService(arguments);
        if (!service_available) {
            logger.trace("UpdateService is not installed, starting Admin executable instead."); //$NON-NLS-1$
            startAdminExecutable(arguments);
        }
    }

    private static boolean tryStartUpdateService(@NotNull List<String> arguments) throws InterruptedException {
        if (UpdateServiceHandler.isServiceHandlerAvailable()) {
            try {
                var serviceHandler = UpdateServiceHandler.create();

                var serviceStatus = serviceHandler.getUpdateServiceStatus();
                if (!serviceStatus.isInstalled()) {
                    logger.info("The Acme.UpdateService is not installed."); //$NON-NLS-1$
                    return false;
                }
                serviceHandler.startUpdateService(arguments);
                // Returning true tells startUpdate not to start the admin executable as well, so
                // this must only be reached after the service run is done.
                serviceHandler.waitForUpdateService();
                return true;
            } catch (ServiceUpdateException e) {
                // A service failure is not final: it is logged and the admin executable is tried
                // as a fallback.
                logger.warn(e.getMessage(), e);
                return false;
            }
        }
        return false;
    }

    private static void startAdminExecutable(@NotNull List<String> arguments)
            throws UpdateException, InterruptedException {
        try {
            Process process = new ProcessBuilder(ProgramPaths.get().programDirectory
                    .createProcessBuilderCommandForCalnoLioAdminExe(arguments.stream().collect(IList.collector())))
                            .inheritIO().start();
            // Blocks until the admin process exits; a non zero exit code counts as a failed update
            // whatever messages were received.
            int error = process.waitFor();
            if (error != 0) {
                logger.error("The AcmeAdmin executable returned " + error); //$NON-NLS-1$
                throw new UpdateException(UpdateException.Type.ERROR_DURING_UPDATE);
            }
        } catch (IOException e) {
            logger.fatal(e.getMessage(), e);
            throw new UpdateException(UpdateException.Type.ERROR_DURING_UPDATE, e);
        }
    }

    @NotNull
    private static SingleInstance acquireSingleInstance() throws UpdateException, InterruptedException {
        // Retries once per second for up to 60 attempts, about one minute, while another process
        // holds the update lock, then gives up with ABORTED_DUE_TO_OTHER_UPDATE.
        for (int retryCount = 0; retryCount < 60; retryCount++) {
            logger.trace("Initializing LocalSingleInstance"); //$NON-NLS-1$
            SingleInstance localSingleInstance;
            try {
                Path singleInstanceDirectory = JdkFileBridge.toJdkPath(ProgramPaths.get().programDataDirectory.offlineProgramRootDirectory
                        .directoryPathOf(updateDirectoryName));
                localSingleInstance = SingleInstanceManager.initSingleInstance(singleInstanceDirectory,
                        e -> logger.fatal(e.getMessage(), e));
                logger.debug("Acquired SingleInstance for directory: {} [ alive: {}, local: {} ]", //$NON-NLS-1$
                        singleInstanceDirectory, localSingleInstance.isAlive(), localSingleInstance.isLocal());
            } catch (ClosedByInterruptException e) {
                // An interrupt during file locking closes the channel; it is turned back into
                // InterruptedException so callers see a cancellation, not an I/O error.
                throw new InterruptedException();
            } catch (IOException e) {
                throw new UpdateException(UpdateException.Type.ERROR_DURING_UPDATE, e);
            }

            if (localSingleInstance.isLocal()) {
                return localSingleInstance;
            }

            try {
                // A non local instance only connects to the holder of the lock; it is released
                // before the next attempt so no handle leaks across retries.
                localSingleInstance.destroy();
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
            Thread.sleep(1000);
        }
        throw new UpdateException(UpdateException.Type.ABORTED_DUE_TO_OTHER_UPDATE);
    }

    /**
     * Ensures that the given resource is present in the update directory.
     * 
     * <p>
     * If it is not there yet, it is copied from the resource directory of the
     * program or of the program data, or else downloaded from the CDN if a url is
     * given.
     * </p>
     *
     * @param cdnUrl              cdn url, may be null
     * @param proxySettings       the network settings to pass
     * @param resource            the relative path of the resource
     * @param hosts               Hosts passed to the CDN together with the url
     * @param installationContext The installation context used to connect to the
     *                            CDN
     * @param statusListener      informs about the progress of the download, may
     *                            be null
     *
     */
    private static void ensureUpdateResource(@Nullable URL cdnUrl, ProxySettings proxySettings,
            RelativeFileSystemPath resource, IList<String> hosts, InstallationContext installationContext,
            @Nullable StatusListener statusListener) throws InterruptedException, UpdateException {
        // CodeQuality:OFF - fix this violation later!
        DirectoryPath updateDir = ProgramPaths.get().programDataDirectory.offlineProgramRootDirectory.directoryPathOf(updateDirectoryName);
        FilePath updataTargetFileLocation = updateDir.filePathOf(resource);
        FilePath resourceFilePath = ProgramPaths.get().programDirectory.resourceDirectory.filePathOf(resource);
        FilePath programDataResourceFilePath = ProgramPaths.get().programDataDirectory.resourceDirectory
                .filePathOf(resource);
        FilePath tempFile = null;
        // CodeQuality:ON
        try {
            updateDir.createIfNotExists();
        } catch (IOException e) {
            throw new UpdateException(UpdateException.Type.ERROR_DURING_UPDATE, e);
        }
        // check local resources
        // CodeQuality:OFF - fix this violation later!
        try {
            // An existing target is trusted as is; it is neither checked nor replaced, so a
            // damaged file there stays until removed.
            if (updataTargetFileLocation.exists()) {
                // If the file already exists nothing needs to be done.
                // CodeQuality:ON
                logger.trace(String.format("Found updateResource '%s' at '%s'", resource, updataTargetFileLocation)); //$NON-NLS-1$
            } else if (resourceFilePath.exists()) {
                // ... otherwise check if in the target file exists in any of the resource
                // folders.
                // CodeQuality:OFF - fix this violation later!
                logger.trace(String.format("Found updateResource '%s' at '%s', copying it to '%s'", resource, //$NON-NLS-1$
                        resourceFilePath, updataTargetFileLocation));
                // Copying into a temp file in the same directory and then moving it means the
                // target name only appears once the content is complete, so the exists check above
                // never sees a partial copy.
                tempFile = updateDir.createTempFile("$temp_", ""); //$NON-NLS-1$//$NON-NLS-2$
                resourceFilePath.copyTo(tempFile, ShallOverwriteFileCallback.OVERWRITE);
                // CodeQuality:ON
                tempFile.moveTo(updataTargetFileLocation, ShallOverwriteFileCallback.OVERWRITE);
            } else if (programDataResourceFilePath.exists()) {
                logger.trace(String.format("Found updateResource '%s' at '%s', copying it to '%s'", resource, //$NON-NLS-1$
                        programDataResourceFilePath, updataTargetFileLocation));
                tempFile = updateDir.createTempFile("$temp_", ""); //$NON-NLS-1$//$NON-NLS-2$
                programDataResourceFilePath.copyTo(tempFile, ShallOverwriteFileCallback.OVERWRITE);
                tempFile.moveTo(updataTargetFileLocation, ShallOverwriteFileCallback.OVERWRITE);
            } else if (cdnUrl != null) {
                logger.trace(String.format("Downloading '%s' to '%s'", resource, updataTargetFileLocation)); //$NON-NLS-1$
                CDN cdn = null;
                try {
                    cdn = CDN.connect(installationContext).setHosts(cdnUrl, hosts).setProxy(proxySettings)
                            .setStatusListener(statusListener).build();
                    // The download goes straight to the target path, without the temp file used
                    // for local copies.
                    cdn.download(null, resource, true, updataTargetFileLocation);
                } catch (IOException e) {
                    throw new UpdateException(UpdateException.Type.DOWNLOAD_FAILED, e);
                } finally {
                    if (cdn != null) {
                        // Shut down in finally so that a failed download or an interrupt does not
                        // leave the connection open.
                        cdn.shutdown();
                    }
                }
            } else {
                // Reached only when no local copy exists and no CDN url was given.
                throw new UpdateException(UpdateException.Type.RESOURCE_NOT_FOUND);
            }
        } catch (IOException e) {
            throw new UpdateException(UpdateException.Type.ERROR_DURING_UPDATE, e);
        } finally {
            // Remove the temp file if one was created
            if (tempFile != null) {
                try {
                    // After a successful move the temp file is gone and this does nothing; it only
                    // cleans up after a failed copy or move.
                    tempFile.deleteIfExists();
                } catch (IOException ignored) {
                    logger.fatal("Failed to delete temp file: " + tempFile); //$NON-NLS-1$
                }
            }
        }

    }

}
