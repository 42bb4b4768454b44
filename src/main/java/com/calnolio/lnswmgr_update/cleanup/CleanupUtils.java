/*
 * Stages program descriptors (files ending in ".ln6") into per-program subdirectories of the
 * newprograms directory, deletes those subdirectories again, and walks program data directories to
 * read every descriptor found. The two public methods hold a shared lock on the newprograms
 * directory, waiting at most five seconds for it, while they change its contents. Descriptor
 * collection runs readProgramDescriptors with a depth predicate that decides which subdirectories
 * are entered. Deletion relies on deleteDirectoryExcept, which removes files first and then each
 * directory that is left empty.
 */
package com.calnolio.lnswmgr_update.cleanup;

import com.calnolio.base.collection.list.WList;
import com.calnolio.base.io.sugar.IoIterable;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.file.FileSystemPath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.file.ShallOverwriteFileCallback;
import com.calnolio.lnswmgr_update.util.PathsUtil;
import com.calnolio.program.ProgramDescriptor;
import com.calnolio.program.ProgramPaths;
import com.calnolio.program.SwReleaseDirectory;
import com.calnolio.singleinstance.lock.CombinedLocks;
import com.calnolio.singleinstance.lock.LockGuard;
import com.calnolio.singleinstance.lock.LockInterruptedException;
import com.calnolio.singleinstance.lock.LockTimeoutException;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class CleanupUtils {

    private static final Logger logger = LogManager.getLogger(CleanupUtils.class);

    private CleanupUtils() {
    }

    /**
     * Adds a program descriptor to the newprograms directory.
     * Creates the directory if needed.
     */
    public static @NotNull DirectoryPath addProgramDescriptorToNewPrograms(String programDirName, FilePath programDescriptor, String programDescriptorName)
            throws IOException, LockTimeoutException, LockInterruptedException {
        DirectoryPath newProgramsDir = PathsUtil.getNewProgramsDir(true);
        DirectoryPath newProgramDir = newProgramsDir.directoryPathOf(programDirName);

        // The lock is held while the program subdirectory is created and the descriptor is copied,
        // and it is released before the directory is returned. If it cannot be acquired in time,
        // the signature's lock exceptions are thrown and nothing is copied.
        try (LockGuard ignored = CombinedLocks.sharedLock(JdkFileBridge.toJdkPath(newProgramsDir), Duration.ofSeconds(5))) {
            newProgramDir.createIfNotExists();
            // Ensures the ".ln6" suffix: "app" becomes "app.ln6", while "app.ln6" stays unchanged.
            String fileName = programDescriptorName.endsWith(".ln6") ? programDescriptorName : programDescriptorName + ".ln6";
            // The overwrite callback makes the copy fail with an IOException when the target file
            // already exists, rather than replacing it.
            programDescriptor.copyTo(newProgramDir.filePathOf(fileName), ShallOverwriteFileCallback.THROW_IO_EXCEPTION);
        }
        return newProgramDir;
    }

    /**
     * Deletes the given directory, which must be located under the newprograms directory, and afterwards
     * deletes the newprograms directory itself if it has no subdirectories left.
     */
    public static void deleteNewProgramsDir(DirectoryPath newProgramsDirToDelete)
            throws IOException, LockTimeoutException, LockInterruptedException {
        DirectoryPath newProgramsDir = PathsUtil.getNewProgramsDir(false);
        // Rejects the newprograms directory itself and any path whose string form does not begin
        // with the newprograms path's string form. The check compares text and does not resolve
        // the paths.
        if (newProgramsDir.equals(newProgramsDirToDelete) || !newProgramsDirToDelete.toString().startsWith(newProgramsDir.toString())) {
            throw new IllegalArgumentException(String.format("the given directory must be located under %s", newProgramsDir.toString()));
        }

        // If the newprograms directory does not exist, nothing is deleted, not even the given
        // directory.
        if (newProgramsDir.exists()) {
            try (LockGuard ignored = CombinedLocks.sharedLock(JdkFileBridge.toJdkPath(newProgramsDir), Duration.ofSeconds(5))) {
                // No files to keep are passed, so the whole given tree is removed, including its
                // root.
                deleteDirectoryExcept(newProgramsDirToDelete);
            } finally {
                // The finally block runs after the lock has been released. It also runs when
                // acquiring the lock or deleting throws, so an emptied newprograms directory is
                // removed in every case.
                deleteDirectoryIfEmpty(newProgramsDir);
            }
        }
    }

    static @NotNull List<ProgramDescriptor> collectAllProgramDescriptors() throws IOException {
        List<ProgramDescriptor> allDescriptors = new ArrayList<>();

        // add descriptors from offline programs dir
        readProgramDescriptors(ProgramPaths.get().programDataDirectory.offlineProgramRootDirectory, (depth, path) -> {
            if (depth == 2) { // category/version
                return SwReleaseDirectory.isValid(path.getFileName().toString());
            } else return depth < 2; // category
        }, allDescriptors);
        // add descriptors from online programs dir, descending up to four levels below its parent
        readProgramDescriptors(ProgramPaths.get().programDataDirectory.onlineProgramRootDirectory.parent(), (depth, path) -> {
            // Depth is counted from the parent of the online root. Directories at depths 1 to 4
            // are entered, and files directly inside a depth-4 directory are still visited.
            return depth <= 4;
        }, allDescriptors);

        return allDescriptors;
    }

    static @NotNull List<ProgramDescriptor> collectProgramDescriptors(@NotNull DirectoryPath rootPath) throws IOException {
        List<ProgramDescriptor> allDescriptors = new ArrayList<>();
        // The predicate accepts every depth, so only hidden or unreadable directories limit the
        // walk.
        readProgramDescriptors(rootPath, (depth, path) -> true, allDescriptors);
        return allDescriptors;
    }

    /*
     * ***************************************************************************************************************
     * internal
     * ***************************************************************************************************************
     */

    static void deleteDirectoryExcept(DirectoryPath rootPath, FilePath... filesToKeep) throws IOException {
        // A missing root is not an error. Otherwise every file except those in filesToKeep is
        // deleted, along with every directory that ends up empty.
        if (!rootPath.exists()) {
            return;
        }
        // FOLLOW_LINKS makes the walk enter linked directories, so their contents are deleted as
        // well.
        Files.walkFileTree(JdkFileBridge.toJdkPath(rootPath), EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<>() {

            @Override
            public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                for (FilePath fileToKeep : filesToKeep) {
                    // Matching uses Path equality against the converted keep paths, so a kept file
                    // must resolve to exactly the same path as the one visited.
                    if (path.equals(JdkFileBridge.toJdkPath(fileToKeep))) {
                        return FileVisitResult.CONTINUE;
                    }
                }
                Files.delete(path);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // Runs after a directory's entries have been handled. Any directory that still
                // holds kept files stays, and so do its ancestors, the root among them.
                if (CleanupUtils.isDirectoryEmpty(dir)) {
                    Files.delete(dir);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Deletion is attempted whenever the directory has no subdirectories, even if plain files
     * remain. An IOException is logged at info level and swallowed, so callers never see it.
     */
    static void deleteDirectoryIfEmpty(DirectoryPath rootPath) {
        try (IoIterable<FileSystemPath> subPaths = rootPath.children()) {
            WList<FileSystemPath> children = subPaths.collect(WList.collector());
            boolean noChildrenDirectories = children.noneMatch(FileSystemPath::isExistingDirectory);
            logger.debug("trying to delete newprogramsdir with children {}", children.map(FileSystemPath::name).toString(", "));
            if (noChildrenDirectories) {
                rootPath.delete();
                logger.debug("deleted newprogramsdir");
            }
        } catch (IOException e) {
            logger.info("could not delete newprogramsdir", e);
        }
    }

    private static void readProgramDescriptors(@NotNull DirectoryPath rootPath,
                                               @NotNull BiPredicate<Integer, Path> descensionPredicate,
                                               @NotNull List<ProgramDescriptor> result) throws IOException {
        if (!rootPath.exists()) {
            return;
        }
        SimpleFileVisitor<Path> traversalVisitor = new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path subPath, BasicFileAttributes basicFileAttributes) throws IOException {
                // skip the root path
                if (subPath.equals(JdkFileBridge.toJdkPath(rootPath))) {
                    return FileVisitResult.CONTINUE;
                } else if ((subPath.getFileName() != null && subPath.getFileName().toString().startsWith(".")) || !Files.isReadable(subPath)) {
                    return FileVisitResult.SKIP_SUBTREE;
                } else if (descensionPredicate.test(JdkFileBridge.toJdkPath(rootPath).relativize(subPath).getNameCount(), subPath)) {
                    return FileVisitResult.CONTINUE;
                } else {
                    return FileVisitResult.SKIP_SUBTREE;
                }
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attr) throws IOException {
                // Only ".ln6" files are parsed. Any exception from ProgramDescriptor.read ends the
                // whole walk, and the descriptors added so far remain in result.
                if (file.getFileName().toString().endsWith(".ln6")) {
                    result.add(ProgramDescriptor.read(JdkFileBridge.toYdkFilePath(file.toUri()), ProgramPaths.get().resourceVerifierLookup()));
                }
                return FileVisitResult.CONTINUE;
            }
        };
        Files.walkFileTree(JdkFileBridge.toJdkPath(rootPath), EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, traversalVisitor);
    }

    private static boolean isDirectoryEmpty(Path directory) throws IOException {
        try (Stream<Path> entries = Files.list(directory)) {
            // Files.list is closed by try-with-resources, and reading only the first entry avoids
            // listing the whole directory.
            return entries.findFirst().isEmpty();
        }
    }
}
