/*
 * Keeps an immutable set of date converters and picks the one whose supported type best matches a
 * class. `findConverter` first drops converters whose supported type cannot accept the class. It
 * then drops converters that are less specific than another remaining one, and throws if more than
 * one is left. `getConverter` puts this search behind a per-list open-addressing cache that is
 * copied on each write. `withoutIndex` builds a shrunken list with a fresh, empty cache, so cached
 * results never carry over between lists.
 */
package garteto;

import org.joda.time.convert.Converter;

public class ConverterList
{
    /**
     * Fixed array of converters; removing one yields a new list.
     */
    public final Converter[] converters;

    /**
     * Hash table whose length is a power of two, starting at 16 and doubling when full.
     * `getConverter` swaps in a new array instead of writing into the current one, and every
     * published table keeps at least one null slot so probing ends.
     */
    public CacheEntry[] cache;

    public ConverterList(Converter[] converters) {
        this.converters = converters;
        cache = new CacheEntry[16];
    }

    /**
     * Picks the most specific converter for the given type: first drops the
     * converters that cannot handle it, then those made redundant by a more
     * specific one.
     */
    public static Converter findConverter(ConverterList list, Class<?> type)
    {
        Converter[] converters = list.converters;
        int index = converters.length;
        int length = index;

        // Walks from the last index down, so removing the current index leaves the lower indices
        // still to be visited in place. An exact supported-type match returns at once; with a null
        // type, only a converter whose supported type is null matches exactly.
        while (--index >= 0) {
            Converter converter = converters[index];
            Class<?> supportedType = converter.getSupportedType();
            if (supportedType == type) {
                return converter;
            }
            if (supportedType != null && (type == null || supportedType.isAssignableFrom(type))) {
                continue;
            }
            // Drops a converter whose supported type is null or is not a supertype of the
            // requested type. `list` is reassigned to a new list, so `this.converters` is
            // untouched.
            list = list.withoutIndex(index, null);
            converters = list.converters;
            length = converters.length;
        }

        // A null type, or no survivors, skips the specificity pass and returns null. All survivors
        // here have a non-null supported type, because phase one removed null ones when the type
        // was non-null.
        if (type != null && length != 0) {
            int i = 0;
            if (length == 1) {
                return converters[0];
            }
            int count = length;
            while (--length >= 0) {
                Class<?> candidate = converters[length].getSupportedType();
                int newCount = count;
                while (--count >= 0) {
                    // Removes any other converter whose type is a supertype of the candidate.
                    // Example: for an `Integer` request, survivors [Object, Number] give candidate
                    // Number at index 1, and `Object.isAssignableFrom(Number)` removes index 0.
                    // That leaves [Number], which is returned.
                    if (count != length && converters[count].getSupportedType().isAssignableFrom(candidate)) {
                        list = list.withoutIndex(count, null);
                        converters = list.converters;
                        newCount = converters.length;
                        length = newCount - 1;
                    }
                }
                count = newCount;
            }
            if (count == 1) {
                return converters[0];
            }
            StringBuilder builder = new StringBuilder();
            builder.append("Unable to find best converter for type \"");
            builder.append(type.getName());
            builder.append("\" from remaining set: ");
            for (; i < count; i++) {
                Converter converter = converters[i];
                Class<?> supportedType = converter.getSupportedType();
                builder.append(converter.getClass().getName());
                builder.append('[');
                builder.append(supportedType == null ? null : supportedType.getName());
                builder.append("], ");
            }
            // More than one survivor means no single most specific type, for example two unrelated
            // interfaces that the class both implements.
            throw new IllegalStateException(builder.toString());
        }
        return null;
    }

    public int size() { return converters.length; }

    /**
     * @param index Index of the entry to delete
     * @param removed If not null, receives the entry that was at the specified index
     */
    public ConverterList withoutIndex(int index, Converter[] removed)
    {
        Converter[] oldConverters = converters;
        final int len = oldConverters.length;
        // Only the upper bound is checked; an empty list always throws here.
        if (index >= len) {
            throw new IndexOutOfBoundsException();
        }
        if (removed != null) {
            removed[0] = oldConverters[index];
        }
        int sum = len - 1;
        Converter[] newConverters = new Converter[sum];
        int i = 0;
        int shift = 0;
        // Copies every element except `index`, shifting later ones down by one; for [a, b, c] with
        // index 1 the result is [a, c].
        for (; i < len; ++i) {
            if (i == index) {
               ++shift;
            } else {
                newConverters[i - shift] = oldConverters[i];
            }
        }
        return new ConverterList(newConverters);
    }

    public Converter getConverter(Class<?> cls)
    {
        final CacheEntry[] cache = this.cache;
        final int len = cache.length;
        // Masking works because the length is a power of two; a null class always starts probing
        // at slot 0.
        int ix = cls == null ? 0 : cls.hashCode() & (len - 1);

        // open addressing with linear probing, wrapping around at the end
        CacheEntry cacheEntry;
        while ((cacheEntry = cache[ix]) != null) {
            if (cacheEntry.type == cls) {
                return cacheEntry.converter;
            }
            if (++ix >= len) {
                ix = 0;
            }
        }

        // A miss runs the full search, and a null result is cached too, so later lookups of that
        // class skip the search.
        final Converter c = findConverter(this, cls);

        final CacheEntry newEntry = new CacheEntry(cls, c);
        // The current array is never mutated: the new entry goes into a copy placed at the empty
        // slot where probing stopped.
        CacheEntry[] newCache = cache.clone();

        newCache[ix] = newEntry;

        // Publishes the copy only if an empty slot remains, so the next probe loop is sure to end.
        for (int j = 0; j < len; j++) {
            if (newCache[j] == null) {
                this.cache = newCache;

                return c;
            }
        }

        // table is full: rehash into one twice as large
        CacheEntry[] grownCache = new CacheEntry[len << 1];

        for (int j = 0; j < len; j++) {
            CacheEntry entry = newCache[j];

            // Every slot is non-null here because the copy was full, so `entry.type` can be read
            // without a check.
            int k = entry.type == null
                    ? 0
                    : entry.type.hashCode() & (grownCache.length - 1);
            while (grownCache[k] != null) {
                if (++k >= grownCache.length) {
                    k = 0;
                }
            }
            grownCache[k] = entry;
        }

        this.cache = grownCache;

        return c;
    }

    public static class CacheEntry {
        public final Class<?> type;
        public final Converter converter;

        public CacheEntry(Class<?> type, Converter converter) {
            this.type = type;
            this.converter = converter;
        }
    }
}
