/*
 * Lists the phases an update or install run can report, grouped into updater, JDK, manager and
 * program work. Each constant is its own ProgressMetric.
 */
package com.calnolio.lnswmgr_update.progress;

import org.jetbrains.annotations.NotNull;

public enum ProgressStep implements ProgressMetric {
    // ==================
    // === SW UPDATER ===
    // ==================
    CHECK_PROGRAM_UPDATE,
    DOWNLOAD_PROGRAM_UPDATE,
    UPDATE_PROGRAM,

    // ======================
    // === JDK MANAGEMENT ===
    // ======================
    CHECK_JDK,
    DOWNLOAD_JDK,
    INSTALL_JDK,

    // =============================
    // === SOFTWARE MANAGER INIT ===
    // =============================
    CHECK_SWM,
    DOWNLOAD_SWM,
    INSTALL_SWM,

    /**
     * Covers JDK and manager installation as a single step, alongside the separate INSTALL_JDK and
     * INSTALL_SWM steps.
     */
    INSTALL_JDK_AND_SWM,

    // =====================================
    // === INSTALL SW PROGRESS / PROGRAM ===
    // =====================================
    DOWNLOAD_PROGRAM_FILES,
    INSTALL_PROGRAM_FILES,
    INSTALL_SERVICE,

    UNINSTALL_PROGRAM,

    START_PROGRAM,
    START_SERVICE
    ;

    @Override @NotNull
    public ProgressStep getStep() {
        // Returning the constant itself lets any step be passed wherever a ProgressMetric is
        // expected.
        return this;
    }
}
