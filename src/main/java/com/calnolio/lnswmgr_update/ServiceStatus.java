/*
 * Immutable snapshot of one service: its name, whether it is installed, its state and a process
 * id, all set once in the constructor.
 */
package com.calnolio.lnswmgr_update;

public class ServiceStatus
{
    private final String serviceName;
    private final boolean installed;
    private final ServiceState serviceState;
    private final int processId;

    public ServiceStatus(
        final String serviceName,
        final boolean installed,
        final ServiceState serviceState,
        final int processId)
    {
        this.serviceName = serviceName;
        this.installed = installed;
        this.serviceState = serviceState;
        this.processId = processId;
    }

    @Override
    public String toString()
    {
        // For a service that is not installed, the name and state are left out of the text even
        // when they were supplied.
        return installed ?
            "Service '" + serviceName + "' [" + serviceState + "]" :
            "Service isn't installed";
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public boolean isInstalled()
    {
        return installed;
    }

    public ServiceState getServiceState()
    {
        return serviceState;
    }

    public int getProcessID()
    {
        return processId;
    }
}
