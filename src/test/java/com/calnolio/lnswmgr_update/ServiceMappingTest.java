/*
 * Checks that Windows numeric states and Linux state names map to ServiceState values. It also
 * checks that each service error code makes throwFromErrorCode throw a ServiceUpdateException of
 * the matching type that keeps the code.
 */
package com.calnolio.lnswmgr_update;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ServiceMappingTest {

    @Test
    void mapsWindowsAndLinuxServiceStates() {
        // Codes 1 to 4 map to the four known states. An unmapped code such as 7 gives UNKNOWN.
        Map<Integer, ServiceState> windows = Map.of(1, ServiceState.STOPPED, 2, ServiceState.STARTING,
                3, ServiceState.STOPPING, 4, ServiceState.RUNNING, 7, ServiceState.UNKNOWN);
        windows.forEach((code, state) -> assertEquals(state, ServiceState.fromWindowsStateInt(code)));
        // Both "failed" and "inactive" count as STOPPED, and "reloading" has no mapping, so it
        // gives UNKNOWN.
        Map<String, ServiceState> linux = Map.of("failed", ServiceState.STOPPED, "inactive", ServiceState.STOPPED,
                "activating", ServiceState.STARTING, "deactivating", ServiceState.STOPPING, "active", ServiceState.RUNNING,
                "reloading", ServiceState.UNKNOWN);
        linux.forEach((name, state) -> assertEquals(state, ServiceState.fromLinuxState(name)));
    }

    @Test
    void throwsTheTypeOfAServiceErrorCode() throws ServiceUpdateException {
        // Code 0 must throw nothing; an exception here would fail the test.
        ServiceUpdateException.throwFromErrorCode(0, "service");
        // 42 stands for any code without its own type, which ends up as
        // UNKNOWN_SERVICE_ACCESS_ERROR.
        Map<Integer, ServiceUpdateException.Type> types = Map.of(
                1, ServiceUpdateException.Type.ILLEGAL_ACTION,
                2, ServiceUpdateException.Type.INVALID_SERVICE_CONFIGURATION,
                5, ServiceUpdateException.Type.FORBIDDEN_SERVICE_ACCESS,
                1056, ServiceUpdateException.Type.SERVICE_ALREADY_RUNNING,
                1060, ServiceUpdateException.Type.SERVICE_NOT_FOUND,
                1062, ServiceUpdateException.Type.SERVICE_NOT_STARTED,
                1072, ServiceUpdateException.Type.SERVICE_ALREADY_MARKED_AS_DELETED,
                1073, ServiceUpdateException.Type.SERVICE_ALREADY_REGISTERED,
                42, ServiceUpdateException.Type.UNKNOWN_SERVICE_ACCESS_ERROR);
        types.forEach((code, type) -> {
            ServiceUpdateException e = assertThrows(ServiceUpdateException.class,
                    () -> ServiceUpdateException.throwFromErrorCode(code, "service"));
            assertEquals(type, e.getType());
            // The exception keeps the code it was created from, not only its type.
            assertEquals(code, e.getErrorCode());
        });
    }
}
