/*
 * Lets a caller report which ProgressStep it is in and fetch an optional listener for download
 * status.
 */
package com.calnolio.lnswmgr_update.progress;

import com.calnolio.lnswmgr_update.StatusListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ProgressAccess {
    void setProgressStep(@NotNull final ProgressStep progressStep);

    @Nullable
    StatusListener getDownloadStatusListener();
}
