/*
 * Checked exception carrying a message and optional cause, so callers must declare or handle it.
 */
package com.calnolio.lnswmgr_update.util;

/**
 * indicates that some verification step failed.
 */
public class VerificationException extends Exception {
    public VerificationException(final String message) {
        super(message);
    }
    public VerificationException(final String message, final Throwable e) {
        super(message, e);
    }
}
