/*
 * Holds one int resource id, assigned in a static initializer.
 */
package garteto;

public final class ResourceIdConstants
{
    public static final int resourceId;
    
    static {
        resourceId = 2131231893;
    }
}
