/*
 * Presents a SmallSortedMap as a set of entries, with iteration handed to SmallSortedMapIterator
 * and size read from the map.
 */
package garteto;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/**
 * The entry set of a SmallSortedMap, in ascending key order: the sorted list, then the overflow.
 */
public class EntrySet<K extends Comparable<K>, V> extends AbstractSet<Map.Entry<K, V>> {
    public final SmallSortedMap<K, V> map;

    public EntrySet(SmallSortedMap<K, V> map, ConstructorMarker marker) {
        this.map = map;
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        // A fresh iterator on each call, so separate iterations do not affect one another.
        return new SmallSortedMapIterator(map, null);
    }

    @Override
    public int size() {
        return map.size();
    }
}
