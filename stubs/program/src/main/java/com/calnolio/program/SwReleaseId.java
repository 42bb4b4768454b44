/*
 * Stand-in for the maker's module com.calnolio.program: a release id such as "3+2", whose parts
 * are compared one after the other as numbers.
 */
package com.calnolio.program;

import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class SwReleaseId implements Comparable<SwReleaseId> {
    private static final Pattern FORMAT = Pattern.compile("\\d+(\\+\\d+)*");

    private final long[] parts;

    private SwReleaseId(long[] parts) {
        this.parts = parts;
    }

    public static boolean isValid(String id) {
        return FORMAT.matcher(id).matches();
    }

    public static SwReleaseId of(String id) {
        if (!isValid(id)) {
            throw new IllegalArgumentException("not a release id: " + id);
        }
        return new SwReleaseId(Arrays.stream(id.split("\\+")).mapToLong(Long::parseLong).toArray());
    }

    @Override
    public int compareTo(SwReleaseId other) {
        return Arrays.compare(parts, other.parts);
    }

    @Override
    public String toString() {
        return Arrays.stream(parts).mapToObj(Long::toString).collect(Collectors.joining("+"));
    }
}
