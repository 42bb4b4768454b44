/*
 * Copies native libraries out of program resource archives into a "nativelibs" tree under the
 * given root directory, for resources that match the current operating system and CPU architecture
 * and that ask for extraction. Each such archive is opened as a zip file system through a jar URI,
 * and a per-resource target directory is created when absent. Each library not yet present in
 * either resource directory is copied to a temp file in that directory and then moved into place.
 * Directories and files it creates are registered with the InstallationContext, which is also
 * polled for user aborts between libraries.
 */
package com.calnolio.lnswmgr_update;

import com.calnolio.base.misc.CpuArchitecture;
import com.calnolio.base.misc.OperatingSystem;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.file.RelativeFileSystemPath;
import com.calnolio.file.ShallOverwriteFileCallback;
import com.calnolio.lnswmgr_update.util.PathsUtil;
import com.calnolio.program.NativeLibrary;
import com.calnolio.program.ProgramDescriptor;
import com.calnolio.program.ProgramPaths;
import com.calnolio.program.ProgramResource;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

class NativeLibraryExtractor {

    private static final Logger logger = LogManager.getLogger(NativeLibraryExtractor.class);

    static void extractNativeLibraries(@NotNull InstallationContext context, ProgramDescriptor descriptor, DirectoryPath rootDirectory) throws InterruptedException, IOException {
        DirectoryPath libsRootDirectory = rootDirectory.directoryPathOf("nativelibs");
        for (ProgramResource res : descriptor.programResources) {
            // Resources that fail any filter are skipped before their archive is opened, so
            // nothing is opened when no library is missing.
            if (!res.isApplicableFor(OperatingSystem.get())
                    || !res.isApplicableFor(CpuArchitecture.get())
                    || !hasExtractableLibraries(res)) {
                continue;
            } 

            logger.trace(String.format("Extracting nativelibs from %s", res.relativePath));

            // The empty map passes no options to the zip provider, and try-with-resources closes
            // each archive before the next resource is handled.
            try (FileSystem fs = FileSystems.newFileSystem(toJarUri(res), new HashMap<>())) {
                RelativeFileSystemPath nativeLibBaseDir = PathsUtil.getNativeLibsDirName(res.relativePath);

                DirectoryPath targetDirectory = libsRootDirectory.directoryPathOf(nativeLibBaseDir);
                if (!targetDirectory.exists()) {
                    targetDirectory.create();
                    // Only directories created by this call are recorded, not ones that already
                    // existed.
                    context.addCreatedDirectory(targetDirectory);
                }

                for (NativeLibrary lib : res.nativeLibraries) {
                    // Polled before every library, so an abort can stop work between two copies.
                    context.checkUserAborted();

                    logger.trace(String.format("\tExtracting nativelib %s", lib.path));

                    // The check consults the program and program data resource directories, not
                    // targetDirectory itself.
                    if (isNativeLibMissing(nativeLibBaseDir, lib.path)) {
                        // The temp file sits in the target directory, so the later move stays
                        // within that directory; a null suffix gives the default ".tmp".
                        FilePath tempFile = JdkFileBridge.toYdkFilePath(
                                Files.createTempFile(JdkFileBridge.toJdkPath(targetDirectory), "$new", null).toUri());
                        try {
                            // REPLACE_EXISTING is required because createTempFile has already
                            // created the empty file, and a plain copy would fail with
                            // FileAlreadyExistsException.
                            Files.copy(fs.getPath(lib.path.toString()), JdkFileBridge.toJdkPath(tempFile),
                                    StandardCopyOption.REPLACE_EXISTING);
                        } catch (IOException e) {
                            // Removes the partly written temp file before the error reaches the
                            // outer catch, which wraps it.
                            tempFile.deleteIfExists();
                            throw e;
                        }

                        FilePath targetFile = targetDirectory.filePathOf(lib.path);
                        // Any file already at the target path is overwritten.
                        tempFile.moveTo(targetFile, ShallOverwriteFileCallback.OVERWRITE);
                        context.addCreatedFile(targetFile);
                    }
                }
            } catch (FileAlreadyExistsException e) {
                // FileAlreadyExistsException is a subclass of IOException, so it must be caught
                // first; it is only logged, and the loop goes on with the next resource.
                logger.warn(e);
            } catch (ClosedByInterruptException e) {
                // Also an IOException subclass, caught ahead of the generic handler so an
                // interrupt is passed to the context instead of being wrapped.
                context.abortedByException(e);
            } catch (IOException e) {
                // Other I/O failures are rethrown with the resource path added, keeping the
                // original as cause.
                throw new IOException(String.format("Extraction of native libraries from resource '%s' failed!",
                        res.relativePath), e);
            }
        }
    }

    /**
     * Returns true only when the extraction flag is set and at least one library is missing; an
     * empty library list gives false.
     */
    private static boolean hasExtractableLibraries(ProgramResource res) throws IOException {
        if (res.extractNativeLibraries) {
            RelativeFileSystemPath nativeLibBaseDir = PathsUtil.getNativeLibsDirName(res.relativePath);
            for (NativeLibrary lib : res.nativeLibraries) {
                if (isNativeLibMissing(nativeLibBaseDir, lib.path)) {
                    return true;
                }
            }
        }

        return false;
    }

    // Looks up the resource in the program directory first, then in the program data directory.
    private static URI toJarUri(ProgramResource res) throws IOException {
        FilePath sourceFile = ProgramPaths.get().programDirectory.resourceDirectory.filePathOf(res.relativePath);
        if (!sourceFile.exists()) {
            sourceFile = ProgramPaths.get().programDataDirectory.resourceDirectory.filePathOf(res.relativePath);
        }

        // Only enforced when assertions are enabled; otherwise the program data path is used even
        // if it does not exist.
        assert sourceFile.exists() : "Requested resource cannot be found!";
        try {
            URI uri = JdkFileBridge.toJdkPath(sourceFile).toUri();
            return new URI("jar:" + uri.getScheme(), uri.getHost(), uri.getPath(), null);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("snh", e);
        }
    }

    // True if the library is present in neither the program nor the program data resource directory.
    private static boolean isNativeLibMissing(RelativeFileSystemPath nativeLibBaseDir, RelativeFileSystemPath libPath)
            throws IOException {
        // The lookup path is built by string concatenation, e.g. base "a" and library "b.so" give
        // "nativelibs/a/b.so".
        RelativeFileSystemPath resolvedResourcePath = RelativeFileSystemPath.of("nativelibs/" + nativeLibBaseDir + "/" + libPath);
        if (ProgramPaths.get().programDirectory.resourceDirectory.filePathOf(resolvedResourcePath).exists()
                || ProgramPaths.get().programDataDirectory.resourceDirectory.filePathOf(resolvedResourcePath).exists()) {
            return false;
        }
        return true;
    }
}
