package com.calnolio.lnswmgr_update;

public class ServiceUpdateException
    extends Exception
{
    private final Type type;
    private final String serviceName;
    private final int errorCode;

    public ServiceUpdateException(
        final Type type,
        final String serviceName,
        final int errorCode)
    {
        this(type, serviceName, errorCode, null);
    }

    public ServiceUpdateException(
        final Type type,
        final String serviceName,
        final int errorCode,
        final Throwable throwable)
    {
        // The message is built from the three values, so type must not be null or formatMessage
        // throws.
        super(formatMessage(type, serviceName, errorCode), throwable);
        this.type = type;
        this.serviceName = serviceName;
        this.errorCode = errorCode;
    }

    private static String formatMessage(
        final Type type,
        final String serviceName,
        final int errorCode)
    {
        return String.format(
            "Service error '%s' with error code '%d' while accessing service '%s'",
            type.name(),
            errorCode,
            serviceName);
    }

    public Type getType()
    {
        return type;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public enum Type
    {
        /*
         * General
         */
        ABORTED,
        /**
         * OS is not supported
         */
        UNSUPPORTED_OS,

        /*
         * Problems with incorrect parameter values for services.
         */
        INVALID_SERVICE_CONFIGURATION,

        /**
         * Illegal access with incorrect actions.
         */
        ILLEGAL_ACTION,

        /**
         * Permission denied.
         */
        FORBIDDEN_SERVICE_ACCESS,

        /**
         * Service is already running.
         */
        SERVICE_ALREADY_RUNNING,

        /*
         * Service state problems
         */
        /**
         * Service does not exist.
         */
        SERVICE_NOT_FOUND,
        /**
         * The service has not been started.
         */
        SERVICE_NOT_STARTED,
        /**
         * The database lock was successfully acquired but is marked for deletion. No more handles to the service may be
         * opened.
         */
        SERVICE_ALREADY_MARKED_AS_DELETED,
        /**
         * The service is already registered.
         */
        SERVICE_ALREADY_REGISTERED,

        /**
         * The service specific error code was received while accessing the service.
         */
        SERVICE_ACCESS_ERROR,

        /**
         * Unknown error while accessing the service
         */
        UNKNOWN_SERVICE_ACCESS_ERROR,
    }

    /**
     * Throws an ServiceUpdateException if 'errorCode' isn't a success value
     *
     */
    public static void throwFromErrorCode(
        final int errorCode,
        final String serviceName)
        throws ServiceUpdateException
    {
        // Codes come from Windows service calls; any code not listed, including every other
        // non-zero one, becomes UNKNOWN_SERVICE_ACCESS_ERROR, and only 0 returns normally.
        switch (errorCode)
        {
            case 0:
                return; // success, do nothing
            case 1:
                throw new ServiceUpdateException(Type.ILLEGAL_ACTION, serviceName, errorCode);
            case 2:
                throw new ServiceUpdateException(Type.INVALID_SERVICE_CONFIGURATION, serviceName, errorCode);
            case 5:
                throw new ServiceUpdateException(Type.FORBIDDEN_SERVICE_ACCESS, serviceName, errorCode);
            case 1056:
                throw new ServiceUpdateException(Type.SERVICE_ALREADY_RUNNING, serviceName, errorCode);
            case 1060:
                throw new ServiceUpdateException(Type.SERVICE_NOT_FOUND, serviceName, errorCode);
            case 1062:
                throw new ServiceUpdateException(Type.SERVICE_NOT_STARTED, serviceName, errorCode);
            case 1072:
                throw new ServiceUpdateException(Type.SERVICE_ALREADY_MARKED_AS_DELETED, serviceName, errorCode);
            case 1073:
                throw new ServiceUpdateException(Type.SERVICE_ALREADY_REGISTERED, serviceName, errorCode);
            default:
                throw new ServiceUpdateException(Type.UNKNOWN_SERVICE_ACCESS_ERROR, serviceName, errorCode);
        }
    }
}
