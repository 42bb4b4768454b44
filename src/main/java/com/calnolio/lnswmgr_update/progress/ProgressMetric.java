/*
 * Exposes the ProgressStep a progress value belongs to, never null.
 */
package com.calnolio.lnswmgr_update.progress;

import org.jetbrains.annotations.NotNull;

public interface ProgressMetric {
    @NotNull
    ProgressStep getStep();
}
