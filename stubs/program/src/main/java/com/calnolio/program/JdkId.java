/*
 * Stand-in for the maker's module com.calnolio.program: names a JDK as "<name>-<version>", e.g.
 * "jdk-17.0.8".
 */
package com.calnolio.program;

public final class JdkId {
    public final String name;
    public final String jdkVersionId;

    private JdkId(String name, String jdkVersionId) {
        this.name = name;
        this.jdkVersionId = jdkVersionId;
    }

    public static JdkId of(String id) {
        int separator = id.lastIndexOf('-');
        if (separator <= 0 || separator == id.length() - 1) {
            throw new IllegalArgumentException("not a jdk id: " + id);
        }
        return new JdkId(id.substring(0, separator), id.substring(separator + 1));
    }

    @Override
    public String toString() {
        return name + "-" + jdkVersionId;
    }
}
