/*
 * Walks a SmallSortedMap's entries largest key first without copying them. The overflow entries
 * are read first from the map's descending overflow view, then the sorted entry list is read from
 * its end. There is no remove, so the set is read-only.
 */
package garteto;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The entry set of a SmallSortedMap in descending key order: the overflow from its largest key,
 * then the sorted list backwards. Read-only.
 */
public class DescendingEntrySet<K extends Comparable<K>, V> extends EntrySet<K, V> {
    public DescendingEntrySet(SmallSortedMap<K, V> map, ConstructorMarker marker) {
        super(map, marker);
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        return new Iterator<Map.Entry<K, V>>() {
            final List<Map.Entry<K, V>> entries = SmallSortedMap.entryListOf(map);
            final Iterator<Map.Entry<K, V>> overflow =
                    SmallSortedMap.overflowEntriesDescendingOf(map).entrySet().iterator();
            // position starts one past the last element and is decremented before each read. With
            // 3 list entries, next reads indices 2, 1 and 0, and hasNext turns false at 0.
            int position = entries.size();

            @Override
            public boolean hasNext() {
                return overflow.hasNext() || position > 0;
            }

            @Override
            public Map.Entry<K, V> next() {
                // Draining the overflow first is what places its entries ahead of the list.
                return overflow.hasNext() ? overflow.next() : entries.get(--position);
            }
        };
    }
}
