/*
 * Fetches the files a program needs, then downloads and starts installing a newer JDK or software
 * manager when the descriptor requires one. downloadProgramResourcesAndExecuteUpdate first runs
 * downloadProgramResources and then executeUpdate. downloadProgramResources reuses a copy in the
 * program directory, or a copy in the data directory that passes verification, and hands every
 * other resource to a CDN instance. downloadFile is a separate path that streams one URL to a file
 * and returns its average throughput. Progress goes to an optional StatusListener or
 * ProgressAccess, and each reporting call does nothing when that object is null.
 */
package com.calnolio.lnswmgr_update;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.io.JdkIoBridge;
import com.calnolio.base.misc.CpuArchitecture;
import com.calnolio.base.misc.OperatingSystem;
import com.calnolio.base.misc.ProxySettings;
import com.calnolio.base.time.Duration;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.http.HttpStatus;
import com.calnolio.http.RHttpHeader;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.client.Request;
import com.calnolio.http.client.Response;
import com.calnolio.lnswmgr_update._internal.StatusInputStream;
import com.calnolio.lnswmgr_update.progress.ProgressAccess;
import com.calnolio.lnswmgr_update.progress.ProgressStep;
import com.calnolio.lnswmgr_update.util.UpdateUtil;
import com.calnolio.lnswmgr_update.util.VerificationException;
import com.calnolio.lnswmgr_update.util.VerificationUtil;
import com.calnolio.program.ProgramDescriptor;
import com.calnolio.program.ProgramPaths;
import com.calnolio.program.ProgramResource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.ClosedByInterruptException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProgramResourceDownloader {

    public static final String DOWNLOAD_OPTION_AUTO_SELECT_HOST = "FastestDownloadOption";
    /**
     * Header that parseContentLength reads to size a single-file download.
     */
    private static final String contentLengthHeader = "Content-Length";

    private static final Logger logger = LogManager.getLogger(ProgramResourceDownloader.class);

    /**
     * Called once per filtered resource with the path its file ends up at. Any IOException or
     * InterruptedException it throws propagates out of downloadProgramResources.
     */
    @FunctionalInterface
    public interface RequestedResourceConsumer {
        void accept(ProgramResource programResource, FilePath path) throws IOException, InterruptedException;
    }

    /**
     * Only resources that VerificationUtil reports as required for the descriptor are fetched. The
     * consumer is a no-op because executeUpdate locates the files itself, so it must run after the
     * download completes.
     */
    public static void downloadProgramResourcesAndExecuteUpdate(
            @NotNull InstallationContext installationContext,
            @NotNull URL hostUrl,
            @NotNull ProxySettings proxySettings,
            @NotNull ProgramDescriptor programDescriptor,
            @Nullable ProgressAccess progressAccess,
            boolean needsHashValidation
    ) throws UpdateException, InterruptedException, IOException {
        logger.trace("Downloading resources");
        // Without a ProgressAccess there is no listener, and the download reports no progress.
        StatusListener statusListener = (progressAccess == null) ? null : progressAccess.getDownloadStatusListener();
        downloadProgramResources(
                installationContext,
                hostUrl,
                proxySettings,
                programResource -> VerificationUtil.isRequiredResource(programDescriptor, programResource),
                (programResource, filePath) -> {},
                programDescriptor,
                statusListener,
                needsHashValidation
        );

        executeUpdate(installationContext, hostUrl, proxySettings, programDescriptor, progressAccess);
    }

    // assumes that program resources are already downloaded and valid
    public static void executeUpdate(
            @NotNull InstallationContext installationContext,
            @Nullable URL hostUrl,
            @NotNull ProxySettings proxySettings,
            @NotNull ProgramDescriptor programDescriptor,
            @Nullable ProgressAccess progressAccess
    ) throws UpdateException, InterruptedException, IOException {

        // Native libraries are taken from the data directory's resource folder, where
        // downloadProgramResources stores its files.
        NativeLibraryExtractor.extractNativeLibraries(installationContext, programDescriptor, ProgramPaths.get().programDataDirectory.resourceDirectory);

        reportProgressStep(progressAccess, ProgressStep.CHECK_JDK);
        // Both checks run before any download, so progress always shows CHECK_JDK, then CHECK_SWM,
        // then the download steps.
        boolean jdkUpdateNeeded = UpdateUtil.isJDKUpdateNeeded(programDescriptor.jdkId);

        reportProgressStep(progressAccess, ProgressStep.CHECK_SWM);
        boolean swmUpdateNeeded = UpdateUtil.isLnSwMgrUpdateNeeded(programDescriptor.minSoftwareManagerSwReleaseId);

        if (jdkUpdateNeeded) {
            reportProgressStep(progressAccess, ProgressStep.DOWNLOAD_JDK);
            UpdateProgramHelper.downloadJdk(
                hostUrl,
                programDescriptor.jdkId,
                proxySettings,
                OperatingSystem.get(),
                CpuArchitecture.get(),
                programDescriptor.downloadLocations,
                installationContext,
                progressAccess == null ? null : progressAccess.getDownloadStatusListener()
            );
        }

        if (swmUpdateNeeded) {
            reportProgressStep(progressAccess, ProgressStep.DOWNLOAD_SWM);
            UpdateProgramHelper.downloadLnswmgr(
                hostUrl,
                programDescriptor.minSoftwareManagerSwReleaseId,
                proxySettings,
                OperatingSystem.get(),
                CpuArchitecture.get(),
                programDescriptor.downloadLocations,
                installationContext,
                progressAccess == null ? null : progressAccess.getDownloadStatusListener()
            );
        }

        // Picks the step name from the two flags, e.g. jdk true and swm false gives INSTALL_JDK.
        // One startAdminInstallation call covers whichever parts were downloaded.
        if (jdkUpdateNeeded || swmUpdateNeeded) {
            if (jdkUpdateNeeded && swmUpdateNeeded) {
                reportProgressStep(progressAccess, ProgressStep.INSTALL_JDK_AND_SWM);
            } else if (jdkUpdateNeeded) {
                reportProgressStep(progressAccess, ProgressStep.INSTALL_JDK);
            } else {
                reportProgressStep(progressAccess, ProgressStep.INSTALL_SWM);
            }
            UpdateProgramHelper.startAdminInstallation();
        }
    }

    public static void downloadProgramResources(
            @NotNull InstallationContext installationContext,
            @NotNull URL hostUrl,
            @NotNull ProxySettings proxySettings,
            @NotNull Predicate<ProgramResource> programResourceFilter,
            @NotNull RequestedResourceConsumer requestedResourceConsumer,
            @NotNull ProgramDescriptor programDescriptor,
            @Nullable StatusListener statusListener,
            boolean needsHashValidation
    ) throws IOException, InterruptedException {

        // Only a directory this call creates is recorded in the installation context; one that
        // already exists is not.
        DirectoryPath dataDirectory = ProgramPaths.get().programDataDirectory.resourceDirectory;
        Optional<StatusListener> statusListenerOpt = Optional.ofNullable(statusListener);

        if (!dataDirectory.exists()) {
            dataDirectory.create();
            installationContext.addCreatedDirectory(dataDirectory);
        }

        ObjectIterable<ProgramResource> programResources = programDescriptor.programResources
                .filter(programResourceFilter);

        // The total covers every filtered resource, including ones later skipped, so skip()
        // reports their bytes and the listener's sum still adds up. For example, resources of 100,
        // 200 and 300 bytes give started(600), and if the 100-byte file already exists, skip(100)
        // follows.
        long totalLength = Arrays.stream(programResources.toArray(ProgramResource.class))
                     .mapToLong(resource -> resource.length)
                     .sum();

        statusListenerOpt.ifPresent(l -> l.started(totalLength));

        Set<ProgramResource> downloadableResources = new HashSet<>();

        for (ProgramResource programResource : programResources) {
            // An abort check before each resource lets the user stop a long scan between files.
            installationContext.checkUserAborted();
            logger.trace(String.format("Downloading file %s", programResource.relativePath));

            FilePath programDirectoryFilePath = ProgramPaths.get().programDirectory.resourceDirectory.filePathOf(programResource.relativePath);
            // A copy in the program directory is accepted without hash verification, even when
            // needsHashValidation is true.
            if (programDirectoryFilePath.exists()) {
                logger.trace("\talready exists in ProgramDir, skipping.");
                requestedResourceConsumer.accept(programResource, programDirectoryFilePath);
                notifySkipped(programResource, statusListener);
                continue;
            }

            FilePath filePath = dataDirectory.filePathOf(programResource.relativePath);
            if (filePath.exists()) {
                // The data-directory copy is checksum-checked only on request. If the check fails,
                // the file is deleted and the resource falls through to be downloaded again.
                try {
                    if (needsHashValidation) {
                        createResourceVerifier().accept(filePath, programResource);
                    }
                    notifySkipped(programResource, statusListener);
                    logger.trace("\talready exists in ProgramDataDir, skipping.");
                    requestedResourceConsumer.accept(programResource, filePath);
                    continue;
                } catch (ClosedByInterruptException e) {
                    // An interrupt while reading the file during verification is reported to the
                    // installation context rather than treated as a bad checksum.
                    installationContext.abortedByException(e);
                } catch (VerificationException e) {
                    logger.warn(String.format("Program Resource '%s' had invalid checksum.", programResource.relativePath));
                    filePath.deleteIfExists();
                }
            }

            // Resources are kept in a HashSet, so download order does not follow descriptor order,
            // and resources that are equal collapse into one entry.
            downloadableResources.add(programResource);
        }

        // Declared outside the try so that finally can shut down a connected CDN even when
        // download throws. It stays null if connect or build fails.
        CDN cdn = null;
        try {
            cdn = CDN.connect(installationContext)
                    .setHosts(hostUrl, programDescriptor.downloadLocations)
                    .setStatusListener(statusListener)
                    .setProxy(proxySettings)
                    .setResourceVerifier(createResourceVerifier())
                    .build();

            cdn.download(
                    downloadableResources,
                    dataDirectory,
                    (programResource, filePath) -> requestedResourceConsumer.accept(programResource, dataDirectory.filePathOf(programResource.relativePath))
            );
        } finally {
            if (cdn != null) {
                cdn.shutdown();
            }
        }

        // Reached only on success; an exception skips finished().
        statusListenerOpt.ifPresent(StatusListener::finished);
    }

    /**
     * Returns average bytes per second, measured from before the request is sent, so it includes
     * connection time. For example, 5,000,000 bytes in 2,500 ms gives 2,000,000. If no time
     * elapses, a non-empty file rounds to Long.MAX_VALUE and an empty one to 0.
     */
    public static long downloadFile(URL hostUrl, boolean useStatusListener, ProxySettings proxySettings, FilePath destFilePath, @Nullable StatusListener statusListener)
            throws IOException, InterruptedException {
        logger.trace("downloading from " + hostUrl + " to " + destFilePath);
        Optional<StatusListener> statusListenerOpt = Optional.ofNullable(statusListener);
        long downloadStartMillis = System.currentTimeMillis();
        long downloadSizeInByte;
        // Resources close in reverse order: the stream first, then the response. The stream is
        // wrapped whenever a listener exists; useStatusListener only gates the started and
        // finished calls.
        try (Response response = fetchResponse(hostUrl, proxySettings);
             InputStream inputStream = wrapWithStatusListener(JdkIoBridge.asJdkInputStream(response.body()), statusListener)) {
            if (useStatusListener) {
                // Announces the Content-Length size, or 0 when the header is absent or
                // unparseable.
                statusListenerOpt.ifPresent(l -> l.started(parseContentLength(response.httpHeader())));
            }
            // REPLACE_EXISTING overwrites any file already at the destination instead of failing.
            downloadSizeInByte = Files.copy(inputStream, JdkFileBridge.toJdkPath(destFilePath), StandardCopyOption.REPLACE_EXISTING);
        } catch (ClosedByInterruptException e) {
            // clears the interrupt flag before rethrowing as InterruptedException
            boolean interrupted = Thread.interrupted();
            assert interrupted;
            throw new InterruptedException();
        }
        // After the stream is closed, since closing reports its last bytes.
        if (useStatusListener) {
            statusListenerOpt.ifPresent(StatusListener::finished);
        }
        double seconds = (System.currentTimeMillis() - downloadStartMillis) / 1000.0;
        return Math.round(downloadSizeInByte / seconds);
    }

    /**
     * Counting skipped bytes keeps the listener's progress consistent with the total passed to
     * started().
     */
    private static void notifySkipped(ProgramResource programResource,@Nullable StatusListener statusListener) {
        if (statusListener != null) {
            statusListener.skip(programResource.length);
        }
    }

    private static void reportProgressStep(@Nullable ProgressAccess progressAccess, @NotNull ProgressStep progressStep) {
        if (progressAccess != null) {
            progressAccess.setProgressStep(progressStep);
        }
    }

    /**
     * StatusInputStream forwards bytes to the listener as they are read.
     */
    private static InputStream wrapWithStatusListener(@NotNull InputStream inputStream, @Nullable StatusListener statusListener) {
        if (statusListener == null) {
            return inputStream;
        } else {
            return new StatusInputStream(inputStream, statusListener);
        }
    }

    /**
     * For example, "1024" gives 1024, while "abc" logs a warning and gives 0. A negative number
     * parses through unchanged.
     */
    private static long parseContentLength(@NotNull RHttpHeader rHttpHeader) {
        Optional<String> headerOpt = rHttpHeader.firstValue(contentLengthHeader);
        if (headerOpt.isPresent()) {
            try {
                return Long.parseLong(headerOpt.get());
            } catch (NumberFormatException e) {
                logger.warn("Could not parse Content-Length header!");
                return 0;
            }
        } else {
            return 0;
        }
    }

    @NotNull
    private static Response fetchResponse(@NotNull URL hostUrl, @NotNull ProxySettings proxySettings) throws InterruptedException, IOException {
        try {
            // The configured connect timeout in milliseconds is divided by 1000 and rounded before
            // being passed to Duration.of, e.g. 2500 becomes 3.
            Response response = Request.GET(hostUrl.toURI())
                    .proxy(proxySettings)
                    .timeout(Duration.of(Math.round(TimeoutHandler.get().connectTimeoutInMs() / 1000.0)))
                    .send()
                    .get();

            // A 407 status is turned into an IOException whose message names the
            // proxy-authenticate value, or null if that header is absent.
            if (response.status() == HttpStatus.PROXY_UNAUTHORIZED) {
                response.close();
                throw new IOException(
                        "Proxy authentication failed! Authentication method: "
                                + response.httpHeader().firstValue("proxy-authenticate").orElse(null)
                );
            }

            // For any other error status, the response body becomes the message, with a generic
            // text including the status used when the body is blank.
            if (response.status().isError()) {
                String resStr = response.bodyAsString(StandardCharsets.UTF_8);
                if (resStr.isBlank()) {
                    resStr = "could not get download file from server, error code " + response.status();
                }
                response.close();
                throw new IOException(resStr);
            }

            return response;
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        } catch (ExecutionException e) {
            // An IOException cause is rethrown as is, so callers see the original failure; any
            // other cause is wrapped in an IOException.
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw ((IOException) cause);
            } else {
                throw new IOException(e);
            }
        } catch (ClientException e) {
            throw new IOException(e);
        }
    }

    /**
     * Checks each file's checksum and length. ClosedByInterruptException passes through unwrapped
     * so downloadProgramResources can treat it as an interrupt. Any other I/O failure becomes a
     * VerificationException, which there leads to deleting the file and downloading it again.
     */
    private static CDN.@NotNull ResourceVerifier createResourceVerifier() {
        return (path, programResource) -> {
            try {
                VerificationUtil.checkFile(path, programResource.checksum, programResource.length);
            } catch (ClosedByInterruptException e) {
                throw e;
            } catch (IOException e) {
                throw new VerificationException("could not verify resource: " + programResource.relativePath, e);
            }
        };
    }
}
