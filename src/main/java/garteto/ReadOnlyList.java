/*
 * Declares a random-access list that can be frozen and sliced from an index.
 */
package garteto;

import java.util.List;
import java.util.RandomAccess;

public interface ReadOnlyList<E> extends List<E>,RandomAccess {
   void freeze();
   boolean isFrozen();
   ReadOnlyList<E> sliceFrom(int fromIndex);
}
