package com.calnolio.lnswmgr_update._internal;

import com.calnolio.lnswmgr_update.ServiceState;
import com.calnolio.lnswmgr_update.ServiceStatus;
import com.calnolio.lnswmgr_update.ServiceUpdateException;
import com.calnolio.lnswmgr_update.UpdateServiceHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Windows implementation of {@link UpdateServiceHandler}, see that class' documentation for more information.
 */
public class WindowsUpdateServiceHandler implements UpdateServiceHandler {

    // CONST

    private final static Logger log = LogManager.getLogger();

    /**
     * start goes through sc.exe with inherited IO, while the query commands use "sc" and read its
     * output.
     */
    private final static String scCommand = "sc.exe";
    private final static String serviceName = "CalnoLio_UpdateService";

    @Override
    public void startUpdateService() throws ServiceUpdateException, InterruptedException {
        startService(Collections.emptyList());
    }

    @Override
    public void startUpdateService(List<String> commandArguments) throws ServiceUpdateException, InterruptedException {
        startService(commandArguments);
    }

    @Override
    @NotNull
    public ServiceStatus getUpdateServiceStatus() throws ServiceUpdateException, InterruptedException {
        return queryServiceStatus(serviceName);
    }

    @Override
    public void waitForUpdateService() throws ServiceUpdateException, InterruptedException {
        waitForServiceStop();
    }

    /**
     * Checks if the update service is installed using the {@code sc qc} command.
     *
     * @return true when installed, false otherwise
     */
    public static boolean isInstalled() {
        try {
            // The exit code is read before stdout. Output large enough to fill the pipe buffer
            // could block waitFor.
            Process sc = new ProcessBuilder(List.of("sc", "qc", serviceName)).start();
            if (sc.waitFor() != 0) {
                // Exit code is not 0
                return false;
            } else {
                Map<String, String> map = parseKeyValues(sc.getInputStream().readAllBytes());
                // A start type of 4 means the service is disabled.
                return parseIntField(map.getOrDefault("START_TYPE", "4")) != 4;
            }
        } catch (IOException | InterruptedException e) {
            // sc could not be run or was interrupted.
            return false;
        }
    }

    /**
     * Arguments are added after the service name, which is where sc start passes them to the
     * service.
     */
    private void startService(List<String> commandArguments) throws ServiceUpdateException, InterruptedException {
        log.trace(String.format("Starting service '%s'", serviceName));
        List<String> scCommandLine = new ArrayList<>(3 + commandArguments.size());
        scCommandLine.add(scCommand);
        scCommandLine.add("start");
        scCommandLine.add(serviceName);
        scCommandLine.addAll(commandArguments);
        // There is no retry limit. The loop ends only on success, on a different error, or on
        // interruption.
        for (int trials = 1; ; trials++) {
            try {
                runScCommand(scCommandLine);
                return;
            } catch (ServiceUpdateException e) {
                if (e.getType() == ServiceUpdateException.Type.SERVICE_ALREADY_RUNNING) {
                    // Retry after the running service has stopped.
                    log.info(String.format("Starting service '%s' failed, because it is already running. Tries so far '%d', retrying...", serviceName, trials));
                    // Waits until the service reports STOPPED and then tries to start it again.
                    waitForUpdateService();
                } else {
                    throw e;
                }
            }
        }
    }

    @NotNull
    private ServiceStatus queryServiceStatus(String serviceName) throws ServiceUpdateException, InterruptedException {
        // The exit code stays -1 if the process could not be started, and that value is passed on
        // in the exception.
        int exitCode = -1;
        try {
            Process process = new ProcessBuilder(List.of("sc", "queryex", serviceName)).start();
            exitCode = process.waitFor();
            switch (exitCode) {
                case 0:
                    return buildServiceStatus(serviceName, process.getInputStream().readAllBytes());
                // 1060 is returned as a status with installed set to false, not as an exception.
                case 1060: /* ERROR_SERVICE_DOES_NOT_EXIST */
                    return new ServiceStatus(serviceName, false, ServiceState.UNKNOWN, -1);
                default:
                    throw new ServiceUpdateException(ServiceUpdateException.Type.UNKNOWN_SERVICE_ACCESS_ERROR, serviceName, exitCode);
            }
        } catch (IOException e) {
            throw new ServiceUpdateException(ServiceUpdateException.Type.SERVICE_ACCESS_ERROR, serviceName, exitCode, e);
        }
    }

    private void runScCommand(List<String> scCommandLine) throws ServiceUpdateException, InterruptedException {
        int exitCode = -1;
        try {
            Process scProcess = new ProcessBuilder(scCommandLine)
                    .inheritIO()
                    .start();
            exitCode = scProcess.waitFor();
            if (exitCode != 0) {
                ServiceUpdateException.throwFromErrorCode(exitCode, serviceName);
            }
        } catch (IOException e) {
            throw new ServiceUpdateException(ServiceUpdateException.Type.SERVICE_ACCESS_ERROR, serviceName, exitCode, e);
        }
    }

    /**
     * Builds a new service status based on the output of the sc command.
     *
     * @param serviceName Service name
     * @param bytes       Bytes in the sc key-value format.
     * @return new Service status
     */
    private ServiceStatus buildServiceStatus(String serviceName, byte[] bytes) {
        Map<String, String> map = parseKeyValues(bytes);
        // A missing STATE or PID gives "", which parseIntField turns into -1.
        ServiceState serviceState = ServiceState.fromWindowsStateInt(parseIntField(map.getOrDefault("STATE", "")));
        int processId = parseIntField(map.getOrDefault("PID", ""));
        return new ServiceStatus(serviceName, true, serviceState, processId);
    }

    /**
     * Parses simple key-value text pairs, like:
     * <pre>
     *     KEY : VALUE
     *     ABC : 1234
     * </pre>
     *
     * @param bytes The raw input in simple key-value format.
     * @return The parsed map.
     */
    private static Map<String, String> parseKeyValues(byte[] bytes) {
        // Decodes with the platform default charset. Splitting at the first ':' keeps any colons
        // inside the value.
        String outputText = new String(bytes).trim();
        Map<String, String> map = new HashMap<>();
        for (String line : outputText.split("\\r?\\n")) {
            String[] split = line.split(":", 2);
            if (split.length == 2) {
                map.put(split[0].trim(), split[1].trim());
            }
        }
        return map;
    }

    /**
     * Parses an integer field value.
     * <p>
     * Only the part up to the first space character is used, the rest is ignored.
     * An empty value returns -1.
     *
     * @param num String to be parsed to int
     * @return parsed int
     */
    private static int parseIntField(@NotNull String num) {
        if (num.length() == 0) {
            return -1;
        }
        // Example: "4  RUNNING" parses to 4. A non-numeric first token throws
        // NumberFormatException.
        int index = num.indexOf(' ');
        if (index > 0) {
            return Integer.parseInt(num.substring(0, index));
        } else {
            return Integer.parseInt(num);
        }
    }

    private void waitForServiceStop() throws ServiceUpdateException, InterruptedException {
        // Polls once per second with no timeout, until the service is stopped or not installed.
        ServiceStatus status;
        while ((status = queryServiceStatus(serviceName)).isInstalled()
                && status.getServiceState() != ServiceState.STOPPED) {
            log.trace(String.format("Waiting for Service '%s' to shutdown...", serviceName));
            Thread.sleep(1000);
        }
    }

}
