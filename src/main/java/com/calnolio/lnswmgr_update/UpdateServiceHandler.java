package com.calnolio.lnswmgr_update;

import com.calnolio.base.misc.OperatingSystem;
import com.calnolio.lnswmgr_update._internal.WindowsUpdateServiceHandler;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Handler for the service that runs program updates.
 */
public interface UpdateServiceHandler {

    /**
     * Blocks until the update service handler has started the update service.
     *
     * @throws ServiceUpdateException if an error occurs when trying to initiate the
     *                                update
     * @throws InterruptedException   if the blocking process was interrupted
     */
    void startUpdateService() throws ServiceUpdateException, InterruptedException;

    /**
     * Blocks until the update service handler has started the update service.
     *
     * @param arguments the arguments to be passed to the update service
     * @throws ServiceUpdateException if an error occurs when trying to initiate the
     *                                update
     * @throws InterruptedException   if the blocking process was interrupted
     */
    void startUpdateService(List<String> arguments) throws ServiceUpdateException, InterruptedException;

    /**
     * Returns the status of the Update Service.
     *
     * @return The status of the Update Service
     * @throws ServiceUpdateException if an error occurs in communicating with the
     *                                service
     * @throws InterruptedException   if the blocking process was interrupted
     */
    @NotNull
    ServiceStatus getUpdateServiceStatus() throws ServiceUpdateException, InterruptedException;

    /**
     * Waits for the update service.
     *
     * @throws ServiceUpdateException if an error occurs in communicating with the
     *                                service
     * @throws InterruptedException   if the blocking process was interrupted
     */
    void waitForUpdateService() throws ServiceUpdateException, InterruptedException;

    /**
     * @return true if an update service handler is available for the current OS
     */
    static boolean isServiceHandlerAvailable() {
        switch (OperatingSystem.get()) {
            case WINDOWS:
                // Only Windows has a service handler; on every other OS the caller falls back to
                // the admin executable.
                return WindowsUpdateServiceHandler.isInstalled();
            default:
                return false;
        }
    }

    /**
     * Creates a new instance of an update service handler for this OS.
     *
     * @return A fully initialized instance of an {@link UpdateServiceHandler}.
     * @throws ServiceUpdateException if no service handler is available or an error
     *                                occured during handler creation
     */
    static UpdateServiceHandler create() throws ServiceUpdateException {
        switch (OperatingSystem.get()) {
            case WINDOWS:
                // Checked again here so create never returns a handler when the service is not
                // installed, even if the state changed since the caller's check; -1 is passed in
                // place of a real error code.
                if (isServiceHandlerAvailable())
                    return new WindowsUpdateServiceHandler();
                throw new ServiceUpdateException(ServiceUpdateException.Type.SERVICE_ACCESS_ERROR,
                        "Acme_UpdateService", -1);
            default:
                throw new ServiceUpdateException(ServiceUpdateException.Type.UNSUPPORTED_OS, "-", -1);
        }
    }
}
