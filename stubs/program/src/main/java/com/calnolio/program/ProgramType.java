/*
 * Stand-in for the maker's module com.calnolio.program: how a program is installed.
 */
package com.calnolio.program;

public enum ProgramType {
    ONLINE,
    OFFLINE
}
