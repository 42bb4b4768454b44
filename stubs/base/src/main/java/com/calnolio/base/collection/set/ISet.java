/*
 * Stand-in for the maker's module com.calnolio.base: an immutable set over java.util.Set.
 */
package com.calnolio.base.collection.set;

import java.util.HashSet;
import java.util.Set;

public final class ISet<T> {
    private final Set<T> items;

    private ISet(Set<T> items) {
        this.items = items;
    }

    public static <T> ISet<T> ofAll(Iterable<? extends T> items) {
        Set<T> set = new HashSet<>();
        items.forEach(set::add);
        return new ISet<>(set);
    }

    public boolean contains(Object item) {
        return items.contains(item);
    }
}
