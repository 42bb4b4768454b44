/*
 * Stand-in for the maker's module com.calnolio.base: a sequence over an open resource, such as the
 * entries of a directory. Closing it, or any iterable chained from it, closes that resource; an
 * I/O error while iterating surfaces as UncheckedIOException.
 */
package com.calnolio.base.io.sugar;

import com.calnolio.base.collection.iterate.ObjectIterable;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

public interface IoIterable<T> extends ObjectIterable<T>, Closeable {

    static <T> IoIterable<T> of(Stream<T> stream) {
        return over(stream::iterator, stream::close);
    }

    @Override
    default IoIterable<T> filter(Predicate<? super T> predicate) {
        return over(ObjectIterable.super.filter(predicate), this);
    }

    @Override
    default <R> IoIterable<R> map(Function<? super T, ? extends R> mapper) {
        return over(ObjectIterable.super.map(mapper), this);
    }

    private static <T> IoIterable<T> over(Iterable<T> items, Closeable resource) {
        return new IoIterable<>() {
            @Override
            public Iterator<T> iterator() {
                return items.iterator();
            }

            @Override
            public void close() throws IOException {
                resource.close();
            }
        };
    }
}
