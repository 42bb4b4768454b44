/*
 * Stand-in for the maker's module com.calnolio.base: marks a branch that cannot be reached.
 */
package com.calnolio.base.sugar;

public class ShouldNeverHappenException extends RuntimeException {
}
