/*
 * Keeps entries sorted by key in two tiers: up to maxArraySize entries in a list searched by
 * binary search, and the rest in a TreeMap created on demand, with its descending view stored
 * beside it. Inserts keep every list key below every overflow key. A key past the list's capacity
 * goes straight to overflow, and a full list pushes its last entry out. Removing a list entry
 * pulls the smallest overflow entry back. After makeImmutable, each mutator throws through
 * checkMutable.
 */
package garteto;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class SmallSortedMap<K extends Comparable<K>, V> extends AbstractMap {
    public boolean isImmutable;
    /**
     * Entry-set views, created on first request and reused afterwards.
     */
    public volatile EntrySet entrySetCache;
    public volatile DescendingEntrySet descendingEntrySetCache;
    public final int maxArraySize;
    /**
     * Sorted by key with at most maxArraySize entries; begins as the shared empty list and becomes
     * an ArrayList on first insert.
     */
    public List<ArrayEntry> entryList;
    public Map<K, V> overflowEntries;
    /**
     * Once getOverflowMap has run, a descending view of the same TreeMap as overflowEntries, so it
     * tracks the same entries.
     */
    public Map<K, V> overflowEntriesDescending;

    public SmallSortedMap(int arraySize) {
        this.maxArraySize = arraySize;
        this.entryList = Collections.emptyList();
        this.overflowEntries = Collections.emptyMap();
        this.overflowEntriesDescending = Collections.emptyMap();
    }

    public SmallSortedMap(int arraySize, FieldMap fieldMap) {
        this(arraySize);
    }

    /**
     * These static helpers forward to instance methods or hand out the internal list and maps
     * themselves, so changes through them reach this map.
     */
    public static Object removeArrayEntry(SmallSortedMap map, int index) {
        return map.removeArrayEntryAt(index);
    }

    public static <FieldDescriptorType extends FieldDescriptor<FieldDescriptorType>> SmallSortedMap<FieldDescriptorType, Object> newFieldMap(int arraySize) {
        return new FieldMap(arraySize);
    }

    public static void ensureMutable(SmallSortedMap map) {
        map.checkMutable();
    }

    public static List entryListOf(SmallSortedMap map) {
        return map.entryList;
    }

    public static Map overflowEntriesOf(SmallSortedMap map) {
        return map.overflowEntries;
    }

    public static Map overflowEntriesDescendingOf(SmallSortedMap map) {
        return map.overflowEntriesDescending;
    }

    /**
     * Returns the index of key, or -(insertion point + 1) when absent. With keys [2, 5, 9]: key 12
     * passes the end check and gives -4, insertion point 3; key 7 narrows to left 2 and gives -3;
     * an empty list gives -1.
     */
    public final int binarySearchInArray(K key) {
        int left = 0;
        int right = entryList.size() - 1;

        // Optimization: For the common case in which elements are added in sorted order,
        // check whether the element belongs at the end of the list.
        if (right >= 0) {
            int cmp = key.compareTo((K) entryList.get(right).getKey());
            if (cmp > 0) {
                return -(right + 2);  // Insert point is at the end of the list.
            } else if (cmp == 0) {
                return right;  // Element found at end of list.
            }
        }

        // Perform binary search through array.
        while (left <= right) {
            int mid = (left + right) / 2;
            int cmp = key.compareTo((K) entryList.get(mid).getKey());
            if (cmp < 0) {
                right = mid - 1;
            } else if (cmp > 0) {
                left = mid + 1;
            } else {
                return mid;
            }
        }
        // not found - return insert point
        return -(left + 1);
    }

    /**
     * Repeat calls do nothing. Only the overflow maps are wrapped read-only; the list keeps its
     * type, and changes to it are refused by the checkMutable calls in the mutators.
     */
    public void makeImmutable() {
        if (isImmutable) {
            return;
        }
        overflowEntries =
                overflowEntries.isEmpty()
                        ? Collections.<K, V>emptyMap()
                        : Collections.unmodifiableMap(overflowEntries);
        overflowEntriesDescending =
                overflowEntriesDescending.isEmpty()
                        ? Collections.<K, V>emptyMap()
                        : Collections.unmodifiableMap(overflowEntriesDescending);
        isImmutable = true;
    }

    public final boolean isImmutable() {
        return isImmutable;
    }

    public int size() {
        return entryList.size() + overflowEntries.size();
    }

    @Override
    public boolean containsKey(Object o) {
        Comparable<K> key = (Comparable<K>) o;
        return binarySearchInArray((K) key) >= 0 || overflowEntries.containsKey(key);
    }

    @Override
    public V get(Object o) {
        Comparable<K> key = (Comparable<K>) o;
        int index = binarySearchInArray((K) key);
        if (index >= 0) {
            return (V) entryList.get(index).getValue();
        }
        return overflowEntries.get(key);
    }

    @Override
    public Object put(Object key, Object value) {
        return putImpl((K) key, (V) value);
    }

    @Override
    public void clear() {
        checkMutable();
        if (!entryList.isEmpty()) {
            entryList.clear();
        }
        if (!overflowEntries.isEmpty()) {
            overflowEntries.clear();
        }
    }

    @Override
    public V remove(Object o) {
        checkMutable();
        Comparable<K> key = (Comparable<K>) o;
        int index = binarySearchInArray((K) key);
        if (index >= 0) {
            return removeArrayEntryAt(index);
        }
        if (overflowEntries.isEmpty()) {
            return null;
        }
        return overflowEntries.remove(key);
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        if (entrySetCache == null) {
            entrySetCache = new EntrySet(this, null);
        }
        return entrySetCache;
    }

    public final Set<Map.Entry<K, V>> descendingEntrySet() {
        if (descendingEntrySetCache == null) {
            descendingEntrySetCache = new DescendingEntrySet(this, null);
        }
        return descendingEntrySetCache;
    }

    public final int getArraySize() {
        return entryList.size();
    }

    public final Map.Entry<K, V> getArrayEntry(int index) {
        return entryList.get(index);
    }

    public final Iterable<Map.Entry<K, V>> getOverflowEntries() {
        return overflowEntries.isEmpty() ? EmptyEntries.iterable() : overflowEntries.entrySet();
    }

    /**
     * Two SmallSortedMaps with equal array sizes compare list entries by position and then the
     * overflow maps; differing array sizes fall back to comparing entry sets, and other maps use
     * AbstractMap's comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SmallSortedMap)) {
            return super.equals(o);
        }
        SmallSortedMap<?, ?> other = (SmallSortedMap<?, ?>) o;
        int size = size();
        if (size != other.size()) {
            return false;
        }
        int arraySize = getArraySize();
        if (arraySize != other.getArraySize()) {
            return entrySet().equals(other.entrySet());
        }
        for (int i = 0; i < arraySize; i++) {
            if (!getArrayEntry(i).equals(other.getArrayEntry(i))) {
                return false;
            }
        }
        // An array size below the total size means some entries sit in overflow.
        if (arraySize != size) {
            return overflowEntries.equals(other.overflowEntries);
        }
        return true;
    }

    /**
     * Sums the list entries' hashes and adds the overflow map's hash, which by the Map contract is
     * the sum of its entries' hashes.
     */
    @Override
    public int hashCode() {
        int h = 0;
        for (int i = 0, length = getArraySize(); i < length; i++) {
            h += entryList.get(i).hashCode();
        }
        if (overflowEntries.size() > 0) {
            h += overflowEntries.hashCode();
        }
        return h;
    }

    /**
     * Refilling from overflow keeps the list full while overflow has entries: with capacity 2,
     * list [1, 3] and overflow {5, 8}, removing index 0 leaves [3, 5] and {8}.
     */
    public final V removeArrayEntryAt(int index) {
        checkMutable();
        V removed = (V) entryList.remove(index).getValue();
        if (!overflowEntries.isEmpty()) {
            Iterator<Map.Entry<K, V>> iterator = getOverflowMap().entrySet().iterator();
            entryList.add(new ArrayEntry(this, iterator.next()));
            iterator.remove();
        }
        return removed;
    }

    /**
     * An existing key in the list gets its value replaced and the old value returned. A new key
     * placed in the list returns null, while one placed in overflow returns the TreeMap's previous
     * value. E.g. with capacity 3 and list [2, 5, 9], putting 4 moves 9 to overflow and gives [2,
     * 4, 5], while putting 12 from the same start goes straight to overflow.
     */
    public final V putImpl(K key, V value) {
        checkMutable();
        int index = binarySearchInArray(key);
        if (index >= 0) {
            return (V) entryList.get(index).setValue(value);
        }
        checkMutable();
        // Swaps the shared empty placeholder for a growable list sized to the capacity.
        if (entryList.isEmpty() && !(entryList instanceof ArrayList)) {
            entryList = new ArrayList<ArrayEntry>(maxArraySize);
        }
        int insertionPoint = -(index + 1);
        if (insertionPoint >= maxArraySize) {
            return getOverflowMap().put(key, value);
        }
        // The array is full, so its last entry moves into the overflow map.
        if (entryList.size() == maxArraySize) {
            ArrayEntry lastEntryInArray = entryList.remove(maxArraySize - 1);
            getOverflowMap().put((K) lastEntryInArray.getKey(), (V) lastEntryInArray.getValue());
        }
        entryList.add(insertionPoint, new ArrayEntry(this, key, value));
        return null;
    }

    /**
     * Replaces the empty placeholder with a TreeMap on first use and stores its descending view;
     * calling it on an immutable map throws, and the read methods above use overflowEntries
     * directly.
     */
    @SuppressWarnings("unchecked")
    public final SortedMap<K, V> getOverflowMap() {
        checkMutable();
        if (overflowEntries.isEmpty() && !(overflowEntries instanceof TreeMap)) {
            TreeMap<K, V> map = new TreeMap<K, V>();
            overflowEntries = map;
            overflowEntriesDescending = map.descendingMap();
        }
        return (SortedMap<K, V>) overflowEntries;
    }

    public final void checkMutable() {
        if (isImmutable) {
            throw new UnsupportedOperationException();
        }
    }
}
