/*
 * Stand-in for the maker's module com.calnolio.base: a sequence that can be iterated again and
 * again, with the chained operations its callers use, over java.util.stream.
 */
package com.calnolio.base.collection.iterate;

import java.lang.reflect.Array;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public interface ObjectIterable<T> extends Iterable<T> {

    @SafeVarargs
    static <T> ObjectIterable<T> of(T... items) {
        List<T> list = List.of(items);
        return list::iterator;
    }

    default ObjectIterable<T> filter(Predicate<? super T> predicate) {
        return () -> stream(this).filter(predicate).iterator();
    }

    default <R> ObjectIterable<R> map(Function<? super T, ? extends R> mapper) {
        return () -> stream(this).<R>map(mapper).iterator();
    }

    default ObjectIterable<T> followedBy(Iterable<? extends T> next) {
        return () -> Stream.<T>concat(stream(this), stream(next)).iterator();
    }

    default ObjectIterable<T> sorted(Comparator<? super T> comparator) {
        return () -> stream(this).sorted(comparator).iterator();
    }

    default boolean anyMatch(Predicate<? super T> predicate) {
        return stream(this).anyMatch(predicate);
    }

    default boolean allMatch(Predicate<? super T> predicate) {
        return stream(this).allMatch(predicate);
    }

    default boolean noneMatch(Predicate<? super T> predicate) {
        return stream(this).noneMatch(predicate);
    }

    default T firstOrNull() {
        return stream(this).findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    default T[] toArray(Class<T> type) {
        return stream(this).toArray(size -> (T[]) Array.newInstance(type, size));
    }

    default <R> R collect(Collector<? super T, ?, R> collector) {
        return stream(this).collect(collector);
    }

    default String toString(String separator) {
        return stream(this).map(String::valueOf).collect(Collectors.joining(separator));
    }

    private static <T> Stream<T> stream(Iterable<T> items) {
        return StreamSupport.stream(items.spliterator(), false);
    }
}
