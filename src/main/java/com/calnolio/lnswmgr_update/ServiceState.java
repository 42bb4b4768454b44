/*
 * Maps service states reported by Windows integer codes or Linux state strings onto five common
 * values. Codes and strings that are not recognised become UNKNOWN.
 */
package com.calnolio.lnswmgr_update;

import org.jetbrains.annotations.NotNull;

public enum ServiceState
{
    STOPPED,
    RUNNING,
    STARTING,
    STOPPING,
    UNKNOWN;

    /**
     * Translates the int code from SERVICE_STATUS_PROCESS::dwCurrentState into a ServiceState object.
     */
    @NotNull
    public static ServiceState fromWindowsStateInt(int stateCode)
    {
        // Codes 1 to 4 are the Windows stopped, start-pending, stop-pending and running states;
        // any other code, such as paused, gives UNKNOWN.
        switch (stateCode)
        {
            case 1: return STOPPED;
            case 2: return STARTING;
            case 3: return STOPPING;
            case 4: return RUNNING;
            default: return UNKNOWN;
        }
    }

    /**
     * Translates a linux service state into a ServiceState object.
     *
     */
    @NotNull
    public static ServiceState fromLinuxState(@NotNull final String stateString)
    {
        // Matching is exact and case-sensitive, and a failed unit counts as stopped; other strings
        // give UNKNOWN, and a null string throws NullPointerException.
        switch (stateString)
        {
            case "failed":
            case "inactive": return STOPPED;
            case "activating": return STARTING;
            case "deactivating": return STOPPING;
            case "active": return RUNNING;
            default: return UNKNOWN;
        }
    }
}
