/*
 * Base class for an update step run with administrator privileges that coordinates with another
 * process through a SingleInstance tied to an update directory. The constructor resolves the
 * directory, and execute then acquires the instance, which must be alive and not local. It sends
 * "init", whose asynchronous reply "kill" interrupts the calling thread. It then runs the
 * subclass's doExecute and finally reports "success", "failed" or "aborted" through the same
 * instance.
 */
package com.calnolio.lnswmgr_update;

import com.calnolio.file.DirectoryPath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.program.ProgramPaths;
import com.calnolio.singleinstance.SingleInstance;
import com.calnolio.singleinstance.SingleInstanceManager;

import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.InvalidPathException;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class UpdateWithAdminPrivilegesHandler {

    private static final Logger logger = LogManager.getLogger(UpdateWithAdminPrivilegesHandler.class);

    /**
     * The path that SingleInstanceManager binds the instance to; a null constructor argument
     * selects "$update" under the program data offline root.
     */
    final DirectoryPath directory;

    protected UpdateWithAdminPrivilegesHandler(final @Nullable String dir) throws UpdateException {
        this.directory = resolveDirectory(dir);
    }

    public final void execute() throws UpdateException, InterruptedException {
        SingleInstance si = acquireSingleInstance();
        // Starts as "failed" so that UpdateException, InterruptedException or any other unchecked
        // error is reported as failure.
        String status = "failed";
        try {
            doExecute();
            status = "success";
        } catch (AbortedException ae) {
            status = "aborted";
            // The abort is turned into a plain InterruptedException without a cause; the finally
            // block still reports "aborted".
            throw new InterruptedException();
        } finally {
            // Runs on every exit path, so the other process always receives exactly one final
            // status.
            si.sendNewActivation(new String[]{status});
        }
    }

    protected abstract void doExecute() throws UpdateException, InterruptedException;

    @NotNull
    private static DirectoryPath resolveDirectory(final @Nullable String dir) throws UpdateException {
        DirectoryPath directory;
        if (dir == null) {
            directory = ProgramPaths.get().programDataDirectory.offlineProgramRootDirectory.directoryPathOf("$update");
        } else {
            try {
                directory = DirectoryPath.of(dir);
            } catch (InvalidPathException e) {
                // A malformed path string becomes an UpdateException instead of escaping as an
                // unchecked exception.
                throw new UpdateException(UpdateException.Type.ERROR_DURING_UPDATE, e);
            }
        }
        return directory;
    }

    @NotNull
    private SingleInstance acquireSingleInstance() throws InterruptedException, UpdateException {
        SingleInstance si;
        try {
            si = SingleInstanceManager.initSingleInstance(JdkFileBridge.toJdkPath(this.directory), (t) -> {
                logger.error(t.getMessage(), t);
            });
        } catch (ClosedByInterruptException e) {
            // An interrupt while opening the instance is reported as InterruptedException instead
            // of an update error.
            throw new InterruptedException();
        } catch (IOException e2) {
            throw new UpdateException(UpdateException.Type.ERROR_DURING_UPDATE, e2);
        }

        // Both conditions are required; any other state is logged as fatal and aborts the update
        // before doExecute runs.
        if (!si.isAlive() || si.isLocal()) {
            logger.fatal("Could not acquire SingleInstance for directory: '{}'. The instance must be "
                    + "alive and not a locale one, but was: [alive: {}, local: {}].", this.directory, si.isAlive(), si.isLocal());
            throw new UpdateException(UpdateException.Type.ERROR_DURING_UPDATE);
        }

        watchForKillSignal(si);
        return si;
    }

    private void watchForKillSignal(@NotNull SingleInstance si) {
        // Captured here because the callback may run later on another thread, where currentThread
        // would name a different thread.
        Thread workingThread = Thread.currentThread();
        si.sendNewActivation(new String[]{"init"}).whenComplete((result, e) -> {
            // Only a one-element reply equal to "kill" interrupts; a null result, including one
            // from exceptional completion, or any other reply is just logged.
            if (result == null || result.length != 1 || !result[0].equals("kill")) {
                logger.error(String.format("Unknown signal received: %s", Arrays.toString(result)));
                return;
            }

            logger.trace("Interrupting worker thread");
            workingThread.interrupt();
        });
    }

    /**
     * Unchecked, so doExecute can throw it without declaring it; execute maps it to the "aborted"
     * status.
     */
    static final class AbortedException extends RuntimeException {
    }

}
