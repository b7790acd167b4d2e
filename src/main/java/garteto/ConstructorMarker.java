/*
 * The private constructor leaves no instances, so the marker argument can only be null.
 */
package garteto;

/**
 * Marks the constructors of SmallSortedMap's entry sets and iterator that the map calls itself;
 * always passed as null.
 */
public final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
