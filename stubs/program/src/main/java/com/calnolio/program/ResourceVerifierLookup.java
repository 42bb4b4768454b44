/*
 * Stand-in for the maker's module com.calnolio.program: the lookup of the keys that sign
 * descriptors and resources. The maker's keys are not to be had, so this stand-in looks nothing up
 * and descriptors and resources are read without a signature check.
 */
package com.calnolio.program;

public final class ResourceVerifierLookup {
}
