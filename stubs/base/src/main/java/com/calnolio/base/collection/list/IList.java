/*
 * Stand-in for the maker's module com.calnolio.base: an immutable list, iterated by its callers.
 */
package com.calnolio.base.collection.list;

import com.calnolio.base.collection.iterate.ObjectIterable;

import java.util.List;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public interface IList<T> extends ObjectIterable<T> {

    @SafeVarargs
    static <T> IList<T> of(T... items) {
        List<T> list = List.of(items);
        return list::iterator;
    }

    static <T> Collector<T, ?, IList<T>> collector() {
        return Collectors.collectingAndThen(Collectors.toUnmodifiableList(), list -> (IList<T>) list::iterator);
    }
}
