/*
 * Stand-in for the admin executable CalnoLioAdmin, the maker's program that hosts the updater's
 * admin side with admin rights. ProgramPaths.createProcessBuilderCommandForCalnoLioAdminExe starts
 * it in a JVM of its own; it exits with 0 when the update succeeded and with 1 otherwise.
 *
 *   executeUpdate -updateFile=DIR                  installs the update resources in DIR
 *   executeUpdateFromDownload -installationID=ID   joins the waiting instance and logs the id
 */
package com.calnolio.admin;

import com.calnolio.lnswmgr_update.UpdateException;
import com.calnolio.lnswmgr_update.UpdateFromDirHandlerWithAdminPrivileges;
import com.calnolio.lnswmgr_update.UpdateWithAdminPrivilegesHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class CalnoLioAdmin {
    private static final Logger logger = LogManager.getLogger(CalnoLioAdmin.class);

    private CalnoLioAdmin() {
    }

    public static void main(String[] args) {
        int exitCode = 1;
        try {
            run(args);
            exitCode = 0;
        } catch (UpdateException | InterruptedException | RuntimeException e) {
            logger.error("Admin command failed: " + String.join(" ", args), e);
        }
        System.exit(exitCode);
    }

    private static void run(String[] args) throws UpdateException, InterruptedException {
        String command = args.length > 0 ? args[0] : "";
        String parameter = args.length > 1 ? args[1] : "";
        switch (command) {
            case "executeUpdate" -> new UpdateFromDirHandlerWithAdminPrivileges(value(parameter, "-updateFile=")).execute();
            case "executeUpdateFromDownload" -> new UpdateFromDownloadHandler(value(parameter, "-installationID=")).execute();
            default -> throw new IllegalArgumentException("unknown command: " + command);
        }
    }

    private static String value(String parameter, String name) {
        if (!parameter.startsWith(name)) {
            throw new IllegalArgumentException("expected " + name + "<value>, got: " + parameter);
        }
        return parameter.substring(name.length());
    }

    /**
     * Joins the instance that waits on the default update directory; the download and
     * installation of an installation's update are beyond this stand-in, so it only logs the id.
     */
    private static final class UpdateFromDownloadHandler extends UpdateWithAdminPrivilegesHandler {
        private final String installationId;

        private UpdateFromDownloadHandler(String installationId) throws UpdateException {
            super(null);
            this.installationId = installationId;
        }

        @Override
        protected void doExecute() {
            logger.info("update from download requested for installation " + installationId);
        }
    }
}
