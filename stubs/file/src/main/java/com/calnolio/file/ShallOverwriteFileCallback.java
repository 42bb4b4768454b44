/*
 * Stand-in for the maker's module com.calnolio.file: what happens when the target of a copy, move
 * or new file already exists.
 */
package com.calnolio.file;

public enum ShallOverwriteFileCallback {
    OVERWRITE,
    THROW_IO_EXCEPTION
}
