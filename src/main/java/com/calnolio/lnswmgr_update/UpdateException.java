/*
 * Checked exception whose message is the name of its Type constant, so callers can branch on
 * getType; the cause may be null.
 */
package com.calnolio.lnswmgr_update;

public class UpdateException
    extends Exception
{
    private final Type type;

    public UpdateException(
        final Type type)
    {
        this(type, null);
    }

    public UpdateException(
        final Type type,
        final Throwable throwable)
    {
        super(type.toString(), throwable);
        this.type = type;
    }

    public Type getType()
    {
        return type;
    }

    public enum Type
    {
        ERROR_DURING_UPDATE,
        ABORTED_DUE_TO_OTHER_UPDATE,
        DOWNLOAD_FAILED,
        RESOURCE_NOT_FOUND,
    }
}
