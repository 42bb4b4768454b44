package com.calnolio.lnswmgr_update;

/**
 * Progress callbacks for one operation: started first, then skip and update, then finished.
 */
public interface StatusListener
{
    /**
     * Sets the actual number of steps of the operation
     */
    void started(
        long numSteps
    );

    /**
     * Sets the number of steps in the process that should be skipped
     */
    void skip(
        long numSteps
    );

    /**
     * Called when another step in the operation is completed
     */
    void update(
        long numCompleted
    );

    /**
     * Sets the process as finished.
     */
    void finished();
}
