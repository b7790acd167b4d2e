/*
 * Holds three int constants, assigned once in the static initializer.
 */
package garteto;

public final class ResourceIdsA {
    public static final int first;
    public static final int second;
    public static final int third;

    static {
        first = 2131099806;
        second = 2131099807;
        third = 2131099808;
    }
}
