/*
 * Stand-in for the maker's module com.calnolio.program: the directory of one release of a
 * program, named by its release id.
 */
package com.calnolio.program;

public final class SwReleaseDirectory {
    private SwReleaseDirectory() {
    }

    public static boolean isValid(String directoryName) {
        return SwReleaseId.isValid(directoryName);
    }
}
