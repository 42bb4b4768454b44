/*
 * Stand-in for the maker's module com.calnolio.base: an immutable map that keeps the order in
 * which its keys were first given; a later entry with the same key replaces the earlier one.
 */
package com.calnolio.base.collection.map;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public interface IMap<K, V> extends RMap<K, V> {

    static <K, V> IMap<K, V> ofAll(Iterable<? extends RMap.Entry<K, V>> entries) {
        Map<K, RMap.Entry<K, V>> map = new LinkedHashMap<>();
        entries.forEach(entry -> map.put(entry.key(), entry));
        Collection<RMap.Entry<K, V>> values = Collections.unmodifiableCollection(map.values());
        return values::iterator;
    }
}
