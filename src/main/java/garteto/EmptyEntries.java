/*
 * Supplies a shared empty Iterable; Collections.emptyList is immutable and has no elements.
 */
package garteto;

import java.util.Collections;

/**
 * The empty overflow that SmallSortedMap hands out before it has any overflow entries.
 */
public final class EmptyEntries {
    private EmptyEntries() {
    }

    public static <T> Iterable<T> iterable() {
        return Collections.emptyList();
    }
}
