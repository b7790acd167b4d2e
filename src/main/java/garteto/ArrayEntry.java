/*
 * A map entry that keeps a reference to its owning map, so setValue can ask the map whether writes
 * are still allowed. The key is final. equals and hashCode follow the Map.Entry contract, so these
 * entries compare equal to any other map's entries with the same key and value.
 */
package garteto;

import java.util.Map;
import java.util.Objects;

/**
 * One entry of a SmallSortedMap's sorted list. Changing its value is a write to the map, so it is
 * refused once the map is immutable.
 */
public class ArrayEntry<K extends Comparable<K>, V> implements Map.Entry<K, V> {
    public final SmallSortedMap<K, V> map;
    public final K key;
    public V value;

    public ArrayEntry(SmallSortedMap<K, V> map, Map.Entry<K, V> copy) {
        // Copies the key and value out of the given entry; the entry itself is not kept.
        this(map, copy.getKey(), copy.getValue());
    }

    public ArrayEntry(SmallSortedMap<K, V> map, K key, V value) {
        this.map = map;
        this.key = key;
        this.value = value;
    }

    @Override
    public K getKey() {
        return key;
    }

    @Override
    public V getValue() {
        return value;
    }

    @Override
    public V setValue(V newValue) {
        // Runs before the write, so a refused call leaves the old value in place.
        map.checkMutable();
        V oldValue = value;
        value = newValue;
        return oldValue;
    }

    @Override
    public boolean equals(Object o) {
        // A null or a non-entry object is never equal.
        if (!(o instanceof Map.Entry)) {
            return false;
        }
        Map.Entry<?, ?> other = (Map.Entry<?, ?>) o;
        // Objects.equals lets null keys and values compare without an exception.
        return Objects.equals(key, other.getKey()) && Objects.equals(value, other.getValue());
    }

    @Override
    public int hashCode() {
        // As Map.Entry requires, so the map's hashCode matches other maps with the same entries.
        return Objects.hashCode(key) ^ Objects.hashCode(value);
    }
}
