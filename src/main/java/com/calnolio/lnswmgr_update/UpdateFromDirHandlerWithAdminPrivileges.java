/*
 * Installs update packages found in the update directory with admin rights, after first saving the
 * old JDK's custom certificates and security settings. Each matching .ln16 file is unpacked into a
 * temp directory inside the program directory, and its marker folders are moved into the matching
 * program subdirectories. The resource file is then deleted. The scan stops at the first package
 * that fails, and the run then throws UpdateException. Only after every package succeeds does it
 * patch executables, reset the JDK trust store and security file, and clean up unused resources.
 * An interrupted thread ends the work with AbortedException.
 */
package com.calnolio.lnswmgr_update;

import com.calnolio.base.io.bytes.WRandomAccessByteTunnel;
import com.calnolio.base.io.sugar.IoIterable;
import com.calnolio.base.io.zip.RZipEntry;
import com.calnolio.base.io.zip.RZipTunnel;
import com.calnolio.base.io.zip.ZipTunnels;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.file.FileSystemPath;
import com.calnolio.file.FileTunnels;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.file.ShallOverwriteFileCallback;
import com.calnolio.lnswmgr_update.cleanup.CleanupProgramDataTask;
import com.calnolio.lnswmgr_update.cleanup.CleanupProgramDirTask;
import com.calnolio.program.ProgramPaths;
import com.calnolio.program.ProgramResource;
import com.calnolio.program.SwReleaseId;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Installs all updates from the update directory that have the .ln16 file extension and a jdk_ or lnswmgr_ prefix.
 * Runs with admin privileges.
 */
public class UpdateFromDirHandlerWithAdminPrivileges extends UpdateWithAdminPrivilegesHandler {

  /**
   * Files.setPosixFilePermissions sets exactly this set, so a file made executable ends up with
   * these three execute bits and no read or write bits.
   */
  private static final Set<PosixFilePermission> executablePermissions = Set.of(
      PosixFilePermission.GROUP_EXECUTE,
      PosixFilePermission.OTHERS_EXECUTE,
      PosixFilePermission.OWNER_EXECUTE);
  private static final int bufferSize = 16;
  /**
   * isValidUpdateResource accepts only names that start with one of these two prefixes, so
   * "jdk_a.ln16" is installed and "other_a.ln16" is ignored.
   */
  private static final String jdkPrefix = "jdk_";
  private static final String programPrefix = "lnswmgr_";

  private static final Logger logger = LogManager.getLogger("Update Dir Handler with Admin Privileges");

  public UpdateFromDirHandlerWithAdminPrivileges(@Nullable String additionalParameters) throws UpdateException {
    super(additionalParameters);
  }

  @Override
  public void doExecute() throws UpdateException {
    // The legacy settings are saved before any package is moved into the JDK directory; failures
    // are only logged so the update still runs.
    try {
      Optional<CertificateLegacyHandler> certificateLegacyHandler =
          CertificateLegacyHandler.createForJdk(CertificateLegacyHandler.SW_MGR_3_Jdk_Id);
      if (certificateLegacyHandler.isPresent()) {
        certificateLegacyHandler.get().saveCustomCertificates();
      }
    } catch (IOException e) {
      logger.error("Could not extract added certificates!", e);
    }

    try {
      Optional<SecurityAlgorithmsLegacyHandler> securityAlgorithmsHandler =
          SecurityAlgorithmsLegacyHandler.createForJdk(CertificateLegacyHandler.SW_MGR_3_Jdk_Id);

      if (securityAlgorithmsHandler.isPresent()) {
        securityAlgorithmsHandler.get().saveCustomSecuritySettings();
      }
    } catch (IOException e) {
      logger.error("Could not extract added Security Settings!", e);
    }

    try (IoIterable<FileSystemPath> binaryUpdateResources = directory.children()) {

      // allMatch short-circuits, so if the second of three resources fails, the third is never
      // installed and stays in the directory for a later run.
      boolean updateSuccess = binaryUpdateResources.filter(this::isValidUpdateResource).map(FileSystemPath::toExistingFilePath).allMatch(this::installUpdate);

      if (!updateSuccess) {
        throw new UpdateException(UpdateException.Type.ERROR_DURING_UPDATE);
      }

      // Each follow-up step has its own try, so one failing step is logged and does not stop the
      // steps after it.
      try {
        DirectoryPath binDirectory = ProgramPaths.get().programDirectory.binDirectory;
        ExecutablePatcher.create().applyAvailablePatches(binDirectory, binDirectory);
      } catch (IOException e) {
        logger.error("Could not patch executables!", e);
      }

      try {
        CertificateLegacyHandler.deleteDefaultTrustStore(CertificateLegacyHandler.SW_MGR_3_Jdk_Id);
      } catch (IOException e) {
        logger.error("Could not delete default JDK trust store!", e);
      }

      try {
        SecurityAlgorithmsLegacyHandler.resetSecurityFile(CertificateLegacyHandler.SW_MGR_3_Jdk_Id);
      } catch (IOException e) {
        logger.error("Could not delete default JDK security file!", e);
      }

      try {
        CleanupProgramDirTask.deleteUnusedResources();
        CleanupProgramDataTask.deleteUnusedResources(true);
      } catch (IOException e) {
        logger.error("Could not delete unused resources!", e);
      }

    } catch (IOException e) {
      // Reached when listing or closing the update directory fails, not when a single package
      // fails.
      logger.fatal("could not scan update directory: " + directory, e);
      throw new UpdateException(UpdateException.Type.ERROR_DURING_UPDATE);
    }
  }

  /**
   * Installs the updates from a given updateResource, that holds a set of zip files. All zip files are loaded and their content is put into specific target directories.
   * A marker is used in the zip to specify which target dir to use.
   * @param file to extract the zip files from
   */
  private boolean installUpdate(FilePath file) {
    // Returns false on any extract or move failure; AbortedException from checkInterrupted is
    // unchecked and passes through, though the finally block still runs.
    logger.trace("installing update: " + file);
    String fileName = file.name();
    checkInterrupted();

    DirectoryPath tempDirectory;
    try {
      // A resource that cannot be unpacked is deleted at once, and no temp directory is left to
      // clean up.
      tempDirectory = extractResource(file, fileName);
    } catch (IOException e) {
      logger.error("Could not extract updateResource, deleting corrupt resource " + file, e);
      deleteUpdateResource(file);
      return false;
    }

    // The order matters because moveExtractedResources deletes each source folder after moving it.
    // "nativelibs" leaves ".resource" before ".resource" is moved as a whole, and release folders
    // leave before the final catch-all moves whatever remains in the temp root with OVERRIDE. Only
    // ".bin" and that final step replace existing files; the other steps keep what is already
    // installed.
    try {
      // install native libs #1
      moveExtractedResources(
          tempDirectory.directoryPathOf(".resource").directoryPathOf("nativelibs"),
          ProgramPaths.get().programDirectory.resourceDirectory.directoryPathOf("nativelibs"),
          MoveOption.SKIP_EXISTING);

      // install resources
      moveExtractedResources(
          tempDirectory.directoryPathOf(".resource"),
          ProgramPaths.get().programDirectory.resourceDirectory,
          MoveOption.SKIP_EXISTING);

      // install jdk
      moveExtractedResources(
          tempDirectory.directoryPathOf(".jdk"),
          ProgramPaths.get().programDirectory.jdkDirectory,
          MoveOption.SKIP_EXISTING);

      // install bin
      moveExtractedResources(
          tempDirectory.directoryPathOf(".bin"),
          ProgramPaths.get().programDirectory.binDirectory,
          MoveOption.OVERRIDE);

      // install computer
      moveExtractedResources(
          tempDirectory.directoryPathOf(".computer"),
          ProgramPaths.get().programDirectory.computerDirectory,
          MoveOption.SKIP_EXISTING);

      // install releases
      moveSwReleaseDirectories(tempDirectory,
          ProgramPaths.get().programDirectory.path);

      // install native libs #2 and other files
      moveExtractedResources(
          tempDirectory,
          ProgramPaths.get().programDirectory.path,
          MoveOption.OVERRIDE);
    } catch(IOException e) {
      // The finally block still removes the temp directory and the resource, so a failed package
      // is not retried.
      logger.error("Could not process updateResource " + file, e);
      return false;
    } finally {

      // delete temp update folder (if not moved already)
      try {
        // After a full install, the last move has already deleted the temp root, hence
        // deleteIfExists.
        tempDirectory.deleteIfExists();
      } catch (IOException e) {
        logger.fatal("Could not delete temp directory: " + tempDirectory, e);
      }

      deleteUpdateResource(file);
    }

    return true;
  }

  /**
   * Deletion errors are only logged, so a leftover resource does not change the install result.
   */
  private void deleteUpdateResource(FilePath file) {
    // delete update resource
    try {
      file.delete();
    } catch (IOException e) {
      logger.fatal("Could not delete update resource: " + file, e);
    }
  }

  /**
   * Extracts the given update resource into a new temp directory.
   *
   * @return Temp directory which holds the extracted zip files / folder structure
   */
  private DirectoryPath extractResource(FilePath updateResourceFile, String programResourceName) throws IOException {
    // The temp directory is created inside the program directory tree, so the later ATOMIC_MOVE
    // calls move paths within that tree.
    DirectoryPath tempDirectory = DirectoryPath.of(
        Files.createTempDirectory(JdkFileBridge.toJdkPath(ProgramPaths.get().programDirectory.path), "$temp_update")
            .toAbsolutePath().toString());

      try (RZipTunnel rZipTunnel = ZipTunnels.read(ProgramResource.read(updateResourceFile, programResourceName, bufferSize,
          ProgramPaths.get().resourceVerifierLookup()));
       ) {

        logger.trace("Using tempdir: " + tempDirectory);

        // Directory entries become folders; file entries are written with overwrite under the temp
        // root, keeping the zip's folder layout, including the dot-prefixed marker folders.
        while (rZipTunnel.hasNext()) {
          try (RZipEntry zipEntry = rZipTunnel.next();
          ) {
            checkInterrupted();
            if (zipEntry.isDirectory()) {
              tempDirectory.directoryPathOf(zipEntry.name()).createIfNotExists();
            } else {
              FilePath filePath = tempDirectory.filePathOf(zipEntry.name());
              logger.trace("Extracting: " + filePath);
              try (WRandomAccessByteTunnel byteTunnel = FileTunnels.create(filePath,
                  ShallOverwriteFileCallback.OVERWRITE)) {
                zipEntry.transferRemaining(byteTunnel);
              }

              // Only two JDK helper paths get execute bits; every other extracted file keeps the
              // permissions FileTunnels.create gives it.
              if (needsExecutePermission(filePath)) {
                makeExecutable(JdkFileBridge.toJdkPath(filePath));
              }
            }
          }
        }
      } catch (ClosedByInterruptException e) {
        throw new AbortedException();
      } catch (IOException e) {
        // On any other failure the partly filled temp directory is removed before the error is
        // rethrown to installUpdate.
        try {
          tempDirectory.deleteIfExists();
        } catch (IOException ex) {
          logger.fatal("Could not delete temp directory: " + tempDirectory, ex);
        }

        // An interrupt may arrive wrapped in another IOException, so the cause is checked too.
        if (e.getCause() instanceof ClosedByInterruptException) {
          throw new AbortedException();
        }
        throw e;
      }

    return tempDirectory;
  }

  private boolean needsExecutePermission(@NotNull FilePath filePath) {
    // Matches on the full path string, so ".../.jdk/bin/jarsigner" qualifies, while "jarsigner" on
    // its own does not.
    return filePath.toString().endsWith("bin/jarsigner") || filePath.toString().endsWith("lib/jspawnhelper");
  }

  /**
   * Makes the specified {@code file} executable.
   *
   * @param file is the file to change permissions on make executable.
   */
  private static void makeExecutable(@NotNull Path file) {
    try {
      // On file systems without a POSIX view, such as the default on Windows, this does nothing.
      // Any failure is only logged as a warning.
      if (file.getFileSystem().supportedFileAttributeViews().contains("posix")) {
        Files.setPosixFilePermissions(file, executablePermissions);
      }
    } catch (Exception e) {
      logger.warn("could not make file '" + file + "' executable");
    }
  }

  private void moveSwReleaseDirectories(DirectoryPath fromPath, DirectoryPath toPath) throws IOException {
    try (IoIterable<FileSystemPath> children = fromPath.children()) {
      // Only dot-prefixed folders whose rest passes SwReleaseId.isValid are moved here. Others,
      // such as ".bin", have already been moved or stay for the final move.
      children.filter(fileSystemPath -> {
        String dirName = fileSystemPath.name();
        return dirName.startsWith(".")
            && SwReleaseId.isValid(dirName.substring(1));
      }).forEach(fileSystemPath -> moveResource(fileSystemPath, toPath,
          MoveOption.SKIP_EXISTING));
    } catch (UncheckedIOException e) {
      // moveResource wraps IOException so it can run inside the lambda; the cause is unwrapped
      // back into the declared checked exception.
      throw e.getCause();
    }
  }

  public enum MoveOption {
    SKIP_EXISTING,
    OVERRIDE
  }

  private void moveExtractedResources(DirectoryPath fromPath, DirectoryPath toPath, MoveOption option) throws IOException {
    // A package without a given marker folder, for example no ".computer", skips that step.
    if (!fromPath.exists()) { return; }

    try (IoIterable<FileSystemPath> children = fromPath.children()) {
      children.forEach(sp -> moveResource(sp, toPath, option));
    } catch (UncheckedIOException e) {
      throw e.getCause();
    }
    // The source folder has been emptied by moveResource; for the temp root this call removes the
    // whole temp directory.
    fromPath.delete();
  }

  private void moveResource(FileSystemPath fileSystemPath, DirectoryPath toPath, MoveOption option) {
    checkInterrupted();

    try {
      // The item keeps its own name under the target folder.
      Path targetPath = JdkFileBridge.toJdkPath(toPath).resolve(fileSystemPath.name());
      if (option == MoveOption.OVERRIDE) {
        logger.trace(String.format("Moving extracted resource '%s' to '%s'. ", fileSystemPath, toPath));
        Files.move(JdkFileBridge.toJdkPath(fileSystemPath), targetPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      } else if (option == MoveOption.SKIP_EXISTING) {
        // With SKIP_EXISTING an existing target is never touched, even if the package holds a
        // different version.
        if (Files.notExists(targetPath)) {
          logger.trace(String.format("Moving extracted resource '%s' to '%s'. ", fileSystemPath, toPath));
          Files.move(JdkFileBridge.toJdkPath(fileSystemPath), targetPath, StandardCopyOption.ATOMIC_MOVE);
        } else {
          logger.trace(String.format("Skipping resource and deleting temp, because it is present '%s' to '%s'. ", fileSystemPath, toPath));
        }
      } else {
        logger.warn(String.format("unknown MoveOption (%s) for resource '%s' to '%s'. ", option, fileSystemPath, toPath));
      }

      // After a move the source is gone and nothing matches here; after a skip the extracted copy
      // is deleted so the parent folder can be deleted later.
      if (fileSystemPath.isExistingFile()) {
        fileSystemPath.toExistingFilePath().delete();
      } else if (fileSystemPath.isExistingDirectory()) {
        fileSystemPath.toExistingDirectoryPath().delete();
      }
    } catch (IOException e) {
      // Unchecked so it can leave forEach lambdas; the callers turn it back into IOException.
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Throws an exception if the current {@link Thread} is interrupted.
   */
  private void checkInterrupted() throws AbortedException {
    // Thread.interrupted clears the flag, so the abort is raised once, as AbortedException.
    if (Thread.interrupted()) {
      throw new AbortedException();
    }
  }

  private boolean isValidUpdateResource(FileSystemPath potentialUpdateResource) {
    String fileName = potentialUpdateResource.name();
    // All three conditions must hold: "lnswmgr_a.ln16" is valid, "lnswmgr_a.zip" is not, and a
    // directory named "jdk_a.ln16" is not.
    boolean isValid =
        potentialUpdateResource.isExistingFile()
            && fileName.endsWith(".ln16")
            && (fileName.startsWith(jdkPrefix) || fileName.startsWith(programPrefix));

    if (!isValid) {
      logger.info("ignoring  " + potentialUpdateResource + ", that is not a valid update resource. ");
    }
    return isValid;
  }
}
