/*
 * Tests two ordered lookup structures. SmallSortedMap keeps its smallest keys in a fixed-size
 * array and the rest in an overflow. ConverterList picks, for a class, the registered Joda
 * converter whose supported type fits it most closely. The map test runs puts, removals and
 * iteration against a capacity of 3, then checks that makeImmutable blocks every kind of write.
 * The converter test appends an Object-typed converter to Joda's own instant converters, so
 * lookups can show when a narrower type wins over Object.
 */
package garteto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.convert.Converter;
import org.joda.time.convert.ConverterManager;
import org.junit.Test;

public class SortedStructuresTest {

    /**
     * Collects keys in iteration order, so comparing the result with a list checks both which keys
     * are present and the order they come in.
     */
    private static List<Integer> keys(Iterable<Map.Entry<Integer, String>> entries) {
        List<Integer> keys = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : entries) {
            keys.add(entry.getKey());
        }
        return keys;
    }

    @Test
    public void smallSortedMapKeepsOrderPastItsArray() {
        // A capacity of 3 with keys inserted out of order, so both the array part and the overflow
        // part must sort.
        SmallSortedMap<Integer, String> map = new SmallSortedMap<>(3);
        for (int key : new int[] {50, 10, 40, 20, 60, 30}) {
            map.put(key, "v" + key);
        }
        // The three smallest keys stay in the array, the rest overflow.
        assertEquals(3, map.getArraySize());
        // The size counts both parts: 3 array entries plus 3 overflow entries.
        assertEquals(6, map.size());
        assertEquals("v40", map.get(40));
        // Putting an existing key replaces the value and returns the old one; the size stays 6.
        assertEquals("v20", map.put(20, "twenty"));
        assertEquals(Arrays.asList(10, 20, 30, 40, 50, 60), keys(map.entrySet()));
        // The descending view walks both parts in reverse, overflow first.
        assertEquals(Arrays.asList(60, 50, 40, 30, 20, 10), keys(map.descendingEntrySet()));

        // Removing from the array pulls the smallest overflow key in.
        assertEquals("v10", map.remove(10));
        // Before the removal the array held 10, 20, 30 and the overflow 40, 50, 60. Removing 10
        // leaves 20, 30, 40 in the array, so index 2 holds the key pulled in from the overflow.
        assertEquals(40, (int) map.getArrayEntry(2).getKey());
        // 60 sits in the overflow, so this checks that removing from there also returns the old
        // value; an absent key gives null.
        assertEquals("v60", map.remove(60));
        assertNull(map.remove(99));
        // The remaining keys are 20, 30, 40, 50, so next() followed by remove() drops 20 through
        // the iterator.
        Iterator<Map.Entry<Integer, String>> it = map.entrySet().iterator();
        it.next();
        it.remove();
        assertEquals(Arrays.asList(30, 40, 50), keys(map.entrySet()));
        // The same iterator goes on after its own remove and yields the next entry, 30.
        assertEquals("v30", it.next().getValue());

        // From here on, put, setValue on an entry and remove must each throw
        // UnsupportedOperationException, while reads keep working.
        map.makeImmutable();
        try {
            map.put(70, "v70");
            fail("put after makeImmutable");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            map.entrySet().iterator().next().setValue("x");
            fail("setValue after makeImmutable");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            map.remove(50);
            fail("remove after makeImmutable");
        } catch (UnsupportedOperationException expected) {
        }
        assertEquals("v50", map.get(50));
    }

    @Test
    public void converterListChoosesTheMostSpecificConverter() {
        // Joda's registered instant converters, used here as a realistic base set.
        Converter[] instant = ConverterManager.getInstance().getInstantConverters();
        // One extra slot for the catch-all converter; the class argument keeps the runtime array
        // type Converter[].
        Converter[] converters = Arrays.copyOf(instant, instant.length + 1, Converter[].class);
        // Joda's Converter has a single method, getSupportedType, so a lambda returning
        // Object.class makes a converter that fits every class.
        Converter anyObject = () -> Object.class;
        converters[instant.length] = anyObject;
        ConverterList list = new ConverterList(converters);
        // Where several fit, the one of the most specific type wins over Object.
        assertSame(Long.class, list.getConverter(Long.class).getSupportedType());
        // DateTime fits both the ReadableInstant converter and Object; the interface is more
        // specific, so it wins.
        assertEquals("org.joda.time.ReadableInstant", list.getConverter(DateTime.class).getSupportedType().getName());
        // Timestamp extends java.util.Date, so the Date converter is chosen over Object.
        assertSame(java.util.Date.class, list.getConverter(Timestamp.class).getSupportedType());
        assertSame(java.util.Calendar.class, list.getConverter(GregorianCalendar.class).getSupportedType());
        // A null type is answered by the converter whose supported type is null.
        assertNull(list.getConverter(null).getSupportedType());
        // No registered converter covers Integer, so only the catch-all fits. Without it (next
        // line), the lookup returns null.
        assertSame(anyObject, list.getConverter(Integer.class));
        assertNull(new ConverterList(instant).getConverter(Integer.class));
        // Past 16 types the cache grows and still answers the same.
        for (Class<?> type : new Class<?>[] {Byte.class, Short.class, Float.class, Double.class, Character.class,
                Boolean.class, Object.class, Number.class, StringBuilder.class, Thread.class, List.class}) {
            assertSame(anyObject, list.getConverter(type));
        }
        // Types cached before the growth must still resolve to the same converters.
        assertSame(Long.class, list.getConverter(Long.class).getSupportedType());
        assertSame(java.util.Date.class, list.getConverter(Timestamp.class).getSupportedType());

        // String implements both Comparable and Serializable, and neither type is more specific
        // than the other. The lookup therefore throws IllegalStateException, and its message names
        // the class.
        Converter comparable = () -> Comparable.class;
        Converter serializable = () -> java.io.Serializable.class;
        try {
            new ConverterList(new Converter[] {comparable, serializable}).getConverter(String.class);
            fail("two unrelated converters fit String");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("java.lang.String"));
        }
    }
}
