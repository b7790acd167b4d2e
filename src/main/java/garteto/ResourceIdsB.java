/*
 * Holds a single int constant, assigned once in the static initializer.
 */
package garteto;

public final class ResourceIdsB {
    public static final int resourceId;

    static {
        resourceId = 2131427603;
    }
}
