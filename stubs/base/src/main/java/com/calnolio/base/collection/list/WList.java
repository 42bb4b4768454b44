/*
 * Stand-in for the maker's module com.calnolio.base: a list collected from a stream.
 */
package com.calnolio.base.collection.list;

import com.calnolio.base.collection.iterate.ObjectIterable;

import java.util.stream.Collector;
import java.util.stream.Collectors;

public interface WList<T> extends ObjectIterable<T> {

    static <T> Collector<T, ?, WList<T>> collector() {
        return Collectors.collectingAndThen(Collectors.toList(), list -> (WList<T>) list::iterator);
    }
}
