/*
 * Stand-in for the maker's module com.calnolio.program: the directories of the installed program
 * and of its data, read from the system properties calnolio.programDirectory and
 * calnolio.programDataDirectory on every call of get().
 */
package com.calnolio.program;

import com.calnolio.base.collection.list.IList;
import com.calnolio.file.DirectoryPath;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class ProgramPaths {
    public static final String PROGRAM_DIRECTORY_PROPERTY = "calnolio.programDirectory";
    public static final String PROGRAM_DATA_DIRECTORY_PROPERTY = "calnolio.programDataDirectory";
    /**
     * Main class of the stand-in for the admin executable, found on the caller's class path.
     */
    private static final String ADMIN_MAIN_CLASS = "com.calnolio.admin.CalnoLioAdmin";

    public final ProgramDirectory programDirectory;
    public final ProgramDataDirectory programDataDirectory;

    private ProgramPaths(DirectoryPath programDirectory, DirectoryPath programDataDirectory) {
        this.programDirectory = new ProgramDirectory(programDirectory);
        this.programDataDirectory = new ProgramDataDirectory(programDataDirectory);
    }

    public static ProgramPaths get() {
        return new ProgramPaths(directory(PROGRAM_DIRECTORY_PROPERTY), directory(PROGRAM_DATA_DIRECTORY_PROPERTY));
    }

    public ResourceVerifierLookup resourceVerifierLookup() {
        return new ResourceVerifierLookup();
    }

    private static DirectoryPath directory(String property) {
        String path = System.getProperty(property);
        if (path == null) {
            throw new IllegalStateException("system property " + property + " is not set");
        }
        return DirectoryPath.of(path);
    }

    public static final class ProgramDirectory {
        public final DirectoryPath path;
        public final DirectoryPath binDirectory;
        public final DirectoryPath jdkDirectory;
        public final DirectoryPath resourceDirectory;
        public final DirectoryPath computerDirectory;

        private ProgramDirectory(DirectoryPath path) {
            this.path = path;
            this.binDirectory = path.directoryPathOf("bin");
            this.jdkDirectory = path.directoryPathOf("jdk");
            this.resourceDirectory = path.directoryPathOf("resources");
            this.computerDirectory = path.directoryPathOf("computer");
        }

        /**
         * The command that runs the admin executable with the given arguments: here a JVM with
         * this JVM's class path and directory settings.
         */
        public List<String> createProcessBuilderCommandForCalnoLioAdminExe(IList<String> arguments) {
            List<String> command = new ArrayList<>(List.of(
                    Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"),
                    "-D" + PROGRAM_DIRECTORY_PROPERTY + "=" + System.getProperty(PROGRAM_DIRECTORY_PROPERTY),
                    "-D" + PROGRAM_DATA_DIRECTORY_PROPERTY + "=" + System.getProperty(PROGRAM_DATA_DIRECTORY_PROPERTY),
                    ADMIN_MAIN_CLASS));
            arguments.forEach(command::add);
            return command;
        }
    }

    public static final class ProgramDataDirectory {
        public final DirectoryPath path;
        public final DirectoryPath resourceDirectory;
        public final DirectoryPath offlineProgramRootDirectory;
        public final DirectoryPath onlineProgramRootDirectory;

        private ProgramDataDirectory(DirectoryPath path) {
            this.path = path;
            this.resourceDirectory = path.directoryPathOf("resources");
            this.offlineProgramRootDirectory = path.directoryPathOf("offline");
            // its parent holds the online program roots and nothing else
            this.onlineProgramRootDirectory = path.directoryPathOf("online").directoryPathOf("programs");
        }
    }
}
