/*
 * Stand-in for the maker's module com.calnolio.base: a readable map, iterated as its entries.
 */
package com.calnolio.base.collection.map;

import com.calnolio.base.collection.iterate.ObjectIterable;

public interface RMap<K, V> extends ObjectIterable<RMap.Entry<K, V>> {

    final class Entry<K, V> {
        private final K key;
        private final V value;

        private Entry(K key, V value) {
            this.key = key;
            this.value = value;
        }

        public static <K, V> Entry<K, V> of(K key, V value) {
            return new Entry<>(key, value);
        }

        public K key() {
            return key;
        }

        public V value() {
            return value;
        }
    }
}
